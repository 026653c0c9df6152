/*
 * Picks an audio output type from those available. Forcing the speaker returns it or null.
 * Preferring the phone tries earpiece then speaker; otherwise headsets come first in the listed
 * order, then the phone outputs. The result is null when nothing matches.
 */
package com.velmelor.familytrackingowner

import android.media.AudioDeviceInfo

object OfflineTalkRoute {
  @JvmStatic @JvmOverloads
  fun choose(types: List<Int>, preferPhone: Boolean, preferSpeaker: Boolean = false): Int? {
    if (preferSpeaker) return types.firstOrNull { it == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
    val phone = listOf(
      AudioDeviceInfo.TYPE_BUILTIN_EARPIECE,
      AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
    )
    val speakerless = listOf(
      AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
      AudioDeviceInfo.TYPE_BLE_HEADSET,
      AudioDeviceInfo.TYPE_WIRED_HEADSET,
      AudioDeviceInfo.TYPE_USB_HEADSET
    )
    val priority = if (preferPhone) {
      phone
    } else {
      speakerless + phone
    }
    return priority.firstOrNull(types::contains)
  }
}
