package com.velmelor.familytrackingowner

import android.content.Context
import android.os.SystemClock
import android.provider.Settings
import java.io.IOException

/** The package (licence) check: a grant signed by the server for this user and device, kept with trusted time. */
object PackageAccess {
    private fun prefs(c: Context) = c.getSharedPreferences("fto_package", Context.MODE_PRIVATE)
    private fun device(c: Context) = DeviceIdentity.stable(Settings.Secure.getString(c.contentResolver, Settings.Secure.ANDROID_ID), c.packageName)
    private fun boot(c: Context) = Settings.Global.getInt(c.contentResolver, Settings.Global.BOOT_COUNT, -1)

    private fun stored(c: Context): PackageGrant? {
        val p = prefs(c)
        if (p.getString("grant", "").isNullOrBlank()) return null
        return PackageGrant(p.getString("uid", "")!!, p.getString("device", "")!!, p.getLong("server", 0), p.getLong("expiry", 0),
            p.getLong("wall", 0), p.getLong("elapsed", 0), p.getInt("boot", -1), p.getLong("last_now", 0), p.getLong("last_wall", 0), boot(c))
    }

    /**
     * Asks the server for a grant; only a grant signed with the package key is kept. Without a
     * connection (offline talk runs without internet) the stored grant answers.
     */
    fun refresh(c: Context): Boolean = try {
        val uid = CommunicationApi.userId(c)
        val device = device(c)
        if (uid.isBlank() || device == null) false else {
            val wall = System.currentTimeMillis(); val elapsed = SystemClock.elapsedRealtime()
            val token = OfflineSecurity.request(c, uid, device, wall).getString("grant")
            val claims = OfflineSecurity.claims(token, wall)
            prefs(c).edit().putString("grant", token).putString("uid", claims.getString("uid")).putString("device", claims.getString("device_key"))
                .putLong("server", claims.getLong("iat")).putLong("expiry", claims.getLong("exp")).putLong("wall", wall).putLong("elapsed", elapsed)
                .putInt("boot", boot(c)).putLong("last_now", claims.getLong("iat")).putLong("last_wall", wall).commit()
        }
    } catch (_: IOException) { allowed(c) } catch (_: Exception) { false }

    fun allowed(c: Context): Boolean {
        val grant = stored(c) ?: return false
        val key = device(c) ?: return false
        val wall = System.currentTimeMillis(); val elapsed = SystemClock.elapsedRealtime()
        if (!grant.permits(CommunicationApi.userId(c), key, wall, elapsed)) return false
        // The latest trusted reading is kept, so a wall clock set back after it is caught after a reboot.
        grant.time(wall, elapsed)?.let { prefs(c).edit().putLong("last_now", it).putLong("last_wall", wall).apply() }
        return true
    }

    fun signedToken(c: Context): String = prefs(c).getString("grant", "") ?: ""

    /** Without trusted time this is a time past every expiry. */
    fun trustedNow(c: Context): Long = stored(c)?.time(System.currentTimeMillis(), SystemClock.elapsedRealtime()) ?: Long.MAX_VALUE
}
