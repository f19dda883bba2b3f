/*
 * Tests the two secure recovery windows and the takeover they lead to. open calls a
 * NodeDeviceIdentity function and idles the phone until a window shows or the call settles,
 * checking FLAG_SECURE on any window shown; the tests then press the window's child views by
 * index. showCode registers a credential whose display grant covers the current shadow time and
 * opens its code window. The last test carries the shown code to a second phone and takes it
 * through input, prepare, sign and accept of the takeover, verifying the signatures the phone
 * returns.
 */
package com.dalsalin.node

import android.content.ClipDescription
import android.content.ClipboardManager
import android.util.Base64
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import com.dalsalin.node.Frames.b64
import com.dalsalin.node.standin.NativeCrypto.hex
import com.dalsalin.node.Frames.sha256
import com.dalsalin.node.Frames.uuid
import com.dalsalin.node.Frames.verifies
import com.dalsalin.node.RecoveryServer.Companion.iso
import com.dalsalin.node.standin.NativeCrypto
import com.dalsalin.node.standin.Phone
import com.dalsalin.node.standin.ShadowRecoveryTakeoverDraft
import expo.modules.kotlin.ExpoHost
import expo.modules.kotlin.modules.LifecycleEvent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystem

/** The recovery code window, the code input window and the takeover they lead to. */
@RunWith(RobolectricTestRunner::class)
class RecoveryWindowTest {
  private lateinit var phone: Phone
  private lateinit var wallet: String
  private lateinit var server: RecoveryServer
  /**
   * JUnit makes a new instance for each test, so removing a term in one test leaves the other
   * tests' terms whole.
   */
  private val displayTerms = JSONObject().put("title", "Recovery code").put("warning", "Keep it to yourself").put("copy", "Copy").put("close", "Close")
  private val inputTerms = JSONObject().put("title", "Enter code").put("warning", "From your old phone").put("confirm", "Confirm")
    .put("cancel", "Cancel").put("invalid", "That code is not valid").put("paste", "Paste")
  private val email = "owner@example.com"

  @Before
  fun start() {
    server = RecoveryServer.start()
    phone = server.phone
    wallet = server.wallet
  }

