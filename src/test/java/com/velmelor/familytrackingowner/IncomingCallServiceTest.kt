/*
 * Follows an incoming call from push to ring and back through IncomingCallService,
 * CallVerification and the receipt jobs. A high-priority push starts the service in the foreground
 * with a verifying notification. The service then checks the call at StubServer, posts a ringing
 * notification with a full-screen IncomingCallActivity, queues a "posted" receipt, and keeps
 * polling until the call stops ringing or expires. A normal-priority push queues a "verify-call-"
 * job instead. Calls that must not ring end in a receipt job named "call-receipt-<id>-<state>", or
 * in nothing.
 */
package com.velmelor.familytrackingowner

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.work.WorkInfo.State.SUCCEEDED
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import java.time.Duration
import java.time.Instant
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

@RunWith(AppTestRunner::class)
class IncomingCallServiceTest {
    private val app get() = TestSupport.app
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val looper get() = shadowOf(Looper.getMainLooper())
    private val prefs get() = app.getSharedPreferences("fto_communication", 0)

    @Before fun setUp() { TestSupport.start(); shadowOf(app).grantPermissions(POST_NOTIFICATIONS) }

    private fun call(id: String, status: String = "ringing", secs: Long = 40, user: String = "user-1") = mapOf("call_id" to id,
        "recipient_id" to user, "caller_id" to "user-2", "sender_name" to "মা", "kind" to "audio", "status" to status,
        "expires_at" to Instant.now().plusSeconds(secs).toString())
    private fun seed(c: Map<String, String>) = StubServer.seed("calls", JSONObject(c).toString())
    private fun intent(c: Map<String, String>) = Intent(app, IncomingCallService::class.java).putExtra("payload", JSONObject(c).toString())
    /**
     * Returns the text of the notification posted under the given key, or null when there is none.
     */
    private fun text(key: String) = nm.getNotification(CommunicationNotifications.id(key))?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()
    /**
     * Returns true once any job exists under the unique name, whatever its state.
     */
    private fun queued(name: String) = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().isNotEmpty()
    private fun closed() = prefs.getStringSet("closed_calls", emptySet())!!
    /**
     * Takes the intent that launch or push started, fails unless it targets IncomingCallService,
     * and runs the service with it.
     */
    private fun start(c: Map<String, String>) = shadowOf(app).nextStartedService.let {
        assertEquals(IncomingCallService::class.java.name, it.component!!.className)
        Robolectric.buildService(IncomingCallService::class.java, it).create().startCommand(0, 1)
    }

    @Test fun highPriorityCallPushVerifiesRingsAndClosesWhenCallStopsRinging() {
        val c = call("c1"); seed(c)
        TestSupport.push(c, "high")
        val s = shadowOf(start(c).get())
        assertEquals(CommunicationNotifications.id("verify-c1"), s.lastForegroundNotificationId)
        assertEquals("ইনকামিং কল যাচাই হচ্ছে…", s.lastForegroundNotification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        TestSupport.until { text("c1") != null }
        assertEquals("ইনকামিং অডিও কল", text("c1"))
        assertEquals("ইনকামিং কলের অপেক্ষায়", text("verify-c1"))
        val screen = shadowOf(nm.getNotification(CommunicationNotifications.id("c1")).fullScreenIntent).savedIntent
        assertEquals(IncomingCallActivity::class.java.name, screen.component!!.className)
        // The full-screen intent passes the call on unchanged, so the screen checks the same
        // expiry.
        assertEquals(JSONObject(c).getString("expires_at"), JSONObject(screen.getStringExtra("payload")!!).getString("expires_at"))
        assertEquals(listOf(SUCCEEDED), TestSupport.runWork("call-receipt-c1-posted"))
        assertEquals("posted", TestSupport.state().getJSONObject("calls").getJSONObject("c1").getJSONArray("receipts").getJSONObject(0).getString("state"))
        // Once the call is marked declined, the polling sees it within 3 s of looper time. The
        // service then records the call as closed, removes the ringing notification, queues a
        // stale receipt and stops.
        seed(c + ("status" to "declined"))
        looper.idleFor(Duration.ofSeconds(3))
        TestSupport.until { "c1" in closed() }
        assertTrue(s.isStoppedBySelf); assertNull(text("c1")); assertTrue(queued("call-receipt-c1-stale"))
    }

    @Test fun timeoutLeavesMissedCallNotification() {
        val c = call("c1", secs = 20); seed(c)
        // Passing true takes the high-priority path, which starts the service directly.
        IncomingCallService.launch(app, c, true)
        val svc = start(c)
        TestSupport.until { text("c1") != null }
        looper.idleFor(Duration.ofSeconds(20))
        assertTrue(shadowOf(svc.get()).isStoppedBySelf)
        svc.destroy() // as the system does after stopSelf
        // After destroy, only the missed-call note is left.
        assertEquals(listOf("মিসড কল"), nm.allNotifications.map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() })
    }

