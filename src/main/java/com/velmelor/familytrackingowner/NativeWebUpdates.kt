/*
 * Fetches a signed web UI bundle for each role, checks it, keeps it on disk and serves its files
 * to a WebView. refresh verifies the manifest through OfflineSecurity and checks its fields. It
 * then downloads each listed file into a stage directory under size caps and SHA-256 checks,
 * renames a complete bundle into a revision directory and records it in the fto_web_updates
 * preferences. response serves files only from what those preferences name. report and status keep
 * per-role progress in a separate preferences file.
 */
package com.velmelor.familytrackingowner

import android.content.Context
import android.webkit.WebResourceResponse
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

object NativeWebUpdates {
    /**
     * A name is one token of letters, digits, underscore or hyphen with an allowed extension, so
     * it cannot carry a slash or climb out of a directory; the extensions match the MIME table in
     * response.
     */
    private val validName = Regex("[a-zA-Z0-9_-]+\\.(html|js|css|png|jpg|webp|svg)")
    /**
     * Exactly 64 lowercase hex digits, the form hash produces; it is used for file digests and for
     * the revision, which names a directory.
     */
    private val validHash = Regex("[a-f0-9]{64}")
    /**
     * The manifest or file refresh last began on; report saves it with each state, so a failure
     * shows the step it reached.
     */
    private var updateStage = "idle"

    private fun report(context: Context, role: String, state: String, message: String) {
        context.getSharedPreferences("fto_update_diagnostics", 0).edit()
            .putString(role, JSONObject()
                .put("state", state)
                .put("message", message)
                .put("stage", updateStage)
                .put("checked_at", System.currentTimeMillis())
                .toString())
            .apply()
    }

    fun status(context: Context, role: String): String =
        context.getSharedPreferences("fto_update_diagnostics", 0)
            .getString(role, "{\"state\":\"idle\",\"message\":\"এখনো পরীক্ষা হয়নি\"}")!!

    private fun base(role: String) =
        if (role == "admin") "https://admin.updates.example/" else "https://family.updates.example/"

