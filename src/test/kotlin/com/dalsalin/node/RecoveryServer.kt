/*
 * Acts as the recovery server for tests. It holds one fixed account scope (account 41, one device
 * id) and builds the JSON a server would send. start makes a phone with an identity and a card
 * wallet. register then drives prepareDeviceRecovery, readDeviceRecoveryRequest,
 * signDeviceRecoveryChallenge and acceptDeviceRecoveryResult in that order, checking each reply.
 * registerToShow wraps register so that its receipt times become the display grant passed to
 * showDeviceRecoveryWindow.
 */
package com.dalsalin.node

import com.dalsalin.node.Frames.b64
import com.dalsalin.node.Frames.frame
import com.dalsalin.node.Frames.uuid
import com.dalsalin.node.Frames.verifies
import com.dalsalin.node.standin.NativeCrypto
import com.dalsalin.node.standin.Phone
import com.dalsalin.node.standin.ShadowRecoveryVault
import expo.modules.kotlin.ExpoHost
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue

/** Plays the recovery server: the account scope, management requests and the REGISTER exchange. */
class RecoveryServer(val phone: Phone, val wallet: String) {
  val apiBase = "https://node.example.test/api"
  val device = "2b3c4d5e-6f70-4182-93a4-b5c6d7e8f901"
  /**
   * Serialized once, and every identity call in these tests passes this same string, so account 41
   * and this device id must match the values hashed into the frames below.
   */
  val scope = JSONObject().put("apiBase", apiBase).put("accountId", 41).put("deviceId", device).toString()

  fun newId() = UUID.randomUUID().toString()

  /**
   * Fails the test unless the call came back with no error code, using the call's message as the
   * failure text, then casts the value to String.
   */
  fun value(call: ExpoHost.Call): String {
    assertEquals(call.message, null, call.code)
    return call.value as String
  }

  /** The head of a proof frame: account, device, key version 3, request, challenge, then a 32-byte value. */
  fun head(request: String, challenge: String, nonce: ByteArray): ByteArray =
    ByteBuffer.allocate(92).putInt(41).put(uuid(device)).putLong(3).put(uuid(request)).put(uuid(challenge)).put(nonce).array()

  /**
   * JSONObject.NULL keeps previousId and walletPublicKey present as JSON null, whereas putting a
   * Kotlin null would drop the key. The wallet key is sent only for a primary request.
   */
  fun management(kind: String, previous: String?, primary: Boolean): JSONObject = JSONObject().put("requestId", newId())
    .put("kind", kind).put("previousId", previous ?: JSONObject.NULL).put("sessionId", newId()).put("keyVersion", "3")
    .put("primary", primary).put("walletPublicKey", if (primary) wallet else JSONObject.NULL)

  /** REGISTER with the wallet through prepare, sign and accept; returns the request, its intent and the stored receipt. */
  fun register(committedAt: String = "2026-12-16T10:00:00Z", expiresAt: String = "2026-12-16T10:01:30Z"): Triple<JSONObject, JSONObject, JSONObject> {
    val request = management("REGISTER", null, primary = true)
    val requestId = request.getString("requestId")
    val intent = JSONObject(value(phone.identity("prepareDeviceRecovery", request.toString(), scope)))
    // The credential must carry exactly these three keys and no others.
    assertEquals(setOf("credential_id", "signing_public_key", "encryption_public_key"), intent.getJSONObject("credential").keys().asSequence().toSet())
    assertEquals(wallet, JSONObject(intent.getString("wallet_backup_json")).getJSONObject("context").getString("wallet_public_key"))
    // The request stored on the phone must hold the same intent, compared as serialized text.
    assertEquals(intent.toString(), JSONObject(value(phone.identity("readDeviceRecoveryRequest", scope, requestId))).getJSONObject("intent").toString())

    val challenge = newId()
    val nonce = NativeCrypto.random(32)
    // The signed bytes commit to the intent through managementHash, which is bound to account 41
    // and this device, together with the 92-byte head for this request and challenge.
    val signed = frame(23, ShadowRecoveryVault.managementHash(intent.toString(), 41, device), head(requestId, challenge, nonce))
    val response = JSONObject().put("requestId", newId()).put("deviceId", device).put("sessionId", request.getString("sessionId"))
      .put("keyVersion", "3").put("purpose", "POST /api/node/mobile/v1/auth/device-recovery/commit").put("intent", intent)
      .put("signingPayload", b64(signed)).put("nonce", b64(nonce)).put("challengeId", challenge).put("expiresAt", expiresAt)
    // At this point response still carries a fresh requestId that differs from the one the phone
    // prepared, so signing must be refused with an LK code.
    assertTrue(phone.identity("signDeviceRecoveryChallenge", scope, requestId, response.toString()).code!!.startsWith("LK"))
    // put mutates response in place, so this second call sends the matching requestId with the
    // same payload.
    val signature = value(phone.identity("signDeviceRecoveryChallenge", scope, requestId, response.put("requestId", requestId).toString()))
    assertTrue(verifies(value(phone.identity("readPublicKey")), signed, signature))

    // The receipt names the credential from the intent, and its committedAt and expiresAt become
    // the display grant in registerToShow.
    val receipt = JSONObject().put("state", "COMMITTED").put("requestId", requestId).put("deviceId", device).put("kind", "REGISTER")
      .put("credentialId", intent.getJSONObject("credential").getString("credential_id"))
      .put("committedAt", committedAt).put("expiresAt", expiresAt)
    assertEquals("{\"accepted\":true}", value(phone.identity("acceptDeviceRecoveryResult", scope, requestId, receipt.toString())))
    return Triple(request, intent, receipt)
  }

  /**
   * REGISTER with a display grant from `from` to `until` (epoch ms); returns the intent and the
   * requestId and display arguments of showDeviceRecoveryWindow.
   */
  fun registerToShow(from: Long, until: Long): Triple<JSONObject, String, String> {
    // The grant bounds in epoch ms are turned into ISO strings and stored as the receipt's
    // committedAt and expiresAt.
    val (request, intent, receipt) = register(iso(from), iso(until))
    // The display arguments pair the request's session with the credential and the accepted
    // receipt.
    val display = JSONObject().put("sessionId", request.getString("sessionId")).put("keyVersion", "3")
      .put("credential", intent.getJSONObject("credential")).put("receipt", receipt)
    return Triple(intent, request.getString("requestId"), display.toString())
  }

  companion object {
    /** A new phone with a device identity and a card wallet, and the server it talks to. */
    fun start(): RecoveryServer {
      val phone = Phone.start()
      phone.identity("createIdentity")
      // The createCardWallet value becomes the wallet that management requests and intents are
      // checked against.
      return RecoveryServer(phone, phone.identity("createCardWallet").value as String)
    }

    /**
     * Formats in UTC with milliseconds and a literal Z, and Locale.ROOT keeps the digits ASCII
     * under any default locale. For example, 1500 ms past a whole minute prints its seconds as
     * 01.500.
     */
    fun iso(millis: Long): String =
      SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(millis))
  }
}
