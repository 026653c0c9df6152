/*
 * Drives CommunicationPush with a token refresh and with incoming data messages, runs the unique
 * job each one queues, and checks StubServer state, shared preferences and posted notifications. A
 * message push is followed through its delivery ack and the conversation notification to its reply
 * action, whose send stores a new message and marks the original read. A push with no known id
 * must queue, post and start nothing.
 */
package com.velmelor.familytrackingowner

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Looper
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.StubServer
import com.velmelor.familytrackingowner.TestSupport.app
import com.velmelor.familytrackingowner.TestSupport.state

/** Pushes and the message notification's reply action; call and safety pushes are in IncomingCallServiceTest and LocalAlertTest. */
@RunWith(AppTestRunner::class)
class CommunicationPushTest {
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * Lists every work item in any state, to count queued jobs and to find the enqueued reply job.
     */
    private fun works() = WorkManager.getInstance(app).getWorkInfos(WorkQuery.fromStates(*WorkInfo.State.values())).get()

    @Before fun setUp() { TestSupport.start(); shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS) }

    @Test fun newTokenRegistersWithCallSettings() {
        // The service is created directly and given the raw token broadcast, which queues a unique
        // job named after the token.
        Robolectric.buildService(CommunicationPush::class.java).create().get().handleIntent(Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "tok-1"))
        assertEquals(listOf(WorkInfo.State.SUCCEEDED), TestSupport.runWork("register-tok-1"))
        val push = state().getJSONObject("push").getJSONObject("user-1")
        // The server row for user-1 holds the token and, in its diagnostics, the running SDK
        // level.
        assertEquals("tok-1" to Build.VERSION.SDK_INT, push.getString("token") to push.getJSONObject("diagnostics").getInt("sdk"))
        assertEquals("user-1", app.getSharedPreferences("fto_communication", 0).getString("registered_user", null))
    }

    private fun messagePush(): Notification.Action {
        // Seeds the message addressed to user-1 so that the delivery job's ack finds it.
        StubServer.seed("messages", """{"id":"m1","conversation_id":"v1","recipient_id":"user-1"}""")
        TestSupport.push(mapOf("message_id" to "m1", "conversation_id" to "v1", "sender_name" to "মা", "body" to "কোথায়?"))
        assertEquals(listOf(WorkInfo.State.SUCCEEDED), TestSupport.runWork("delivered-m1"))
        // Message notifications use one id per conversation, keyed "message-" plus the
        // conversation id.
        val n = nm.getNotification(CommunicationNotifications.id("message-v1"))
        assertEquals("মা: কোথায়?", "${n.extras.getString(Notification.EXTRA_TITLE)}: ${n.extras.getString(Notification.EXTRA_TEXT)}")
        return n.actions.single()
    }

    @Test fun messagePushAcksDeliveryAndShowsMessageWithReplyAction() {
        assertEquals("reply", messagePush().remoteInputs.single().resultKey)
        assertTrue(state().getJSONObject("messages").getJSONObject("m1").let { it.has("delivered_at") && !it.has("read_at") })
    }

    @Test fun replyActionSendsTypedReplyAndShowsSentNote() {
        val action = messagePush()
        // Fills the action's remote input under "reply" as the system would, then fires its
        // pending intent.
        action.actionIntent.send(app, 0, Intent().also { RemoteInput.addResultsToIntent(action.remoteInputs, it, Bundle().apply { putCharSequence("reply", "আসছি") }) })
        shadowOf(Looper.getMainLooper()).idle()
        // The reply job waits on a constraint, so the test releases it by hand; it is the one job
        // still enqueued, since the delivery job has already succeeded.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(works().single { it.state == WorkInfo.State.ENQUEUED }.id)
        // The reply is the only stored message with a sender id.
        val sent = state().getJSONObject("messages").let { all -> all.keys().asSequence().map(all::getJSONObject).single { it.has("sender_id") } }
        assertEquals(listOf("v1", "আসছি", "user-1"), listOf("conversation_id", "text", "sender_id").map(sent::getString))
        assertTrue(sent.getString("client_id").isNotBlank() && state().getJSONObject("messages").getJSONObject("m1").has("read_at"))
        assertEquals("✓ উত্তর পাঠানো হয়েছে", nm.getNotification(CommunicationNotifications.id("message-v1")).extras.getString(Notification.EXTRA_TEXT))
    }

    @Test fun pushWithoutKnownIdDoesNothing() {
        // High priority plus a conversation id is not enough: with no message id there is no work,
        // no notification and no service start.
        TestSupport.push(mapOf("conversation_id" to "v1", "body" to "?"), "high")
        assertEquals(Triple(0, 0, null), Triple(works().size, nm.allNotifications.size, shadowOf(app).nextStartedService))
    }
}