    private fun hash(data: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(data)
            .joinToString("") { "%02x".format(it) }

    @Suppress("DEPRECATION")
    private fun nativeCode(context: Context): Int =
        context.packageManager.getPackageInfo(context.packageName, 0).versionCode

    private fun download(url: String, limit: Int): ByteArray {
        var u = URL(url)
        var redirects = 0
        // Follow at most five redirects, and only to the same HTTPS host and port
        while (true) {
            val c = u.openConnection() as HttpURLConnection
            try {
                c.instanceFollowRedirects = false
                c.connectTimeout = 10_000
                c.readTimeout = 15_000
                c.setRequestProperty("Cache-Control", "no-cache")
                // Redirects are resolved by hand because automatic following is switched off; a
                // relative Location resolves against the current URL.
                if (c.responseCode in listOf(301, 302, 303, 307, 308)) {
                    val next = URL(u, c.getHeaderField("Location") ?: throw Exception("Redirect address missing"))
                    if (++redirects > 5 || next.protocol != "https" || next.host != u.host || next.port != u.port) throw Exception("Unsafe update redirect")
                    u = next
                    continue
                }
                if (c.responseCode != 200) throw Exception("HTTP ${c.responseCode}: ${u.path}")
                return c.inputStream.use { input ->
                    ByteArrayOutputStream().also { output ->
                        val buffer = ByteArray(16 * 1024)
                        while (true) {
                            val n = input.read(buffer)
                            if (n < 0) break
                            // Checked before each write, so the output never exceeds limit; e.g.
                            // with limit 128_000, holding 120_000 bytes and reading 16_384 more
                            // throws.
                            if (output.size() + n > limit) throw Exception("UI asset too large")
                            output.write(buffer, 0, n)
                        }
                    }.toByteArray()
                }
            } finally {
                c.disconnect()
            }
        }
    }

    @Synchronized
    fun refresh(context: Context, role: String): Boolean {
        if (role !in listOf("admin", "customer", "member")) return false
        return try {
            updateStage = "app-manifest.json"
            report(context, role, "checking", "আপডেট পরীক্ষা হচ্ছে")
            val envelope = JSONObject(String(download("${base(role)}app-manifest.json", 128_000)))
            if (!OfflineSecurity.verify(SecurityKeys.UPDATES,
                    envelope.getString("signed_payload"), envelope.getString("signature"))) {
                throw Exception("Update signature rejected")
            }
            // Fields come from the same signed_payload string that was verified, not from the
            // unsigned envelope.
            val payload = JSONObject(String(OfflineSecurity.decode(envelope.getString("signed_payload"))))
            val currentApk = nativeCode(context)
            // The installed version code must lie within min_native_code..release_code; e.g. code
            // 12 passes with 10..15 but fails with 13..15 or 10..11. A missing field reads as 0,
            // so a missing release_code rejects any positive code.
            if (payload.optInt("schema") != 1 || payload.optInt("min_native_code") > currentApk
                || payload.optInt("release_code") < currentApk) {
                throw Exception("Update does not support APK code $currentApk")
            }
            if (payload.optString("aud") != if (role == "admin") "admin" else "family") {
                throw Exception("Wrong update audience")
            }
            val revision = payload.optString("revision")
            if (!validHash.matches(revision)) throw Exception("Invalid update revision")
            val prefs = context.getSharedPreferences("fto_web_updates", 0)
            // An already-installed revision returns before the sequence check, so re-fetching the
            // same manifest counts as "current" and not as a failure. It was checked above for this
            // APK code, so an upgraded app serves it again.
            if (prefs.getString(role, "") == revision) {
                prefs.edit().putInt("${role}_native_code", currentApk).apply()
                report(context, role, "current", "সর্বশেষ আপডেট ইনস্টল আছে")
                return false
            }
            // Sequences must strictly increase per role; a role never updated reads 0, so its
            // first manifest needs sequence 1 or more.
            if (payload.getLong("sequence") <= prefs.getLong("${role}_sequence", 0)) {
                throw Exception("Older update sequence rejected")
            }
            val files = payload.getJSONArray("files")
            if (files.length() !in 1..30) throw Exception("Invalid update file count")
            val root = File(context.filesDir, "web_updates/$role").apply { mkdirs() }
            // A fresh stage keeps partial downloads out of any served revision, and
            // deleteRecursively clears leftovers from an earlier failed run.
            val stage = File(root, "stage-$revision").apply { deleteRecursively(); mkdirs() }
            try {
                var total = 0
                val seen = linkedSetOf<String>()
                for (i in 0 until files.length()) {
                    val item = files.getJSONObject(i)
                    val name = item.getString("name"); val digest = item.getString("sha256")
                    updateStage = name
                    // seen.add returns false for a repeated name, which would overwrite an earlier
                    // file and count its size twice.
                    if (!validName.matches(name) || !validHash.matches(digest) || !seen.add(name)) {
                        throw Exception("Invalid UI manifest")
                    }
                    // One retry on IOException; a second failure, or a plain Exception such as a
                    // bad status or an oversized body, goes to the outer catch.
                    val bytes = try { download("${base(role)}$name", 8_000_000) }
                    catch (_: IOException) { download("${base(role)}$name", 8_000_000) }
                    total += bytes.size
                    if (total > 30_000_000) throw Exception("UI bundle too large")
                    if (hash(bytes) != digest) throw Exception("UI bundle changed during deployment")
                    File(stage, name).writeBytes(bytes)
                }
                val panel = when (role) { "admin" -> "admin_panel.html"; "member" -> "member_panel.html"; else -> "customer_panel.html" }
                // Each bundle must hold its role's panel page and both shared scripts.
                if (panel !in seen || "communication.js" !in seen || "real_runtime.js" !in seen) {
                    throw Exception("Incomplete UI bundle")
                }
                val destination = File(root, revision)
                destination.deleteRecursively()
                if (!stage.renameTo(destination)) throw Exception("UI cache commit failed")
                // Preferences change only after the rename succeeds, so response never points at
                // an uncommitted revision.
                prefs.edit().putString(role, revision)
                    .putLong("${role}_sequence", payload.getLong("sequence"))
                    .putBoolean("${role}_signed", true)
                    .putInt("${role}_native_code", currentApk)
                    .apply()
                report(context, role, "applied", "নতুন আপডেট সংরক্ষিত হয়েছে")
                true
            } finally { stage.deleteRecursively() }
        } catch (e: Exception) {
            // Every failure returns false and records its message with the updateStage it reached.
            report(context, role, "failed", e.message ?: e.javaClass.simpleName)
            false
        }
    }

    /**
     * Returns null whenever the name, the stored revision, the signed flag, the APK code or the
     * file itself fails its check.
     */
    fun response(context: Context, role: String, name: String): WebResourceResponse? {
        if (!validName.matches(name)) return null
        val prefs = context.getSharedPreferences("fto_web_updates", 0)
        // Returns null for a bundle committed under a different APK code, until a refresh for this
        // APK commits or confirms one.
        if (prefs.getInt("${role}_native_code", 0) != nativeCode(context)) return null
        val revision = prefs.getString(role, "") ?: return null
        if (!validHash.matches(revision) || !prefs.getBoolean("${role}_signed", false)) return null
        // Revision and name have both matched their patterns above, so neither can step outside
        // the role's directory.
        val file = File(context.filesDir, "web_updates/$role/$revision/$name")
        if (!file.isFile) return null
        val mime = when (file.extension) {
            "html" -> "text/html"
            "js" -> "application/javascript"
            "css" -> "text/css"
            "png" -> "image/png"
            "jpg" -> "image/jpeg"
            "webp" -> "image/webp"
            "svg" -> "image/svg+xml"
            else -> return null
        }
        return try {
            // Text types get UTF-8 and images no encoding; the whole file is read into memory, and
            // no-store asks the WebView not to cache it.
            WebResourceResponse(mime, if (file.extension in listOf("html", "js", "css", "svg")) "UTF-8" else null,
                HttpURLConnection.HTTP_OK, "OK", mapOf("Cache-Control" to "no-store"), ByteArrayInputStream(file.readBytes()))
        } catch (_: Exception) { null }
    }
}
