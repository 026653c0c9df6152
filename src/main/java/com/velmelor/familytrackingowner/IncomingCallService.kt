/*
 * Runs a short foreground service that checks an incoming call before it rings. onStartCommand
 * filters the payload, promotes the service with a verification notification and starts verify.
 * verify fetches a snapshot on a single-thread executor and handles the result on the main thread,
 * polling again every 3 s. The generation counter and the call id let results for a replaced call,
 * or ones that arrive after destruction, be thrown away. The companion decides whether to start
 * the service or queue a fallback job.
 */
package com.velmelor.familytrackingowner

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.content.ContextCompat
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

class IncomingCallService:Service(){private var call:Map<String,String> = emptyMap()
    private var shown=false
    private var promoted=false
    private var checking=false
    private var destroyed=false
    /**
     * Increased on every call change and in onDestroy, so a verify result captured under another
     * generation is ignored.
     */
    private var generation=0
    private val handler=Handler(Looper.getMainLooper())
    private val executor: ExecutorService=Executors.newSingleThreadExecutor()
    private val poll=object:Runnable{override fun run(){verify()}}
    /**
     * Reports the call as missed when its remaining time, capped at 60 s, runs out.
     */
    private val timeout=Runnable{if(call.isNotEmpty())CommunicationNotifications.missed(this,call);stopSelf()}
    override fun onStartCommand(i:Intent?,f:Int,s:Int):Int{val p=try{JSONObject(i?.getStringExtra("payload")?:"{}").let{it.keys().asSequence().associateWith{key->it.optString(key)}}}catch(_:Exception){emptyMap()}
        val id=p["call_id"]; val remaining=CallVerification.remaining(p)
        // Drops payloads that lack a call id, are meant for another user, have no time left or
        // belong to an already closed call.
        if(id.isNullOrBlank()||p["recipient_id"]!=CommunicationApi.userId(this)||remaining<=0||CallVerification.isClosed(this,id)){stopSelf();return START_NOT_STICKY}
        if(CommunicationPush.appVisible){CallVerification.receipt(this,p,"foreground");stopSelf();return START_NOT_STICKY}
        if(!CommunicationNotifications.allowed(this)){CallVerification.receipt(this,p,"blocked");stopSelf();return START_NOT_STICKY}
        val changedCall=call["call_id"]!=id
        // A different call cancels the old call's notification and resets shown, so the new call
        // rings once it has been verified.
        if(changedCall){call["call_id"]?.let{CommunicationNotifications.cancel(this@IncomingCallService,it)};shown=false;generation++}
        call=p
        // Records which call this service owns, so that stop and onDestroy act only for that id.
        getSharedPreferences("fto_communication",MODE_PRIVATE).edit().putString("active_incoming_call",id).apply()
        try{
            // The service is promoted only on its first start or for a new call. If
            // startForeground throws, the call goes to the queued fallback instead.
            if(!promoted||changedCall){promote("verify-$id",CommunicationNotifications.verificationNotification(this,p,remaining));promoted=true}
        }catch(_:Exception){fallback(this,p);stopSelf();return START_NOT_STICKY}
        // For example, 90 s remaining gives a 60 s timeout and 20 s remaining gives a 20 s
        // timeout.
        handler.removeCallbacks(timeout); handler.postDelayed(timeout,remaining.coerceAtMost(60_000)); verify()
        return START_NOT_STICKY}

    private fun promote(id:String,notification:Notification){
        if(Build.VERSION.SDK_INT>=34)startForeground(CommunicationNotifications.id(id),notification,ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE)
        else startForeground(CommunicationNotifications.id(id),notification)
    }

