/*
 * Drives key rebuild and device recovery through the phone's identity calls, with RecoveryServer
 * supplying the scope, the ids and the server-side JSON. A key rebuild runs prepareKeyRebuild,
 * readKeyRebuild, prepareKeyRebuildProof, signKeyRebuild and acceptKeyRebuild in order. The
 * private helpers build the actor, sign request, EXECUTE frame and receipt those calls expect, all
 * at revision 1. The tests verify what the phone signs against readPublicKey and check which
 * inputs it refuses with an LK code.
 */
package com.dalsalin.node

import com.dalsalin.node.Frames.b64
import com.dalsalin.node.Frames.frame
import com.dalsalin.node.Frames.uuid
import com.dalsalin.node.Frames.verifies
import com.dalsalin.node.standin.NativeCrypto
import com.dalsalin.node.standin.Phone
import com.dalsalin.node.standin.ShadowRecoveryVault
import java.io.File
import java.nio.ByteBuffer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Key rebuild and device recovery, with the test playing the server. */
@RunWith(RobolectricTestRunner::class)
class RecoveryTest {
  private lateinit var phone: Phone
  private lateinit var wallet: String
  private lateinit var server: RecoveryServer
  /**
   * These getters read the server each time, since it only exists once start has run.
   */
  private val apiBase get() = server.apiBase
  private val device get() = server.device
  private val scope get() = server.scope
  private fun newId() = server.newId()

  @Before
  fun start() {
    // A new server and phone for each test, so each test begins from its own phone.
    server = RecoveryServer.start()
    phone = server.phone
    wallet = server.wallet
  }

  private fun value(call: expo.modules.kotlin.ExpoHost.Call) = server.value(call)

  /**
   * The !! fails the test when the call succeeded, since its code is then null. Otherwise the code
   * must start with LK, and the code itself is shown when it does not.
   */
  private fun assertLocalKeyCode(call: expo.modules.kotlin.ExpoHost.Call) = assertTrue(call.code, call.code!!.startsWith("LK"))

  private fun head(request: String, challenge: String, nonce: ByteArray) = server.head(request, challenge, nonce)

  @Test
  fun keyRebuildWithANewWalletIsSignedAcceptedAndActivated() {
    val request = newId()
    val deviceJson = JSONObject().put("deviceId", device).put("recoveryEligible", true).put("walletEligible", true)
      .put("keyVersion", "3").put("credentialId", JSONObject.NULL).put("walletPublicKey", wallet).toString()
    // WALLET_AND_RECOVERY with walletEligible true makes the intent move from the current wallet
    // to a new one.
    val intent = JSONObject(value(phone.identity("prepareKeyRebuild", scope, request, "WALLET_AND_RECOVERY", deviceJson)))
    assertEquals(wallet, intent.getString("previous_wallet"))
    assertNotEquals(wallet, intent.getString("next_wallet"))
    assertEquals(intent.toString(), value(phone.identity("readKeyRebuild", scope, request)))

    val proof = newId()
    val actor = actor(proof)
    // Attaching the proof actor returns the intent unchanged.
    assertEquals(intent.toString(), value(phone.identity("prepareKeyRebuildProof", actor.toString(), scope, request)))

    val challenge = newId()
    val nonce = NativeCrypto.random(32)
    val signRequest = signRequest(actor, request, intent, challenge, nonce)
    // This frame is built over 32 zero bytes instead of the intent's action hash, so
    // signKeyRebuild must refuse it.
    val wrong = frame(27, ByteArray(32), head(proof, challenge, nonce))
    assertLocalKeyCode(phone.identity("signKeyRebuild", scope, request, proof, signRequest.put("signingPayload", b64(wrong)).toString()))
    val signed = executeFrame(intent, proof, challenge, nonce)
    // The same signRequest object is reused, and this put replaces the rejected payload.
    val signature = value(phone.identity("signKeyRebuild", scope, request, proof, signRequest.put("signingPayload", b64(signed)).toString()))
    assertTrue(verifies(value(phone.identity("readPublicKey")), signed, signature))

    assertEquals("{\"accepted\":true}", value(phone.identity("acceptKeyRebuild", scope, request, receipt(request, intent, proof).toString())))
    // After acceptance, the active credential is recorded in a no-backup file named by the scope's
    // digest, and the card wallet switches to next_wallet.
    val selector = File(phone.application.noBackupFilesDir, "node-key-selector-${RecoveryScope(apiBase, 41, device).digest}.json")
    assertEquals(intent.getJSONObject("next_credential").getString("credential_id"), JSONObject(selector.readText()).getString("credential"))
    assertEquals(intent.getString("next_wallet"), phone.identity("readCardWalletPublicKey").value)
  }

  /** A RECOVERY key rebuild without a wallet that names `previous`, through acceptKeyRebuild; returns its intent and the accept call. */
  private fun rebuild(previous: String): Pair<JSONObject, expo.modules.kotlin.ExpoHost.Call> {
    val request = newId()
    val deviceJson = JSONObject().put("deviceId", device).put("recoveryEligible", true).put("walletEligible", false)
      .put("keyVersion", "3").put("credentialId", previous).put("walletPublicKey", JSONObject.NULL)
    val intent = JSONObject(value(phone.identity("prepareKeyRebuild", scope, request, "RECOVERY", deviceJson.toString())))
    val proof = newId()
    val challenge = newId()
    val nonce = NativeCrypto.random(32)
    val actor = actor(proof)
    value(phone.identity("prepareKeyRebuildProof", actor.toString(), scope, request))
    val signRequest = signRequest(actor, request, intent, challenge, nonce).put("signingPayload", b64(executeFrame(intent, proof, challenge, nonce)))
    value(phone.identity("signKeyRebuild", scope, request, proof, signRequest.toString()))
    // The accept call is returned unchecked so the caller can expect either acceptance or refusal.
    return intent to phone.identity("acceptKeyRebuild", scope, request, receipt(request, intent, proof).toString())
  }

