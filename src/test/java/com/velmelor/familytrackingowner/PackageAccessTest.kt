/*
 * Checks that no package grant is ever held while StubServer's offline-grant endpoint answers 403.
 * refresh fails whether the server refuses or cannot be reached, opening MainActivity leads to one
 * grant request, and OfflineSecurity.claims rejects grants that are malformed, too long or signed
 * by the device's own key. Before each test, TestSupport.start resets StubServer and signs in
 * user-1, and setUp then fixes the secure ANDROID_ID so that DeviceIdentity.stable gets a known
 * input.
 */
package com.velmelor.familytrackingowner

import android.provider.Settings
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import stubs.StubServer

/** The package check against the stand-in, whose licence endpoint always refuses. */
@RunWith(AppTestRunner::class)
class PackageAccessTest {
    private val app get() = TestSupport.app
    private val androidId = "0123456789abcdef"

    @Before fun setUp() {
        TestSupport.start()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, androidId)
    }

    @Test fun refreshIsRefusedOrUnreachableAndLeavesNoGrant() {
        assertFalse(PackageAccess.refresh(app))
        // Without a connection the stored grant answers: there is none.
        StubServer.reachable = false
        assertFalse(PackageAccess.refresh(app))
        // No key at all may be left in fto_package, so neither failed refresh stored a grant or
        // any part of one.
        assertTrue(app.getSharedPreferences("fto_package", 0).all.isEmpty())
        assertFalse(PackageAccess.allowed(app))
        assertEquals("", PackageAccess.signedToken(app))
        assertEquals(Long.MAX_VALUE, PackageAccess.trustedNow(app))
    }

    @Test fun openingTheAppAsksForTheGrantOnce() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // The count is raised on StubServer's own threads, so the test polls with until, which
        // gives up after 10 seconds.
        TestSupport.until { TestSupport.state().getInt("grant_requests") == 1 }
        assertEquals("", PackageAccess.signedToken(app))
    }

    @Test fun licenceEndpointRefusesTheSignedRequest() {
        val device = DeviceIdentity.stable(androidId, app.packageName)!!
        val refused = assertThrows(CommunicationApi.HttpError::class.java) {
            OfflineSecurity.request(app, CommunicationApi.userId(app), device, System.currentTimeMillis())
        }
        assertEquals(403, refused.status)
    }

    @Test fun claimsRefuseOversizedMisshapenAndForeignSignedGrants() {
        val now = System.currentTimeMillis()
        fun refusal(token: String) = assertThrows(SecurityException::class.java) { OfflineSecurity.claims(token, now) }.message
        // A well-formed, current grant signed by this device's own key, not the package key.
        val payload = OfflineSecurity.encode(JSONObject().put("v", 1).put("aud", "ft-offline-talk").put("uid", "user-1")
            .put("device_key", "d").put("iat", now).put("exp", now + 3_600_000).put("spki", OfflineSecurity.publicSpki()).toString().toByteArray())
        val signature = OfflineSecurity.sign(payload)
        // The signature is valid for the device key, so the refusal below is about who signed the
        // payload and not about a broken signature.
        assertTrue(OfflineSecurity.verify(OfflineSecurity.publicSpki(), payload, signature))
        assertEquals("Unsigned grant", refusal("$payload.$signature"))
        // At 6001 characters the message becomes "Invalid grant", while exactly 6000 still gets
        // the signer refusal. The length limit is therefore checked first, and 6000 is the longest
        // token that passes it.
        assertEquals("Invalid grant", refusal("$payload.$signature".padEnd(6001, 'A')))
        assertEquals("Unsigned grant", refusal("$payload.$signature".padEnd(6000, 'A')))
        for (token in listOf("", payload, "$payload.", "$payload.$signature.$signature", "%%.%%")) assertEquals("Unsigned grant", refusal(token))
    }
}
