/*
 * Checks that the launcher entry opens MainActivity and that its buttons start the offline group
 * talk and sharing settings screens. Each opened screen comes out with views tagged as restyled,
 * while MainActivity's own views stay untagged.
 */
package com.velmelor.familytrackingowner

import android.os.Looper
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class AppStartTest {
    @Test fun launcherOpensEachScreenRestyled() {
        TestSupport.start()
        val app = TestSupport.app
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        for ((label, screen) in listOf("অফলাইন গ্রুপ কথা" to OfflineTalkActivity::class.java, "লোকেশন শেয়ারিং" to SharingSettingsActivity::class.java)) {
            TestSupport.views(main.window.decorView).filterIsInstance<Button>().single { it.text == label }.performClick()
            // Robolectric only records the started intent, so the screen is built from it by hand
            // just below.
            val opened = shadowOf(main).nextStartedActivity
            assertEquals(screen.name, opened.component!!.className)
            val shown = Robolectric.buildActivity(screen, opened).setup().get()
            // Runs work still queued on the main looper before the tag is checked.
            shadowOf(Looper.getMainLooper()).idle()
            // The Application registered NativeThreeDStyle: the opened screen's views are restyled.
            assertTrue(TestSupport.views(shown.window.decorView).any { it.getTag(R.id.ft_three_styled) == true })
        }
        // Unlike the opened screens, MainActivity's own views carry no restyled tag.
        assertNotEquals(true, TestSupport.views(main.window.decorView).any { it.getTag(R.id.ft_three_styled) == true })
    }
}
