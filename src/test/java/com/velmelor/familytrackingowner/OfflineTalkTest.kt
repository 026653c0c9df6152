/*
 * Robolectric tests of OfflineTalkActivity and OfflineTalkService while the package check refuses.
 * Creating or finding a group, and starting the service, must only set the package message as
 * status, with no service start or permission request. Stop must still end the service. They also
 * cover the audio and help dialogs, OfflineTalkRoute's output choice and the roster comparator's
 * order. `setUp` supplies every other prerequisite so that the package is the one missing piece.
 */
package com.velmelor.familytrackingowner

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo.TYPE_BLE_HEADSET
import android.media.AudioDeviceInfo.TYPE_BLUETOOTH_SCO
import android.media.AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
import android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
import android.media.AudioDeviceInfo.TYPE_HDMI
import android.media.AudioDeviceInfo.TYPE_USB_HEADSET
import android.media.AudioDeviceInfo.TYPE_WIRED_HEADSET
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.TextView
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.Socket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The offline talk screen and service while the package check refuses, and their Android-side rules. */
@RunWith(AppTestRunner::class)
class OfflineTalkTest {
    private val app get() = TestSupport.app
    private val needPackage = "এই সুবিধার জন্য সক্রিয় প্যাকেজ প্রয়োজন। প্যাকেজ থাকলে একবার ইন্টারনেট চালু করে অ্যাপ খুলুন।"

    @Before fun setUp() {
        TestSupport.start()
        // Gives the device a fixed ANDROID_ID.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        // Everything but the package is in place, so only the package check can stop an action.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.NEARBY_WIFI_DEVICES, Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_WIFI_DIRECT, true)
    }

    /**
     * Finds the first visible view whose text or content description equals the label; `first`
     * throws if none matches.
     */
    private fun shown(a: Activity, label: String) = TestSupport.views(a.window.decorView).first { it.isShown && ((it as? TextView)?.text?.toString() == label || it.contentDescription?.toString() == label) }
    private fun click(a: Activity, label: String) {
        var v: View? = shown(a, label)
        // A label may sit inside a clickable container, so the walk climbs to the nearest
        // clickable ancestor.
        while (v != null && !v.isClickable) v = v.parent as? View
        assertTrue(v!!.performClick())
    }

    @Test fun createAndFindShowThePackageMessageAndStartNothing() {
        val activity = Robolectric.buildActivity(OfflineTalkActivity::class.java).setup().get()
        // Status is cleared first, so the assertion proves this click wrote the message.
        OfflineTalkService.status = ""
        click(activity, "নতুন গ্রুপ তৈরি")
        assertEquals(needPackage, OfflineTalkService.status)
        click(activity, "গ্রুপে যোগ দিন")
        (TestSupport.views(activity.window.decorView).first { (it as? EditText)?.hint == "৬ সংখ্যার কোড" } as EditText).setText("123456")
        OfflineTalkService.status = ""
        click(activity, "কাছের গ্রুপ খুঁজুন")
        assertEquals(needPackage, OfflineTalkService.status)
        // The message must also be visible on screen, not only in status.
        shown(activity, needPackage)
        assertNull(shadowOf(app).nextStartedService)
        assertNull(shadowOf(activity).lastRequestedPermission)
    }

    @Test fun settingsAndInstructionsDialogsOpen() {
        val activity = Robolectric.buildActivity(OfflineTalkActivity::class.java).setup().get()
        click(activity, "অডিও সেটিংস ও ব্যবহারবিধি")
        // Item 0 opens the system Bluetooth settings, and item 1 opens the rules dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).apply { assertEquals("অডিও ও সহায়তা", title) }.clickOnItem(0)
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        click(activity, "অডিও সেটিংস ও ব্যবহারবিধি")
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        assertEquals("অফলাইন কথা চালানোর নিয়ম", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        // Cleared so the next title check sees only the dialog opened by the direct rules button.
        ShadowAlertDialog.reset()
        click(activity, "ব্যবহারের নিয়ম")
        assertEquals("অফলাইন কথা চালানোর নিয়ম", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
    }

    @Test fun serviceStartNeedsThePackageButStopStillEnds() {
        val start = Intent(app, OfflineTalkService::class.java).putExtra("host", true).putExtra("pin", "123456")
            .putExtra("address", "127.0.0.1").putExtra("name", "Rina")
        // Host start extras are given, yet the service must set the message, stop itself, stay
        // inactive and publish no group code.
        val service = Robolectric.buildService(OfflineTalkService::class.java, start).create().startCommand(0, 1).get()
        assertEquals(needPackage, OfflineTalkService.status)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertFalse(OfflineTalkService.active)
        assertEquals("", OfflineTalkService.groupCode)
        // A STOP action is handled even without a package.
        val stop = Intent(app, OfflineTalkService::class.java).setAction("STOP")
        val stopped = Robolectric.buildService(OfflineTalkService::class.java, stop).create().startCommand(0, 1).get()
        assertEquals("গ্রুপ থেকে বের হয়েছেন।", OfflineTalkService.status)
        assertTrue(shadowOf(stopped).isStoppedBySelf)
    }

    @Test fun routePutsHeadsetsBeforeBuiltInsUnlessPhoneOrSpeakerIsPreferred() {
        val builtIn = listOf(TYPE_BUILTIN_SPEAKER, TYPE_BUILTIN_EARPIECE)
        // For each headset type, the headset is chosen over built-ins. With the second flag, the
        // earpiece is chosen, or the speaker if there is no earpiece. With the third flag, the
        // speaker is chosen, or null when there is none.
        for (headset in listOf(TYPE_BLUETOOTH_SCO, TYPE_BLE_HEADSET, TYPE_WIRED_HEADSET, TYPE_USB_HEADSET)) {
            assertEquals(headset, OfflineTalkRoute.choose(builtIn + headset, false))
            assertEquals(TYPE_BUILTIN_EARPIECE, OfflineTalkRoute.choose(builtIn + headset, true))
            assertEquals(TYPE_BUILTIN_SPEAKER, OfflineTalkRoute.choose(listOf(headset, TYPE_BUILTIN_SPEAKER), true))
            assertEquals(TYPE_BUILTIN_SPEAKER, OfflineTalkRoute.choose(builtIn + headset, false, true))
            assertNull(OfflineTalkRoute.choose(listOf(headset, TYPE_BUILTIN_EARPIECE), true, true))
        }
        assertEquals(TYPE_BUILTIN_EARPIECE, OfflineTalkRoute.choose(builtIn, false))
        // Only an HDMI output means there is no route.
        assertNull(OfflineTalkRoute.choose(listOf(TYPE_HDMI), false))
    }

    @Test fun rosterComparatorOrdersPeersById() {
        val service = Robolectric.buildService(OfflineTalkService::class.java).get()
        val frames = SecureFrames(DataInputStream(ByteArrayInputStream(ByteArray(0))), DataOutputStream(ByteArrayOutputStream()), ByteArray(32), ByteArray(0), true)
        val ids = listOf("peer-b", "Peer-c", "peer-a", "peer-10", "peer-2")
        // Names run against the ids, so ordering by name would differ.
        val peers = ids.mapIndexed { i, id -> service.Peer(Socket(), id, "name-${ids.size - i}", frames, 0L) }
        // `sorted` is case-sensitive and character-wise, so the expected order is Peer-c, peer-10,
        // peer-2, peer-a, peer-b.
        assertEquals(ids.sorted(), peers.sortedWith(RosterJsonComparator()).map { it.id })
    }
}