    // Checks the call state off the main thread and rings only while the call is still valid.
    private fun verify(){
        if(checking||destroyed||call.isEmpty())return
        // The call, its id and the generation are captured now so the result can be matched
        // against state that may change while the executor runs.
        val current=call; val id=current["call_id"]?:return; val run=generation
        if(CallVerification.isClosed(this,id)){stopSelf();return}
        checking=true
        executor.execute{
            val snapshot=try{CallVerification.snapshot(this,current)}catch(_:Exception){null}
            handler.post{
                checking=false
                if(destroyed)return@post
                // A newer call arrived in the meantime, so this result is dropped and verification
                // restarts for the current call.
                if(run!=generation||call["call_id"]!=id){verify();return@post}
                if(CallVerification.isClosed(this,id)){stopSelf();return@post}
                if(CommunicationPush.appVisible){CallVerification.receipt(this,current,"foreground");stopSelf();return@post}
                when {
                    // A failed fetch only records a receipt and keeps polling.
                    snapshot==null->CallVerification.receipt(this,current,"verification_failed")
                    !CallVerification.canRing(snapshot)->{CallVerification.receipt(this,current,"stale");CallVerification.terminal(this,snapshot);stopSelf();return@post}
                    shown->Unit
                    else->{
                        if(!CommunicationNotifications.allowed(this)){CallVerification.receipt(this,current,"blocked");stopSelf();return@post}
                        call=snapshot
                        try{
                            // A false return from incoming becomes an exception, so it takes the
                            // same blocked path as a thrown error.
                            if(!CommunicationNotifications.incoming(this,snapshot,CallVerification.remaining(snapshot)))throw SecurityException("Notifications unavailable")
                            shown=true
                            CommunicationNotifications.post(
                                this,
                                "verify-$id",
                                CommunicationNotifications.verificationNotification(
                                    this,
                                    snapshot,
                                    CallVerification.remaining(snapshot),
                                    "ইনকামিং কলের অপেক্ষায়",
                                ),
                            )
                            CallVerification.receipt(this,current,"posted")
                        }catch(_:Exception){CallVerification.receipt(this,current,"blocked");stopSelf();return@post}
                    }
                }
                // Every path that reaches this point schedules the next check in 3 s.
                handler.removeCallbacks(poll); handler.postDelayed(poll,3_000)
            }
        }
    }

    /**
     * Called when the short-service time limit runs out, and the service stops instead of running
     * past it.
     */
    override fun onTimeout(startId:Int){stopSelf()}
    override fun onBind(intent:Intent?):IBinder?=null
    /**
     * Notifications are cancelled only if the service was promoted. active_incoming_call is
     * cleared only while it still names this call, so a record owned by a newer call is kept.
     */
    override fun onDestroy(){destroyed=true; generation++; handler.removeCallbacks(timeout); handler.removeCallbacks(poll); executor.shutdownNow(); call["call_id"]?.let{if(promoted){CommunicationNotifications.cancel(this,it);CommunicationNotifications.cancel(this,"verify-$it")}; getSharedPreferences("fto_communication",MODE_PRIVATE).let{p->if(p.getString("active_incoming_call","")==it)p.edit().remove("active_incoming_call").apply()}}; if(promoted)stopForeground(STOP_FOREGROUND_REMOVE); super.onDestroy()}
    companion object{
        /**
         * Queues a verify_call job keyed by the call id for the cases where the service cannot
         * run.
         */
        private fun fallback(context: Context,data:Map<String,String>){CommunicationNotifications.enqueue(context,"verify_call",JSONObject(data).toString(),"verify-call-${data["call_id"]}")}
        fun launch(context: Context,data:Map<String,String>,highPriority:Boolean){
            val id=data["call_id"]
            if(id==null||CallVerification.remaining(data)<=0||CallVerification.isClosed(context,id))return
            if(CommunicationPush.appVisible){CallVerification.receipt(context,data,"foreground");return}
            if(!CommunicationNotifications.allowed(context)){CallVerification.receipt(context,data,"blocked");return}
            // Without high priority, the service is never started and the job queue is used
            // instead.
            if(!highPriority){fallback(context,data);return}
            try{ContextCompat.startForegroundService(context,Intent(context,IncomingCallService::class.java).putExtra("payload",JSONObject(data).toString()))}catch(_:Exception){fallback(context,data)}
        }
        /**
         * Stops the service only when it owns this call id, but cancels the notification for that
         * id either way.
         */
        fun stop(context: Context,id:String){if(context.getSharedPreferences("fto_communication",MODE_PRIVATE).getString("active_incoming_call","")==id)context.stopService(Intent(context,IncomingCallService::class.java));CommunicationNotifications.cancel(context,id)}
    }
}