    @Test fun normalPriorityCallPushQueuesJobThatRingsOrClosesStaleCall() {
        val c = call("c1"); seed(c)
        TestSupport.push(c)
        // Normal priority starts no service; the verify job does the check.
        assertNull(shadowOf(app).nextStartedService)
        assertEquals(listOf(SUCCEEDED), TestSupport.runWork("verify-call-c1"))
        assertEquals("ইনকামিং অডিও কল", text("c1")); assertTrue(queued("call-receipt-c1-posted"))
        val d = call("c2", "answered"); seed(d)
        IncomingCallService.launch(app, d, false); TestSupport.runWork("verify-call-c2")
        assertTrue("c2" in closed()); assertTrue(queued("call-receipt-c2-stale")); assertNull(text("c2"))
    }

    @Test fun callsThatMustNotRingAreDroppedOrOnlyReceipted() {
        // c3 is already closed and c2 has expired, so launch drops both before starting a service.
        prefs.edit().putStringSet("closed_calls", setOf("c3")).commit()
        val late = call("c2", secs = -1); val done = call("c3")
        IncomingCallService.launch(app, late, true); IncomingCallService.launch(app, done, true)
        assertNull(shadowOf(app).nextStartedService)
        for (c in listOf(call("c1", user = "user-9"), late, done)) {
            seed(c)
            // Even when started directly, the service refuses a wrong recipient, an expired call
            // and a closed call, and stops without going foreground.
            val s = shadowOf(Robolectric.buildService(IncomingCallService::class.java, intent(c)).create().startCommand(0, 1).get())
            assertTrue(s.isStoppedBySelf); assertNull(s.lastForegroundNotification)
        }
        val c = call("c4")
        // While the app is visible, launch only queues a "foreground" receipt. The finally resets
        // the shared flag so it can't leak into other tests.
        CommunicationPush.appVisible = true
        try { IncomingCallService.launch(app, c, true) } finally { CommunicationPush.appVisible = false }
        shadowOf(app).denyPermissions(POST_NOTIFICATIONS)
        IncomingCallService.launch(app, c, true)
        assertNull(shadowOf(app).nextStartedService)
        assertTrue(queued("call-receipt-c4-foreground")); assertTrue(queued("call-receipt-c4-blocked"))
        assertTrue(nm.allNotifications.isEmpty())
        // Exactly those two receipt jobs exist.
        assertEquals(listOf("foreground", "blocked").size, WorkManager.getInstance(app).getWorkInfos(WorkQuery.fromStates(WorkInfo.State.values().toList())).get().size)
    }

    @Test fun pollingSurvivesFailedFetchAndStopActsOnlyForOwnCall() {
        // c1 is not seeded, so its first check fails; c2 is seeded for the switch below.
        val a = call("c1"); val b = call("c2"); seed(b)
        IncomingCallService.launch(app, a, true)
        val svc = start(a)
        TestSupport.until { queued("call-receipt-c1-verification_failed") }
        // A failed fetch is receipted, but the service keeps running.
        assertFalse(shadowOf(svc.get()).isStoppedBySelf)
        seed(a); looper.idleFor(Duration.ofSeconds(3))
        TestSupport.until { text("c1") != null }
        // A second start for another call replaces the first: c1's notification goes, and the
        // foreground moves to verify-c2.
        svc.withIntent(intent(b)).startCommand(0, 2)
        assertNull(text("c1")); assertEquals(CommunicationNotifications.id("verify-c2"), shadowOf(svc.get()).lastForegroundNotificationId)
        TestSupport.until { text("c2") != null }
        // stop acts only when the id matches the call the service holds.
        IncomingCallService.stop(app, "c1"); assertNull(shadowOf(app).nextStoppedService)
        IncomingCallService.stop(app, "c2"); assertEquals(IncomingCallService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // Destroying the service clears the active call kept in prefs.
        svc.destroy(); assertNull(prefs.getString("active_incoming_call", null))
    }

    @Test fun verificationRules() {
        val now = System.currentTimeMillis()
        fun at(ms: Long) = mapOf("status" to "ringing", "expires_at" to Instant.ofEpochMilli(now + ms).toString())
        // remaining is 0 when the expiry is missing, unparseable or in the past.
        assertEquals(0L, CallVerification.remaining(emptyMap()))
        assertEquals(0L, CallVerification.remaining(mapOf("expires_at" to "soon")))
        assertEquals(0L, CallVerification.remaining(at(-5_000)))
        val left = CallVerification.remaining(at(30_000))
        // The lower bound subtracts the time that has passed since now was read; with 5 ms gone,
        // anything from 29 995 to 30 000 is accepted.
        assertTrue(left in (now + 30_000 - System.currentTimeMillis())..30_000)
        assertTrue(CallVerification.canRing(at(30_000)))
        assertFalse(CallVerification.canRing(at(-5_000)))
        // canRing needs both a future expiry and the status "ringing".
        assertFalse(CallVerification.canRing(at(30_000) + ("status" to "declined")))
        assertFalse(CallVerification.isClosed(app, "c1"))
        CommunicationNotifications.handled(app, "c1"); assertTrue(CallVerification.isClosed(app, "c1"))
        // The notifications flag follows the POST_NOTIFICATIONS grant.
        assertTrue(CallSettings.status(app).getBoolean("notifications"))
        shadowOf(app).denyPermissions(POST_NOTIFICATIONS)
        assertFalse(CallSettings.status(app).getBoolean("notifications"))
    }
}
