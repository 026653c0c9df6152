/*
 * Runs CommunicationWorker tasks against StubServer and checks which ones succeed, fail at once or
 * retry. The "task" input picks the task, which runs for a "user" with a JSON "payload". The run
 * helper replaces a single unique job named "t" and lets the test driver finish it. The error test
 * calls doWork directly with a chosen attempt count to find the retry cut-off. Server state,
 * stored preferences and notification texts show what each task left behind.
 */
package com.velmelor.familytrackingowner

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.os.Build
import androidx.work.*
import androidx.work.WorkInfo.State.*
import androidx.work.testing.TestListenableWorkerBuilder
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.StubServer
import com.velmelor.familytrackingowner.TestSupport.app
import com.velmelor.familytrackingowner.TestSupport.state

@RunWith(AppTestRunner::class)
class CommunicationWorkerTest {
    @Before fun setUp() = TestSupport.start()

    /**
     * Extra pairs, such as client_id and reply, go into the same input data as task, user and
     * payload.
     */
    private fun request(task: String, payload: String, user: String = "user-1", vararg extra: Pair<String, String>) =
        OneTimeWorkRequest.Builder(CommunicationWorker::class.java)
            .setInputData(Data.Builder().putAll(mapOf("task" to task, "user" to user, "payload" to payload, *extra)).build())
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).build()

    private fun run(r: OneTimeWorkRequest): WorkInfo.State {
        // REPLACE lets every call reuse the name "t" without the previous run's record getting in
        // the way.
        WorkManager.getInstance(app).enqueueUniqueWork("t", ExistingWorkPolicy.REPLACE, r)
        return TestSupport.runWork("t").single()
    }

    private fun texts() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }

    private fun prefs() = app.getSharedPreferences("fto_communication", 0)

    @Test fun registerRules_grantShowsInDiagnostics_failureStoresNothing_otherUserFails() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals(SUCCEEDED, run(request("register", """{"token":"tok-2"}""")))
        assertTrue(state().getJSONObject("push").getJSONObject("user-1").getJSONObject("diagnostics").getBoolean("notifications"))
        // Server and prefs are wiped so that the two failures below can show they store nothing.
        StubServer.reset()
        prefs().edit().clear().commit()
        assertEquals(FAILED, run(request("register", "{}")))  // 400: no token
        // Registering for user-2 fails even with a token, and neither failure writes
        // registered_user or a server row.
        assertEquals(FAILED, run(request("register", """{"token":"tok-3"}""", "user-2")))
        assertNull(prefs().getString("registered_user", null))
        assertEquals(0, state().getJSONObject("push").length())
    }

    @Test fun callReceiptQueuedByVerificationReachesCall() {
        StubServer.seed("calls", """{"call_id":"c1","recipient_id":"user-1","status":"ringing"}""")
        // The receipt is queued as a unique job named from the call id and the receipt state.
        CallVerification.receipt(app, mapOf("call_id" to "c1", "type" to "audio"), "posted")
        assertEquals(SUCCEEDED, TestSupport.runWork("call-receipt-c1-posted").single())
        val r = state().getJSONObject("calls").getJSONObject("c1").getJSONArray("receipts").getJSONObject(0)
        assertEquals("audio/posted", r.getString("type") + "/" + r.getString("state"))
        // client_time is an ISO-8601 instant taken on the device, so it cannot lie after this
        // check.
        assertTrue(java.time.Instant.parse(r.getString("client_time")).toEpochMilli() <= System.currentTimeMillis())
    }

    @Test fun deliveredWithoutMessageIdSendsNothing() {
        assertEquals(SUCCEEDED, run(request("delivered", """{"conversation_id":"v1"}""")))  // a request would be 404
    }

    @Test fun replyRules_failedReadAckIgnored_failedSendNotifiesReply() {
        // The read ack for the unknown message fails but is ignored, so the task succeeds; the one
        // stored message is the reply itself.
        assertEquals(SUCCEEDED, run(request("reply", """{"message_id":"gone","conversation_id":"v1"}""", "user-1", "client_id" to "k1", "reply" to "হ্যাঁ")))
        assertEquals(1, state().getJSONObject("messages").length())
        assertEquals(FAILED, run(request("reply", "{}", "user-1", "client_id" to "k2", "reply" to "না")))  // 400: no conversation
        // The failure notification quotes the unsent reply text, and the message count stays at
        // one.
        assertEquals("পাঠানো যায়নি। আপনার উত্তর: না। আবার রিপ্লাই দিন অথবা চ্যাট খুলুন।", texts().last())
        assertEquals(1, state().getJSONObject("messages").length())
    }

    @Test fun errors_clientErrorsFailAtOnce_othersRetryUntilFifthRun() {
        StubServer.seed("calls", """{"call_id":"c3","recipient_id":"user-1","status":"declined"}""")
        // Calling doWork directly with a set attempt count tests the retry rule without waiting
        // for backoff.
        fun attempt(call: String, n: Int) = TestListenableWorkerBuilder.from(app, request("decline", """{"call_id":"$call"}"""))
            .setRunAttemptCount(n).build().let { (it as Worker).doWork() }
        // A 404 fails on the first attempt, while the 409 for an already declined call is retried
        // at attempts 0 and 3 and gives up at attempt 4, the fifth run.
        assertEquals(ListenableWorker.Result.failure(), attempt("missing", 0))  // 404
        assertEquals(ListenableWorker.Result.retry(), attempt("c3", 0))        // 409
        assertEquals(ListenableWorker.Result.retry(), attempt("c3", 3))
        assertEquals(ListenableWorker.Result.failure(), attempt("c3", 4))
        // Under WorkManager a retry result puts the job back to ENQUEUED.
        assertEquals(ENQUEUED, run(request("decline", """{"call_id":"c3"}""")))
    }
}
