/*
 * Restyles the views of each resumed activity other than MainActivity. On resume it colors the
 * content root, gives a ScrollView's first child a rounded card look, then runs decorate over the
 * whole view tree, once after a post and again on every global layout, so views added later are
 * styled too. A view tag marks each styled view so later passes skip it but still walk its
 * children. The per-activity layout listener is removed on pause and dropped on destroy.
 */
package com.velmelor.familytrackingowner

import android.app.Activity
import android.app.Application
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.ScrollView
import android.widget.TextView
import java.util.Locale
import java.util.WeakHashMap

object NativeThreeDStyle : Application.ActivityLifecycleCallbacks {
    /**
     * Holds one layout listener per activity; the old one is removed before a new one is added, so
     * listeners do not pile up on the same tree.
     */
    private val listeners = WeakHashMap<Activity, ViewTreeObserver.OnGlobalLayoutListener>()
    /**
     * Converts dp to pixels, e.g. 5 dp at density 2.0 gives 10 px.
     */
    private fun dp(v: View, n: Float) = n * v.resources.displayMetrics.density
    /**
     * The stroke is at least 1 px wide, so on densities below 1 the 1 dp outline still shows.
     */
    private fun shape(v: View, a: String, b: String, r: Float): GradientDrawable = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(Color.parseColor(a), Color.parseColor(b))).apply { cornerRadius = dp(v, r); setStroke(dp(v, 1f).toInt().coerceAtLeast(1), Color.WHITE) }
    private fun decorate(v: View) {
        // WebView and maplibre views are neither styled nor walked, so their whole subtrees keep
        // their own look.
        if (v is WebView || v.javaClass.name.startsWith("org.maplibre.")) return
        // The tag limits styling to once per view, even though decorate runs on every layout pass.
        if (v.getTag(R.id.ft_three_styled) != true) {
            v.setTag(R.id.ft_three_styled, true)
            when (v) {
                is RadioButton -> { v.buttonTintList = ColorStateList.valueOf(Color.parseColor("#2787ed")); v.setTextColor(Color.parseColor("#234261")) }
                is CheckBox -> { v.buttonTintList = ColorStateList.valueOf(Color.parseColor("#15a888")); v.setTextColor(Color.parseColor("#234261")) }
                is Button -> {
                    // Locale.ROOT keeps the keyword matching independent of the device locale.
                    val t = v.text.toString().lowercase(Locale.ROOT)
                    val c = when {
                        // The first matching pattern wins, so "cancel and save" gets this color
                        // pair because "cancel" is tested before "save".
                        Regex("stop|leave|delete|cancel|logout|end call|বন্ধ করুন|মুছুন|বাতিল").containsMatchIn(t) -> "#f28098" to "#d24d6b"
                        Regex("save|start|join|চালু করুন|সংরক্ষণ").containsMatchIn(t) -> "#3bc7a4" to "#139978"
                        else -> "#54a5fa" to "#2878d5"
                    }
                    // Clears any tint so it does not recolor the new gradient background.
                    v.backgroundTintList = null
                    v.background = RippleDrawable(ColorStateList.valueOf(Color.parseColor("#40ffffff")), shape(v, c.first, c.second, 13f), null)
                    v.setTextColor(Color.WHITE); v.isAllCaps = false; v.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL); v.elevation = dp(v, 5f); v.minimumHeight = dp(v, 44f).toInt()
                }
                is EditText -> { v.background = shape(v, "#eef3fa", "#f7faff", 12f); v.setTextColor(Color.parseColor("#234261")); v.setHintTextColor(Color.parseColor("#748aa2")); v.setPadding(dp(v,14f).toInt(), dp(v,10f).toInt(), dp(v,14f).toInt(), dp(v,10f).toInt()) }
                is TextView -> { val hsv = FloatArray(3); Color.colorToHSV(v.currentTextColor, hsv); if (hsv[1] < .35f && hsv[2] < .85f) v.setTextColor(Color.parseColor("#203e60")); if (v.textSize/v.resources.displayMetrics.scaledDensity >= 20f) v.typeface = Typeface.create("sans-serif-medium", Typeface.BOLD) }
            }
        }
        // Children are walked even when this group was already tagged, so children added after the
        // first pass still get styled.
        if (v is ViewGroup) for (i in 0 until v.childCount) decorate(v.getChildAt(i))
    }
    override fun onActivityResumed(activity: Activity) {
        if (activity is MainActivity) return
        // If there is no content view, nothing is styled and no listener is attached.
        val content = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        content.setBackgroundColor(Color.parseColor("#edf3fa"))
        (content.getChildAt(0) as? ScrollView)?.let { sv -> sv.getChildAt(0)?.also { c -> c.background = shape(c, "#ffffff", "#f4f7fc", 22f); c.elevation = dp(c, 5f); sv.setPadding(dp(sv,12f).toInt(), dp(sv,12f).toInt(), dp(sv,12f).toInt(), dp(sv,12f).toInt()) } }
        // The posted call styles the tree even if no further layout pass happens after resume.
        val l = ViewTreeObserver.OnGlobalLayoutListener { decorate(content) }; listeners.remove(activity)?.let { content.viewTreeObserver.removeOnGlobalLayoutListener(it) }; listeners[activity] = l; content.viewTreeObserver.addOnGlobalLayoutListener(l); content.post { decorate(content) }
    }
    /**
     * The listener is detached while paused and attached again on the next resume.
     */
    override fun onActivityPaused(activity: Activity) { listeners.remove(activity)?.let { activity.findViewById<View>(android.R.id.content)?.viewTreeObserver?.removeOnGlobalLayoutListener(it) } }
    override fun onActivityDestroyed(activity: Activity) { listeners.remove(activity) }
    override fun onActivityCreated(activity: Activity, state: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {}
}
