package com.velmelor.familytrackingowner

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.StubServer

/**
 * The README's start command (not part of the test run): starts the app in Robolectric with the
 * servers' stand-in running, opens MainActivity and the screens its buttons open, writes each
 * screen as a PNG under target/start/ and prints the texts shown.
 */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AppStart {
    private fun show(activity: Activity) {
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        val metrics = activity.resources.displayMetrics
        root.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, metrics.widthPixels, metrics.heightPixels)
        val image = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(image))
        val file = File("target/start/${activity.javaClass.simpleName}.png").apply { parentFile!!.mkdirs() }
        file.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== ${activity.javaClass.simpleName} -> $file")
        TestSupport.views(root).filterIsInstance<TextView>().filter { it.isShown && it.text.isNotBlank() }.forEach { println("   ${it.text}") }
    }

    @Test fun start() {
        println("servers' stand-in on ${StubServer.HOST}:${StubServer.port()}")
        TestSupport.signIn("demo-user")
        val main = Robolectric.buildActivity(MainActivity::class.java, TestSupport.app.packageManager.getLaunchIntentForPackage(TestSupport.app.packageName)).setup().get()
        show(main)
        listOf(OfflineTalkActivity::class.java, SharingSettingsActivity::class.java).forEach { show(Robolectric.buildActivity(it).setup().get()) }
    }
}
