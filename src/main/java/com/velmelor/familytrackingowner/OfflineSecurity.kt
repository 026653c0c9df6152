/*
 * Gives this device a lasting RSA signing identity in the Android keystore, checks signed offline
 * grants, and runs an authenticated socket handshake. request() asks for a grant by signing the
 * user, device and time with that key. connect() later requires the stored grant to name this key,
 * swaps hellos, has both sides sign one transcript, and derives an ECDH secret from fresh P-256
 * keys for SecureFrames. Over SecureFrames the guest sends the PIN for the host to check.
 */
package com.velmelor.familytrackingowner

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.Socket
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.KeyAgreement
import org.json.JSONObject

object OfflineSecurity {
  private const val ALIAS = "ft_offline_identity_v1"

  fun encode(b: ByteArray) = Base64.encodeToString(b, Base64.NO_WRAP)
  /**
   * Also accepts URL-safe Base64 by mapping '-' and '_' back to the standard alphabet; encode()
   * always emits standard Base64 without line breaks.
   */
  fun decode(s: String) = Base64.decode(s.replace('-', '+').replace('_', '/'), Base64.NO_WRAP)
  private fun publicKey(s: String): PublicKey =
    KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(decode(s)))

  /**
   * Returns the stored pair, or creates a 2048-bit RSA pair for SHA-256 PKCS#1 signing on first
   * use; synchronized so two first calls in this process cannot both generate a key under ALIAS.
   */
  @Synchronized private fun identity(): KeyPair {
    val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    if (store.containsAlias(ALIAS))
      return KeyPair(store.getCertificate(ALIAS).publicKey, store.getKey(ALIAS, null) as PrivateKey)
    val g = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore")
    g.initialize(
      KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY)
        .setKeySize(2048)
        .setDigests(KeyProperties.DIGEST_SHA256)
        .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
        .build()
    )
    return g.generateKeyPair()
  }

  fun publicSpki(): String = encode(identity().public.encoded)
  fun sign(data: String): String =
    Signature.getInstance("SHA256withRSA").run {
      initSign(identity().private); update(data.toByteArray()); encode(sign())
    }

  /**
   * Any failure, such as a malformed key or Base64 string, yields false instead of throwing.
   */
  fun verify(key: String, data: String, signature: String): Boolean = try {
    Signature.getInstance("SHA256withRSA").run {
      initVerify(publicKey(key)); update(data.toByteArray()); verify(decode(signature))
    }
  } catch (_: Exception) { false }

  /**
   * A grant is a payload and a signature joined by one dot. It must verify against the fixed key,
   * have v 1 and the expected audience, be unexpired, be issued at most 120 s ahead of now, and
   * last at most 7 days (604,800,000 ms); otherwise SecurityException is thrown.
   */
  fun claims(token: String, now: Long): JSONObject {
    if (token.length > 6000) throw SecurityException("Invalid grant")
    val p = token.split('.')
    if (p.size != 2 || !verify(
        "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAu9LIMU/aq4HHqsJoeyutCNcaUFEJo1dvscMoiqyPwwI7ANgGyi+KWIdRapTfKZbl3ZyWH28AXeQvrMoevvQ9xN8PCj750tpJvi1ddvHlMOMViIuTTPaJSHcQeKy4yJwTP3P6zQwyFdIRRa13f+I7ghEPqUrdFNE0IbVLwVS1P1F/jvvZbH+OaIrgva37RkPQVy336UEt8GY+TFlltc4v5HEX4REi3V9FEQdPWh0OWSjBVPkfumciKEr3tA6cPxvWD9etrgO/B2OTDGM79EGGiEJFEKjkIEh1jHd3U4MIlNrDzYeP+dI6aOciug7fX6QY0wmpSOAweGgmZQntJOi8gwIDAQAB",
        p[0], p[1]
      )
    ) throw SecurityException("Unsigned grant")
    val j = JSONObject(String(decode(p[0])))
    if (j.optInt("v") != 1 || j.optString("aud") != "ft-offline-talk" ||
      j.getLong("exp") <= now || j.getLong("iat") > now + 120_000 ||
      j.getLong("exp") - j.getLong("iat") > 7L * 24L * 60L * 60L * 1000L
    ) throw SecurityException("Expired grant")
    // Rejects a grant whose embedded spki is not a valid RSA public key.
    publicKey(j.getString("spki"))
    return j
  }

  /**
   * The proof binds uid, device and time to this device's key, which is sent alongside as
   * public_spki; the cast throws if the reply is not a JSON object.
   */
  fun request(c: Context, uid: String, device: String, time: Long): JSONObject {
    val body = JSONObject()
      .put("device_key", device)
      .put("public_spki", publicSpki())
      .put("timestamp", time)
      .put("proof", sign("FT_GRANT_V1|$uid|$device|$time"))
    return CommunicationApi.request(c, "/functions/v1/offline-grant", body, uid) as JSONObject
  }

  fun connect(c: Context, socket: Socket, host: Boolean, pin: String): Connection {
    val input = DataInputStream(BufferedInputStream(socket.getInputStream()))
    val output = DataOutputStream(BufferedOutputStream(socket.getOutputStream()))
    val grant = PackageAccess.signedToken(c); if (grant.isBlank()) throw SecurityException("Grant required")
    // The peer checks our transcript signature against the spki in our grant, so the grant must
    // name this device's own key.
    if (claims(grant, PackageAccess.trustedNow(c)).getString("spki") != publicSpki())
      throw SecurityException("Wrong device")
    val ephemeral = KeyPairGenerator.getInstance("EC").apply {
      initialize(ECGenParameterSpec("secp256r1"))
    }.generateKeyPair()
    // A fresh ephemeral key and 32-byte nonce make every transcript unique, so an old signature
    // does not match a new connection.
    val nonce = ByteArray(32).also { SecureRandom().nextBytes(it) }
    val hello = JSONObject().put("v", 3).put("grant", grant)
      .put("key", encode(ephemeral.public.encoded)).put("nonce", encode(nonce)).toString()
    output.writeUTF(hello); output.flush()
    val raw = input.readUTF()
    if (raw.length > 8000) throw SecurityException("Invalid handshake")
    val remoteHello = JSONObject(raw)
    if (remoteHello.optInt("v") != 3) throw SecurityException("Protocol mismatch")
    val remote = claims(remoteHello.getString("grant"), PackageAccess.trustedNow(c))
    if (decode(remoteHello.getString("nonce")).size != 32) throw SecurityException("Invalid nonce")
    // Host's hello goes first so both sides sign the same transcript.
    val transcript = "FT_SECURE_3|" + if (host) "$hello|$raw" else "$raw|$hello"
    // Each side signs with its keystore key and checks the peer's signature against the spki from
    // the peer's verified grant.
    output.writeUTF(sign(transcript)); output.flush()
    if (!verify(remote.getString("spki"), transcript, input.readUTF())) throw SecurityException("Identity proof failed")
    val peerSpec = KeyFactory.getInstance("EC").generatePublic(
      X509EncodedKeySpec(decode(remoteHello.getString("key")))
    ) as ECPublicKey
    // Rejects a peer key whose curve field is not 256 bits before key agreement.
    if (peerSpec.params.curve.field.fieldSize != 256) throw SecurityException("Invalid curve")
    val secret = KeyAgreement.getInstance("ECDH").run {
      init(ephemeral.private); doPhase(peerSpec, true); generateSecret()
    }
    val channel = SecureFrames(input, output, secret, transcript.toByteArray(), host)
    if (host) {
      // The guest writes the PIN as the first frame; the host compares it with
      // MessageDigest.isEqual, which does not stop at the first differing byte.
      if (!MessageDigest.isEqual(channel.read(), pin.toByteArray())) throw SecurityException("Wrong PIN")
    } else channel.write(pin.toByteArray())
    return Connection(input, output, channel, remote)
  }

  data class Connection(
    val input: DataInputStream,
    val output: DataOutputStream,
    val frames: SecureFrames,
    val remote: JSONObject
  )
}
