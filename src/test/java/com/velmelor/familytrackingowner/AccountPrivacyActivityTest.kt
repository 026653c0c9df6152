package com.velmelor.familytrackingowner

import android.app.Activity
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The shown view whose text is [t]; fails when there is none. */
fun Activity.text(t: String): TextView {
    return TestSupport.views(window.decorView).filterIsInstance<TextView>().single { it.text.toString() == t }
}

@RunWith(AppTestRunner::class)
class AccountPrivacyActivityTest {
    private fun open(): Activity {
        val sharing = Robolectric.buildActivity(SharingSettingsActivity::class.java).setup().get()
        sharing.text("Privacy ও অ্যাকাউন্ট মুছতে অনুরোধ").performClick()
        return Robolectric.buildActivity(AccountPrivacyActivity::class.java, shadowOf(sharing).nextStartedActivity).setup().get()
    }

    private fun requests() = TestSupport.state().getJSONArray("deletion_requests")

    @Test fun requestsDeletionForSignedInUser() {
        TestSupport.start()
        val screen = open()
        screen.text("Privacy ও অ্যাকাউন্ট")
        screen.text("অ্যাকাউন্ট মুছতে অনুরোধ পাঠান").performClick()
        TestSupport.until { requests().length() > 0 }
        assertEquals("user-1", requests().getJSONObject(0).getString("user"))
        TestSupport.until { runCatching { screen.text("অ্যাকাউন্ট মুছে ফেলার অনুরোধ পাঠানো হয়েছে।") }.isSuccess }
    }

    @Test fun refusalsAreShownNotSent() {
        TestSupport.start("")
        val screen = open()
        screen.text("অ্যাকাউন্ট মুছতে অনুরোধ পাঠান").performClick()
        screen.text("সাইন ইন করা নেই; অনুরোধ পাঠানো যায়নি।")
        assertEquals(0, requests().length())
        // A session the server does not accept: the request fails and the screen says so.
        TestSupport.signIn("user-1")
        val prefs = TestSupport.app.getSharedPreferences("fto_session", 0)
        prefs.edit().putString("token", prefs.getString("token", "")!!.replace(".sig", "!.sig")).commit()
        screen.text("অ্যাকাউন্ট মুছতে অনুরোধ পাঠান").performClick()
        TestSupport.until { runCatching { screen.text("অনুরোধ পাঠানো যায়নি। ইন্টারনেট পরীক্ষা করে আবার চেষ্টা করুন।") }.isSuccess }
        assertEquals(0, requests().length())
    }
}
