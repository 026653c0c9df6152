/*
 * Stores location-sharing consent per signed-in user in a private preferences file, with every key
 * suffixed by the current user id. The reads enabled, epoch and mode always resolve against the
 * current user id. allow writes all three values together, and stop turns sharing off and halts
 * the service, sync work and travel state.
 */
package com.velmelor.familytrackingowner

import android.content.Context
import android.content.Intent

import androidx.work.WorkManager

object SharingConsent{
 private fun p(c:Context)=c.getSharedPreferences("fto_sharing_consent_v1",Context.MODE_PRIVATE)
 /**
  * A blank user id always reads as disabled, even if a key with an empty suffix exists.
  */
 fun enabled(c:Context):Boolean{val u=CommunicationApi.userId(c);return u.isNotBlank()&&p(c).getBoolean("enabled:$u",false)}
 fun epoch(c:Context)=p(c).getLong("accepted:${CommunicationApi.userId(c)}",0L)
 fun mode(c:Context)=p(c).getString("mode:${CommunicationApi.userId(c)}","")?:""
 fun allow(c:Context,uid:String,mode:String):Boolean{
  // Consent is refused unless uid is the currently signed-in user and the mode is exactly "adult"
  // or "guardian".
  if(uid.isBlank()||uid!=CommunicationApi.userId(c)||mode !in listOf("adult","guardian"))return false
  // commit() writes synchronously, so the returned Boolean reports whether the write reached
  // storage.
  return p(c).edit().putBoolean("enabled:$uid",true).putString("mode:$uid",mode).putLong("accepted:$uid",System.currentTimeMillis()).commit()
 }
 fun stop(c:Context){
  // Only the enabled flag is cleared. The stored mode and acceptance time stay, so epoch() still
  // returns the earlier timestamp.
  val u=CommunicationApi.userId(c);p(c).edit().putBoolean("enabled:$u",false).commit()
  c.stopService(Intent(c,LocationService::class.java))
  WorkManager.getInstance(c).cancelUniqueWork("tracking-sync-$u")
  TravelState.clear()
 }
}
