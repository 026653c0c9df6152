/*
 * Launches IncomingCallActivity with a call JSON in its "payload" extra and checks the ringing
 * screen's labels and buttons, and when it closes itself. Declining marks the call handled and
 * queues a server decline, while answering hands the same call to MainActivity. A wrong, expired
 * or malformed call, or one later marked closed, finishes the screen.
 */
package com.velmelor.familytrackingowner

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import androidx.work.WorkInfo.State.SUCCEEDED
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
class IncomingCallActivityTest {
    private val app get() = TestSupport.app
    private val prefs get() = app.getSharedPreferences("fto_communication", 0)

    @Before fun setUp() = TestSupport.start()

    /**
     * secs sets how far ahead expires_at lies, so a negative value gives an already expired call.
     */
    private fun call(id: String = "c1", user: String = "user-1", secs: Long = 40) = JSONObject().put("call_id", id)
        .put("recipient_id", user).put("caller_id", "user-2").put("sender_name", "বাবা").put("kind", "video")
        .put("status", "ringing").put("expires_at", Instant.now().plusSeconds(secs).toString())
    private fun launch(payload: Any) = Robolectric.buildActivity(IncomingCallActivity::class.java,
        Intent(app, IncomingCallActivity::class.java).putExtra("payload", payload.toString())).setup().get()
    /**
     * Expects the layout's first child to be a ViewGroup whose children, buttons included, are all
     * TextViews in display order.
     */
    private fun views(a: Activity) = (a.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup)
        .let { r -> List(r.childCount) { r.getChildAt(it) as TextView } }
    private fun click(a: Activity, label: String) = views(a).single { it.text == label }.performClick()
    /**
     * Compares JSON by string values, so key order and value types don't matter.
     */
    private fun JSONObject.map() = keys().asSequence().associateWith { optString(it) }

    @Test fun declineMarksHandledAndDeclinesAtServer() {
        val c = call(); StubServer.seed("calls", c.toString())
        val a = launch(c)
        // Children 1 and 2 are the caller's name and the video call label.
        assertEquals(listOf(c.getString("sender_name"), "ইনকামিং ভিডিও কল"), views(a).map { it.text.toString() }.subList(1, 3))
        click(a, "কল প্রত্যাখ্যান")
        assertTrue(a.isFinishing); assertTrue(prefs.getBoolean("handled_c1", false))
        assertEquals(listOf(SUCCEEDED), TestSupport.runWork("decline-c1"))
        assertEquals("declined", TestSupport.state().getJSONObject("calls").getJSONObject("c1").getString("status"))
    }

    @Test fun answerMarksHandledAndOpensMainActivity() {
        val c = call(); val a = launch(c)
        click(a, "☎ কল ধরুন")
        val next = shadowOf(a).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertEquals("answer", next.getStringExtra("action"))
        // The call extra must carry every field of the payload.
        assertEquals(c.map(), JSONObject(next.getStringExtra("call")!!).map())
        assertTrue(a.isFinishing); assertTrue(CallVerification.isClosed(app, "c1"))
    }

    @Test fun screenClosesForWrongExpiredOrEndedCalls() {
        // " " checks a blank id, and "{" a payload that is not JSON.
        for (bad in listOf(call(user = "user-9"), call(id = " "), call(secs = -1), call().put("expires_at", "x"), "{")) {
            val a = launch(bad); shadowOf(Looper.getMainLooper()).idle()
            assertTrue(bad.toString(), a.isFinishing)
        }
        val a = launch(call()); val b = launch(call("c2"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertFalse(a.isFinishing || b.isFinishing)
        // Being handled and being listed in closed_calls both count as closed, and the open
        // screens notice either within 500 ms of looper time.
        CommunicationNotifications.handled(app, "c1"); prefs.edit().putStringSet("closed_calls", setOf("c2")).commit()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertTrue(a.isFinishing); assertTrue(b.isFinishing)
    }
}
