package com.velmelor.familytrackingowner

import java.security.MessageDigest
import java.util.Locale

/** Derives a stable identifier by hashing the Android ID together with the package name. */
object DeviceIdentity {
    fun stable(androidId: String?, packageName: String): String? {
        val id = androidId?.trim()?.lowercase(Locale.ROOT)
        // Accepts only 16 hex digits after trimming and lowercasing; anything else, including all
        // zeros, yields null.
        if (id == null || !id.matches(Regex("[a-f0-9]{16}")) || id == "0000000000000000") return null
        // The package name in the input makes the result differ per app for one device; output is
        // the prefix plus 64 hex characters.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("family-device-v1:$packageName:$id".toByteArray())
            .joinToString("") { "%02x".format(it) }
        return "android_v1_$digest"
    }
}
