package com.velmelor.familytrackingowner

import android.app.RemoteInput
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.util.UUID

/** The message notification's reply action: the typed text is sent by the "reply" job. */
class MessageReplyReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        val reply = RemoteInput.getResultsFromIntent(i)?.getCharSequence("reply")?.toString() ?: return
        val client = UUID.randomUUID().toString()
        CommunicationNotifications.enqueue(c, "reply", i.getStringExtra("payload") ?: "{}", "reply-$client", mapOf("reply" to reply, "client_id" to client))
    }
}