  private fun open(function: String, vararg args: Any): Pair<ExpoHost.Call, ViewGroup?> {
    val call = phone.host.call("NodeDeviceIdentity", function, args.toList())
    // A wall-clock deadline of 10 s, so a call that neither opens a window nor settles fails with
    // "no window" instead of hanging.
    val end = System.currentTimeMillis() + 10_000
    while (phone.window() == null && !call.settled) {
      check(System.currentTimeMillis() < end) { "no window" }
      phone.idle()
    }
    // root is null when the call settled without showing a window, as on the refused paths.
    val root = phone.window()
    // Any window shown must be flagged secure, which is checked on the latest dialog.
    if (root != null) assertTrue(ShadowDialog.getLatestDialog().window!!.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
    return call to root
  }

  /** Registers a credential whose display grant holds now, and shows its code window. */
  private fun showCode(): Triple<ExpoHost.Call, ViewGroup?, JSONObject> {
    // Uses shadow time, so committedAt = now - 5 000 and expiresAt = now + 90 000 bracket the
    // moment the window is opened.
    val now = ShadowSystem.currentTimeMillis()
    val (intent, requestId, display) = server.registerToShow(now - 5_000, now + 90_000)
    val (call, root) = open("showDeviceRecoveryWindow", server.scope, requestId, display, displayTerms.toString())
    return Triple(call, root, intent)
  }

  @Test
  fun codeWindowShowsCopiesAndClosesOnCloseCallOrBackground() {
    val (call, root, _) = showCode()
    // Child 2 holds the 120-character code, child 0 the title, child 3 the copy button and child 4
    // close.
    val code = (root!!.getChildAt(2) as TextView).text.toString()
    assertEquals(120, code.length)
    assertEquals("Recovery code", (root.getChildAt(0) as TextView).text.toString())
    val clipboard = phone.application.getSystemService(ClipboardManager::class.java)!!
    root.getChildAt(3).performClick()
    assertEquals(code, clipboard.primaryClip!!.getItemAt(0).text.toString())
    // The copied clip is marked sensitive through the ClipDescription extras.
    assertTrue(clipboard.primaryClipDescription!!.extras!!.getBoolean(ClipDescription.EXTRA_IS_SENSITIVE))
    root.getChildAt(4).performClick()
    assertEquals("{\"closed\":true}", phone.await(call).value)
    // Closing clears the copied code from the clipboard and removes the window.
    assertFalse(clipboard.hasPrimaryClip())
    assertNull(phone.window())

    val (closedByApp, _, _) = showCode()
    // closeDeviceRecoveryWindow from the app returns no error and settles the open show call as
    // closed.
    assertEquals(null, phone.identity("closeDeviceRecoveryWindow").code)
    assertEquals("{\"closed\":true}", phone.await(closedByApp).value)
    val (again, _, _) = showCode()
    phone.post(LifecycleEvent.ACTIVITY_ENTERS_BACKGROUND)
    assertEquals("{\"closed\":true}", phone.await(again).value)
    // The app is still in the background here, so a new code window is refused.
    val (notResumed, _, _) = showCode()
    assertEquals("ERR_NODE_RECOVERY", phone.await(notResumed).code)

    // Back in the foreground, a terms object without close is refused as well.
    phone.post(LifecycleEvent.ACTIVITY_ENTERS_FOREGROUND)
    displayTerms.remove("close")
    val (missingTerm, _, _) = showCode()
    assertEquals("ERR_NODE_RECOVERY", phone.await(missingTerm).code)
  }

  @Test
  fun inputWindowKeepsAMistypedCodeOutAndCancels() {
    val (call, root) = open("inputDeviceRecoveryCode", server.apiBase, server.newId(), email, inputTerms.toString())
    (root!!.getChildAt(2) as EditText).setText("0".repeat(120))
    // A 120-character code of zeros does not pass as valid; child 5 is confirm.
    root.getChildAt(5).performClick()
    phone.idle()
    // The invalid message appears in child 3 while the window stays open and the call stays
    // unsettled; child 6 cancels.
    assertEquals("That code is not valid", (root.getChildAt(3) as TextView).text.toString())
    assertNotNull(phone.window())
    assertFalse(call.settled)
    root.getChildAt(6).performClick()
    assertEquals("{\"cancelled\":true}", phone.await(call).value)
  }

  @Test
  fun codeShownOnTheOldPhoneAndTypedOnTheNewOneLeadsToAnAcceptedTakeover() {
    val (shown, root, intent) = showCode()
    val code = (root!!.getChildAt(2) as TextView).text.toString()
    root.getChildAt(4).performClick()
    phone.await(shown)
    val backup = intent.getString("wallet_backup_json")
    val credential = intent.getJSONObject("credential")

    // A second phone with its own android id plays the new device, while the server, scope and old
    // intent stay in use.
    phone = Phone.start(androidId = "0a1b2c3d4e5f6071")
    val key = server.value(phone.identity("createIdentity"))
    val request = server.newId()
    val apiBase = server.apiBase
    // Nothing is prepared for this request before the code is entered.
    assertEquals("{\"prepared\":false}", phone.identity("readDeviceRecoveryTakeover", apiBase, request).value)
    val (input, inputRoot) = open("inputDeviceRecoveryCode", apiBase, request, email, inputTerms.toString())
    (inputRoot!!.getChildAt(2) as EditText).setText(code)
    inputRoot.getChildAt(5).performClick()
    // Confirming the typed code settles the input call with the takeover draft.
    val draft = JSONObject(server.value(phone.await(input)))
    assertEquals(credential.getString("credential_id"), draft.getString("credentialId"))
    val keyBytes = Base64.decode(key, 0)
    fun terms(label: String) = label.toByteArray() + uuid(request) + uuid(credential.getString("credential_id")) +
      email.toByteArray() + byteArrayOf(0) + "0a1b2c3d4e5f6071".toByteArray() + sha256(keyBytes)
    // The draft signature covers the prepare label, the request and credential ids as uuid bytes,
    // the email, a zero byte, the android id and the SHA-256 of the new device key.
    assertTrue(verifies(key, terms("dalsalin-mobile-takeover-prepare-v1\u0000"), draft.getString("signatureDer")))
    assertEquals(draft.toString(), phone.identity("readDeviceRecoveryTakeover", apiBase, request).value)

    val now = ShadowSystem.currentTimeMillis()
    // newDeviceKeyId is the hex SHA-256 of the new device key, the same digest the draft terms end
    // with.
    val context = JSONObject().put("accountId", 41).put("requestId", request).put("newDeviceKeyId", hex(sha256(keyBytes)))
      .put("credential", credential).put("deviceId", server.device).put("bindingRequestId", server.newId())
      .put("expiresAt", iso(now + 120_000)).put("walletBackup", JSONObject(backup))
    val next = JSONObject(server.value(phone.identity("prepareDeviceRecoveryTakeover", apiBase, request, context.toString())))
    // After prepare, the new phone reports the old phone's card wallet key.
    assertEquals(wallet, phone.identity("readCardWalletPublicKey").value)

    val nextBackup = next.getString("nextWalletBackupJson")
    // The challenge commits to the next credential and to the SHA-256 of the next wallet backup.
    // Its times are in seconds: issued one second before now and expiring 120 s after.
    val challenge = JSONObject().put("account_id", 41).put("device_id", server.device).put("credential_id", credential.getString("credential_id"))
      .put("request_id", request).put("binding_request_id", context.getString("bindingRequestId")).put("new_device_key_id", hex(sha256(keyBytes)))
      .put("next_credential", next.getJSONObject("nextCredential")).put("next_wallet_backup_digest", hex(sha256(nextBackup.toByteArray())))
      .put("expires_at", (now + 120_000) / 1000).put("challenge_id", server.newId()).put("issued_at", now / 1000 - 1).put("nonce", "n-1")
    val message = ShadowRecoveryTakeoverDraft.message(challenge.toString())
    val signing = JSONObject().put("challenge", challenge).put("newDeviceSigningPayload", b64(message))
    // Appending one byte makes the payload differ from the message built from the challenge, so
    // signing is refused with an LK code.
    assertTrue(phone.identity("signDeviceRecoveryTakeover", apiBase, request,
      JSONObject(signing.toString()).put("newDeviceSigningPayload", b64(message + 1)).toString()).code!!.startsWith("LK"))
    val proof = JSONObject(server.value(phone.identity("signDeviceRecoveryTakeover", apiBase, request, signing.toString())))
    assertTrue(verifies(key, message, proof.getString("signatureDer")))
    // The recovery signature must verify under the old credential's signing key.
    assertTrue(NativeCrypto.verify(NativeCrypto.unhex(credential.getString("signing_public_key")), message,
      NativeCrypto.unhex(proof.getString("recoverySignature"))))
    assertEquals(proof.toString(), phone.identity("readDeviceRecoveryTakeoverProof", apiBase, request).value)

    // The receipt moves the device to key version 4 under the next credential.
    val receipt = JSONObject().put("status", "DEVICE_RECOVERED").put("requestId", request).put("accountId", 41).put("deviceId", server.device)
      .put("keyVersion", 4).put("credentialId", next.getJSONObject("nextCredential").getString("credential_id")).put("committedAt", iso(now))
    assertEquals("{\"accepted\":true}", phone.identity("acceptDeviceRecoveryTakeover", apiBase, request, receipt.toString()).value)
    val result = JSONObject(server.value(phone.identity("readDeviceRecoveryTakeoverResultProof", apiBase, request)))
    // The result proof is signed by the new device key over the same terms, with the result label
    // in place of the prepare label.
    assertTrue(verifies(key, terms("POST /api/node/mobile/v1/auth/device-recovery/takeover/result\u0000"), result.getString("signatureDer")))
    // The result carries no prepared field.
    assertNull(result.opt("prepared"))
  }
}
