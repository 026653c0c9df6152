/*
 * Tests the web bundle updater in NativeWebUpdates. `refresh` fetches a role's `app-manifest.json`
 * from a stub server, checks its signature, and records a JSON status per role. `response` serves
 * files only from a revision committed in the `fto_web_updates` preferences. The first test signs
 * the manifest with a freshly generated RSA key, so refresh must fail and commit nothing. The
 * second test writes the committed state straight into preferences. That state is the role key
 * holding the revision, `<role>_signed` and `<role>_native_code`, and the test checks which
 * requests are served.
 */
package com.velmelor.familytrackingowner

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import stubs.StubServer
import java.io.File
import java.nio.file.Files
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.util.Base64
import com.velmelor.familytrackingowner.TestSupport.app

@RunWith(AppTestRunner::class)
class NativeWebUpdatesTest {
    private val prefs get() = app.getSharedPreferences("fto_web_updates", 0)
    @Suppress("DEPRECATION")
    private val apk get() = app.packageManager.getPackageInfo(app.packageName, 0).versionCode
    /**
     * 64 hex characters, the length of a SHA-256 hex digest.
     */
    private val revision = "ab".repeat(32)
    /**
     * Lowercase hex SHA-256, the form the manifest's `files` entries carry.
     */
    private fun hex(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }
    private fun status(role: String) = JSONObject(NativeWebUpdates.status(app, role))

    @Before fun setUp() = TestSupport.start()

    @Test fun refreshRefusesBundleNotSignedWithUpdateKey() {
        // Files sit in a directory named like the admin update host; its parent is what the stub
        // server serves.
        val host = Files.createTempDirectory("upd").toFile().resolve("admin.updates.example").apply { mkdirs() }
        val files = JSONArray()
        for (name in listOf("admin_panel.html", "communication.js", "real_runtime.js")) {
            val body = "/* $name */".toByteArray()
            File(host, name).writeBytes(body)
            files.put(JSONObject().put("name", name).put("sha256", hex(body)))
        }
        // Version fields match the installed app and `aud` matches the role, so the expected
        // failure is the signature, as the status message below confirms.
        val payload = JSONObject().put("schema", 1).put("min_native_code", apk).put("release_code", apk).put("aud", "admin")
            .put("revision", revision).put("sequence", 1).put("files", files).toString()
        val signed = Base64.getEncoder().encodeToString(payload.toByteArray())
        val key = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        // The signature covers the base64 text of the payload, not the raw JSON bytes.
        val sig = Signature.getInstance("SHA256withRSA").run { initSign(key.private); update(signed.toByteArray()); sign() }
        File(host, "app-manifest.json").writeText(JSONObject().put("signed_payload", signed).put("signature", Base64.getEncoder().encodeToString(sig)).toString())
        StubServer.serveFiles(host.parent)

        assertFalse(NativeWebUpdates.refresh(app, "admin"))
        // Status reports state, message and the stage that failed. Nothing may be committed: no
        // revision in preferences and no unpacked directory.
        assertEquals("failed|Update signature rejected|app-manifest.json", status("admin").let { "${it["state"]}|${it["message"]}|${it["stage"]}" })
        assertEquals(null, prefs.getString("admin", null))
        assertFalse(File(app.filesDir, "web_updates/admin/$revision").exists())

        assertFalse(NativeWebUpdates.refresh(app, "member"))  // family host has no manifest
        assertEquals("failed|HTTP 404: /app-manifest.json", status("member").let { "${it["state"]}|${it["message"]}" })
        // The guest role has its status read before and after refresh, and refresh must leave it
        // unchanged.
        val idle = NativeWebUpdates.status(app, "guest")
        assertFalse(NativeWebUpdates.refresh(app, "guest"))
        assertEquals(idle, NativeWebUpdates.status(app, "guest"))
    }

    @Test fun responseServesCommittedFilesAndRefusesOthers() {
        val dir = File(app.filesDir, "web_updates/admin/$revision").apply { mkdirs() }
        val html = "<p>হ্যালো</p>".toByteArray()
        File(dir, "admin_panel.html").writeBytes(html)
        File(dir, "logo.png").writeBytes(byteArrayOf(1, 2, 3))
        File(dir, "x.exe").writeBytes(byteArrayOf(1))
        // `commit` rather than `apply`, so the state is on disk before `response` reads it.
        prefs.edit().putString("admin", revision).putBoolean("admin_signed", true).putInt("admin_native_code", apk).commit()

        val page = NativeWebUpdates.response(app, "admin", "admin_panel.html")!!
        // HTML is served as UTF-8 with status 200 and `no-store`, so the WebView does not cache
        // it.
        assertEquals("text/html|UTF-8|200|no-store", "${page.mimeType}|${page.encoding}|${page.statusCode}|${page.responseHeaders["Cache-Control"]}")
        assertArrayEquals(html, page.data.readBytes())
        val logo = NativeWebUpdates.response(app, "admin", "logo.png")!!
        // Binary files have a MIME type but no text encoding.
        assertEquals("image/png", logo.mimeType); assertNull(logo.encoding)
        // A path climbing out with `..`, a disallowed extension and a missing file are each
        // refused with null.
        for (name in listOf("../$revision/logo.png", "x.exe", "missing.js"))
            assertNull(name, NativeWebUpdates.response(app, "admin", name))
        assertNull(NativeWebUpdates.response(app, "member", "admin_panel.html"))
        // A native code that differs from the installed one, or an unsigned commit, makes the
        // whole revision unservable.
        prefs.edit().putInt("admin_native_code", apk + 1).commit()
        assertNull(NativeWebUpdates.response(app, "admin", "admin_panel.html"))
        prefs.edit().putInt("admin_native_code", apk).putBoolean("admin_signed", false).commit()
        assertNull(NativeWebUpdates.response(app, "admin", "admin_panel.html"))
    }
}
