package com.velmelor.familytrackingowner

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject

/** The app's push service: a call, a safety event or a message goes to its check or job; a new token registers. */
class CommunicationPush : FirebaseMessagingService() {
    override fun onNewToken(token: String) =
        CommunicationNotifications.enqueue(this, "register", JSONObject().put("token", token).toString(), "register-$token")

    override fun onMessageReceived(m: RemoteMessage) {
        val data = m.data
        val payload = JSONObject(data as Map<*, *>).toString()
        when {
            data["call_id"] != null -> IncomingCallService.launch(this, data, m.priority == RemoteMessage.PRIORITY_HIGH)
            data["event_id"] != null -> CommunicationNotifications.enqueue(this, "verify_safety", payload, "safety-${data["event_id"]}")
            data["message_id"] != null -> {
                CommunicationNotifications.enqueue(this, "delivered", payload, "delivered-${data["message_id"]}")
                CommunicationNotifications.message(this, data, data["body"].orEmpty())
            }
        }
    }

    companion object {
        /** Whether the app shows calls itself; then the incoming-call screen and service stand aside. */
        @Volatile var appVisible = false
    }
}
