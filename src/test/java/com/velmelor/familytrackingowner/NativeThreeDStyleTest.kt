/*
 * Robolectric tests for a styling pass on app screens. On each screen, buttons get a
 * RippleDrawable whose first layer is a GradientDrawable coloured by label, and text, fields and
 * lists are restyled too. Buttons inside a WebView, later custom backgrounds, and MainActivity are
 * left alone. Each test builds an activity, drains the main looper so posted work runs, and then
 * inspects the views. Views added later are styled only when a global layout is dispatched while
 * the activity is resumed, or once it resumes.
 */
package com.velmelor.familytrackingowner

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class NativeThreeDStyleTest {
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun content(a: Activity) = a.findViewById<ViewGroup>(android.R.id.content)
    private fun colour(v: View): String? {
        // Returns null unless the background is a non-empty RippleDrawable whose first layer is a
        // GradientDrawable, so null means the view did not get the coloured button look.
        val g = (v.background as? RippleDrawable)?.takeIf { it.numberOfLayers > 0 }?.getDrawable(0) as? GradientDrawable ?: return null
        val hsv = FloatArray(3); Color.colorToHSV(g.colors!![0], hsv)
        // Buckets the hue of the first gradient colour. For example, a hue of 0 or 345 gives red,
        // 120 gives green, and 220 gives blue. Hues in the gaps, such as 60 or 300, give "other",
        // so an unexpected shade fails the test.
        return when { hsv[0] < 30 || hsv[0] > 330 -> "red"; hsv[0] in 90f..180f -> "green"; hsv[0] in 190f..250f -> "blue"; else -> "other" }
    }
    private fun button(a: Activity, text: String) = Button(a).also { it.text = text }

    @Before fun setUp() = TestSupport.start()

    @Test fun resumedScreenGetsButtonsColouredByLabel() {
        val a = Robolectric.buildActivity(SharingSettingsActivity::class.java).setup().get()
        idle()
        // Exact class match, so CheckBox and other Button subclasses are excluded here and checked
        // separately.
        val buttons = TestSupport.views(content(a)).filter { it.javaClass == Button::class.java }.map { it as Button }
        assertEquals(mapOf("সম্মতি দিয়ে শেয়ারিং চালু করুন" to "green", "লোকেশন শেয়ারিং বন্ধ করুন" to "red",
            "Privacy ও অ্যাকাউন্ট মুছতে অনুরোধ" to "blue", "ফিরে যান" to "blue"), buttons.associate { it.text.toString() to colour(it) })
        assertTrue(buttons.all { it.currentTextColor == Color.WHITE })
    }

    @Test fun fieldsLaterViewsAndWebViewsAreHandledOnLayout() {
        val run = Robolectric.buildActivity(SharingSettingsActivity::class.java).setup()
        val a = run.get(); idle()
        val list = (content(a).getChildAt(0) as ScrollView).getChildAt(0) as LinearLayout
        assertTrue(list.background is GradientDrawable)
        // The first child of the list was grey text and must now carry the recoloured value.
        assertEquals("grey text is recoloured", Color.parseColor("#203e60"), (list.getChildAt(0) as TextView).currentTextColor)
        val box = TestSupport.views(list).single { it is CheckBox } as CheckBox
        // A checkbox gets a tint on its check mark but not the ripple button background.
        assertNotNull(box.buttonTintList); assertNull(colour(box))
        val field = EditText(a); val inWeb = button(a, "stop")
        // A button nested in a WebView must not be touched by the pass.
        val web = WebView(a).apply { addView(inWeb) }
        val start = button(a, "START"); val both = button(a, "Save and leave")
        listOf(field, web, start, both).forEach { list.addView(it) }
        // Kept to prove by identity that the nested button's background was not replaced.
        val before = inWeb.background
        // Dispatching a global layout is what makes the pass pick up views added after setup.
        content(a).viewTreeObserver.dispatchOnGlobalLayout()
        assertTrue(field.background is GradientDrawable); assertNotEquals(Color.WHITE, field.currentTextColor)
        // The label in `start` must come out green and the label in `both` red.
        assertEquals(listOf("green", "red"), listOf(colour(start), colour(both)))
        assertTrue(inWeb.background === before); assertNull(colour(inWeb))
        // After a button has been styled once, a background set on it later survives the next
        // layout pass.
        val plain = ColorDrawable(Color.BLACK); start.background = plain
        content(a).viewTreeObserver.dispatchOnGlobalLayout()
        assertTrue(start.background === plain)
        // While paused, a layout pass must not style the new button; it is styled blue only after
        // resume and an idle looper.
        run.pause()
        val later = button(a, "later"); list.addView(later)
        content(a).viewTreeObserver.dispatchOnGlobalLayout(); idle()
        assertNull(colour(later))
        run.resume(); idle()
        assertEquals("blue", colour(later))
    }

    /**
     * Light header texts keep their own colours rather than being recoloured like the grey text
     * above.
     */
    @Test fun lightHeaderTextsKeepTheirColours() {
        val a = Robolectric.buildActivity(OfflineTalkActivity::class.java).setup().get()
        idle()
        val texts = TestSupport.views(content(a)).filterIsInstance<TextView>().associate { it.text.toString() to it.currentTextColor }
        assertEquals(listOf("#D7E7FF", "#DFEAFF", "#DCEAFF").map(Color::parseColor),
            listOf("FAMILY  /  TALK", "কাছের বন্ধুদের সঙ্গে, ইন্টারনেট ছাড়াই", "সর্বোচ্চ ৬ জন").map { texts[it] })
    }

    @Test fun mainActivityIsLeftAlone() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        assertNull(content(a).background)
        // No view may carry a coloured ripple or the R.id.ft_three_styled tag, so the pass did not
        // run on this screen at all.
        assertTrue(TestSupport.views(content(a)).none { colour(it) != null || it.getTag(R.id.ft_three_styled) != null })
    }
}