  /** The server's EXECUTE proof actor at revision 1. */
  private fun actor(proof: String) =
    JSONObject().put("proofId", proof).put("phase", "EXECUTE").put("revision", "1").put("sessionId", newId()).put("keyVersion", "3")

  /** The sign request for the actor's proof, without its signing payload. */
  private fun signRequest(actor: JSONObject, request: String, intent: JSONObject, challenge: String, nonce: ByteArray) =
    JSONObject(actor.toString()).put("requestId", request).put("deviceId", device).put("intent", intent)
      .put("purpose", "POST /api/node/mobile/v1/auth/key-rebuild/execute/commit").put("nonce", b64(nonce)).put("challengeId", challenge)

  /** The frame committing to the intent's EXECUTE action at revision 1. */
  private fun executeFrame(intent: JSONObject, proof: String, challenge: String, nonce: ByteArray) =
    frame(27, KeyRebuildProof.actionHash(KeyRebuildProof.intentHash(41, device, intent), "EXECUTE", "1"), head(proof, challenge, nonce))

  /** The server's COMMITTED receipt closing the request with the proof. */
  private fun receipt(request: String, intent: JSONObject, proof: String) = JSONObject().put("state", "COMMITTED").put("requestId", request)
    .put("deviceId", device).put("keyVersion", "3").put("intent", intent).put("closureProofId", proof).put("revision", "1")
    .put("closedAt", "2026-12-16T10:00:00Z")

  @Test
  fun nextRebuildMustNameTheActiveCredentialAsPrevious() {
    fun accepted(rebuilt: Pair<JSONObject, expo.modules.kotlin.ExpoHost.Call>): String {
      assertEquals("{\"accepted\":true}", value(rebuilt.second))
      return rebuilt.first.getJSONObject("next_credential").getString("credential_id")
    }
    // The first rebuild names a random previous id, and here it is accepted.
    val first = accepted(rebuild(newId()))
    // Naming the credential that the first rebuild activated is accepted, and this makes a newer
    // credential active.
    accepted(rebuild(first))
    // Naming the first credential again is refused at accept, because it is no longer the active
    // one. Prepare and sign still succeed, since rebuild asserts both.
    assertLocalKeyCode(rebuild(first).second)
  }

  @Test
  fun keyRebuildForRecoveryKeepsTheWalletAndNeedsAPreviousCredential() {
    val deviceJson = JSONObject().put("deviceId", device).put("recoveryEligible", true).put("walletEligible", false)
      .put("keyVersion", "3").put("credentialId", newId()).put("walletPublicKey", wallet)
    // RECOVERY keeps the wallet: with walletEligible false, the current walletPublicKey carries
    // over as next_wallet.
    val intent = JSONObject(value(phone.identity("prepareKeyRebuild", scope, newId(), "RECOVERY", deviceJson.toString())))
    assertEquals(wallet, intent.getString("next_wallet"))
    // Without a previous credentialId, prepare is refused.
    assertLocalKeyCode(phone.identity("prepareKeyRebuild", scope, newId(), "RECOVERY", deviceJson.put("credentialId", JSONObject.NULL).toString()))
  }

  @Test
  fun deviceRecoveryRegistersAndSignsItsReconciliation() {
    val (request, intent) = server.register()
    val challenge = newId()
    // Signs the reconciliation for the registered request with a fresh challenge at key version 3.
    val signature = value(phone.identity("signDeviceRecoveryReconciliation", scope, request.getString("requestId"), challenge, "3"))
    // The signed message is the purpose, a NUL byte, then 108 bytes: 4 + 16 + 8 + 16 + 16 + 16 +
    // 32 for account, device, key version, request, session, challenge and the intent's management
    // hash.
    val message = "POST /api/node/mobile/v1/auth/device-recovery/reconcile\u0000".toByteArray() + ByteBuffer.allocate(108).putInt(41)
      .put(uuid(device)).putLong(3).put(uuid(request.getString("requestId"))).put(uuid(request.getString("sessionId"))).put(uuid(challenge))
      .put(ShadowRecoveryVault.managementHash(intent.toString(), 41, device)).array()
    assertTrue(verifies(value(phone.identity("readPublicKey")), message, signature))
  }

  @Test
  fun rotationChainsToTheAcceptedCredentialAndRegisterTakesNoPrevious() {
    val credential = server.register().second.getJSONObject("credential").getString("credential_id")
    // A ROTATE that names the registered credential as previous and is not primary, so no wallet
    // key goes with it.
    val rotated = JSONObject(value(phone.identity("prepareDeviceRecovery", server.management("ROTATE", credential, primary = false).toString(), scope)))
    assertEquals(credential, rotated.getString("previous_id"))
    assertNotEquals(credential, rotated.getJSONObject("credential").getString("credential_id"))
    // Without a primary wallet, the rotated intent has no wallet backup.
    assertTrue(rotated.isNull("wallet_backup_json"))
    // A REGISTER that names a previous credential is refused.
    assertLocalKeyCode(phone.identity("prepareDeviceRecovery", server.management("REGISTER", credential, primary = true).toString(), scope))
  }
}
