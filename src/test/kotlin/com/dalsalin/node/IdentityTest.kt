package com.dalsalin.node

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.provider.Settings
import com.dalsalin.node.Frames.b64
import com.dalsalin.node.Frames.frame
import com.dalsalin.node.standin.NativeCrypto.hex
import com.dalsalin.node.Frames.sha256
import com.dalsalin.node.Frames.uuid
import com.dalsalin.node.Frames.verifies
import com.dalsalin.node.standin.Phone
import java.nio.ByteBuffer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class IdentityTest {
  private lateinit var phone: Phone

  @Before
  fun start() {
    phone = Phone.start()
  }

  /**
   * This goes through the current `phone`, which the environment test replaces partway through.
   */
  private fun identity(function: String, vararg args: Any?) = phone.identity(function, *args)

  private fun createKey() = identity("createIdentity").value as String

  /**
   * Requires the call to succeed, showing its message otherwise, and requires its signature to
   * verify over exactly `message`.
   */
  private fun assertSigned(message: ByteArray, function: String, vararg args: Any?) {
    val key = identity("readPublicKey").value as String
    val call = identity(function, *args)
    assertEquals(call.message, null, call.code)
    assertTrue(verifies(key, message, call.value as String))
  }

  @Test
  fun environmentReportsThisDeviceAndTwoSourcesNamingOneEmulatorBlockIdentityCalls() {
    assertEquals("1:0:0:0", identity("readEnvironment").value)

    // Both the manufacturer and a system package are set before the phone is started again. After
    // that the report differs from the first one.
    ShadowBuild.setManufacturer("Nox")
    shadowOf(phone.application.packageManager).installPackage(PackageInfo().apply {
      packageName = "com.bignox.app"
      applicationInfo = ApplicationInfo().apply { packageName = "com.bignox.app"; flags = ApplicationInfo.FLAG_SYSTEM }
    })
    phone = Phone.start()
    assertEquals("1:2:2:0", identity("readEnvironment").value)
    // Every call is made once while building the list. Even createIdentity, which needs no
    // existing key, is refused.
    for (call in listOf(identity("createIdentity"), identity("readBindingAndroidId"),
        identity("signMobileLoginPrepare", "6f1c8a52-0b8e-4f61-9d3a-2c4e5f607182"), identity("signMobileLoginChallenge", "AAAA"))) {
      assertEquals("MOBILE_EMULATOR_UNSUPPORTED", call.code)
    }
  }

  @Test
  fun identityIsCreatedOnceAndReadBack() {
    assertEquals(false, identity("hasIdentity").value)
    val created = createKey()
    // 91 bytes is the size of a P-256 public key in X.509 SubjectPublicKeyInfo encoding, the form
    // verifies() decodes.
    assertEquals(91, android.util.Base64.decode(created, 0).size)
    assertEquals(created, identity("readPublicKey").value)
    assertEquals(true, identity("hasIdentity").value)
    // A second createIdentity is refused rather than replacing the key.
    assertEquals("ERR_NODE_IDENTITY", identity("createIdentity").code)
  }

  @Test
  fun bindingIdIsTheCanonicalAndroidIdAndTheZeroIdIsRefused() {
    assertEquals(Phone.ANDROID_ID, identity("readBindingAndroidId").value)
    // With the Android ID set to all zeros, the binding id is refused instead of returned.
    Settings.Secure.putString(phone.application.contentResolver, Settings.Secure.ANDROID_ID, "0000000000000000")
    assertEquals("ERR_NODE_BINDING_ID", identity("readBindingAndroidId").code)
  }

  @Test
  fun challengeOfAnActionWithoutTermsIsSignedOthersAreRefused() {
    createKey()
    val plain = frame(1, ByteArray(32) { it.toByte() })
    // Action 1 carries no terms, so plain signChallenge accepts it.
    assertSigned(plain, "signChallenge", b64(plain))
    // signChallenge refuses action 7, and it refuses a frame one byte short of full length.
    assertEquals("ERR_NODE_IDENTITY", identity("signChallenge", b64(frame(7, ByteArray(32)))).code)
    assertEquals("ERR_NODE_IDENTITY", identity("signChallenge", b64(plain.copyOf(plain.size - 1))).code)
  }

  @Test
  fun taskModeChallengeIsSignedOnlyForItsMode() {
    createKey()
    // The mode text is NUL-terminated inside the hashed string, and "7" is hashed as an 8-byte
    // long.
    val body = "dalsalin-node-task-mode-v1\u0000AUTO\u0000".toByteArray()
    val challenge = frame(15, sha256(body, ByteBuffer.allocate(8).putLong(7).array()))
    assertSigned(challenge, "signTaskModeChallenge", b64(challenge), "AUTO", "7")
    assertEquals("ERR_NODE_IDENTITY", identity("signTaskModeChallenge", b64(challenge), "MANUAL", "7").code)
  }

  @Test
  fun claimChallengeIsSignedOnlyForItsClaimTerms() {
    createKey()
    val claim = "0e7d4c3b-2a19-4f08-8e7d-6c5b4a392817"
    // The claim hash holds the claim id's 16 bytes, the amount text, a NUL byte and the long 42.
    // Sending "43" instead changes the last field.
    val terms = sha256("dalsalin-node-claim-slot-points-v1\u0000".toByteArray(), uuid(claim), "1.5".toByteArray(),
      byteArrayOf(0), ByteBuffer.allocate(8).putLong(42).array())
    val challenge = frame(7, terms)
    assertSigned(challenge, "signClaimChallenge", b64(challenge), claim, "1.5", "42")
    assertEquals("ERR_NODE_IDENTITY", identity("signClaimChallenge", b64(challenge), claim, "1.5", "43").code)
  }

  @Test
  fun loginPrepareSignsTheRequestBindingAndLoginChallengesNeedTheirAction() {
    val key = android.util.Base64.decode(createKey(), 0)
    val request = "6f1c8a52-0b8e-4f61-9d3a-2c4e5f607182"
    // This payload is a plain concatenation rather than a frame: the domain, the request id's
    // bytes, the Android ID text and the SHA-256 of the DER public key.
    val payload = "dalsalin-mobile-login-prepare-v1\u0000".toByteArray() + uuid(request) + Phone.ANDROID_ID.toByteArray() + sha256(key)
    assertSigned(payload, "signMobileLoginPrepare", request)
    assertEquals("ERR_NODE_IDENTITY", identity("signMobileLoginPrepare", "not-a-uuid").code)

    val login = frame(12, ByteArray(32))
    assertSigned(login, "signMobileLoginChallenge", b64(login))
    // The login challenge accepts action 12 and refuses action 13.
    assertEquals("ERR_NODE_IDENTITY", identity("signMobileLoginChallenge", b64(frame(13, ByteArray(32)))).code)
  }

  private val request = "3b6f0d2e-8c1a-4e57-b9d4-7a2c5e8f1036"
  private val address = "0x" + "ab".repeat(20)

  /**
   * The hash holds byte 13, the request id, a 2-byte length and the amount text, the address text,
   * the scaled amount as a long and an optional extension. For example, "12.5" gives length 4, and
   * both tests scale by 10^8, so 12.5 becomes 1_250_000_000.
   */
  private fun financeHash(value: String, scaled: Long, extension: ByteArray = ByteArray(0)): ByteArray {
    val amount = value.toByteArray()
    return sha256("dalsalin-mobile-usdt-intent-v1\u0000".toByteArray(), byteArrayOf(13), uuid(request),
      ByteBuffer.allocate(2).putShort(amount.size.toShort()).array(), amount, address.toByteArray(),
      ByteBuffer.allocate(8).putLong(scaled).array(), extension)
  }

  @Test
  fun financeChallengeIsSignedOnlyForItsTerms() {
    createKey()
    val challenge = frame(13, financeHash("12.5", 1_250_000_000))
    assertSigned(challenge, "signMobileFinanceChallenge", b64(challenge), request, "WITHDRAW", "12.5", address, "1250000000")
    // Changing only the amount text to "12.6" while keeping the scaled value must be refused.
    assertEquals("ERR_NODE_IDENTITY",
      identity("signMobileFinanceChallenge", b64(challenge), request, "WITHDRAW", "12.6", address, "1250000000").code)
  }

  @Test
  fun withdrawalChallengeIsSignedOnlyForItsFeeTerms() {
    createKey()
    val policy = "9a8b7c6d-5e4f-4a3b-8c2d-1e0f9a8b7c6d"
    val terms = JSONObject().put("policyId", policy).put("tier", "STANDARD_7D").put("feeBps", 25)
      .put("delayHours", 168).put("feeAmount", "0.25").put("netAmount", "99.75")
    // Strings in the extension are length-prefixed with a 2-byte short, such as 11 for
    // "STANDARD_7D" and 4 for "0.25". feeBps and delayHours are 4-byte ints.
    val extension = ByteBuffer.allocate(256).put("dalsalin-mobile-withdrawal-terms-v1\u0000".toByteArray()).put(uuid(policy))
      .putShort(11).put("STANDARD_7D".toByteArray()).putInt(25).putInt(168)
      .putShort(4).put("0.25".toByteArray()).putShort(5).put("99.75".toByteArray())
    // copyOf(position) keeps only the bytes written, not the whole 256-byte buffer.
    val challenge = frame(13, financeHash("100", 10_000_000_000, extension.array().copyOf(extension.position())))
    assertSigned(challenge, "signMobileWithdrawalChallenge", b64(challenge), terms.toString(), request, "100", address, "10000000000")
    // Changing only netAmount in the terms JSON is enough to be refused.
    terms.put("netAmount", "99.7")
    assertEquals("ERR_NODE_IDENTITY",
      identity("signMobileWithdrawalChallenge", b64(challenge), terms.toString(), request, "100", address, "10000000000").code)
  }

  @Test
  fun p2pKeyIdIsTheKeyHashAndOnlyReadOnlyCommandsAreSigned() {
    val key = android.util.Base64.decode(createKey(), 0)
    val keyId = identity("readP2pKeyId").value as String
    // The key id is the lowercase hex SHA-256 of the DER public key bytes.
    assertEquals(hex(sha256(key)), keyId)
    fun command(kind: String) = "{\"version\":1,\"actor\":{\"user_id\":12,\"device_id\":\"$request\",\"key_id\":\"$keyId\"}," +
      "\"instance\":\"$request\",\"sequence\":1,\"nonce\":\"$request\",\"issued_ms\":1700000000000,\"epoch\":1,\"action\":{\"kind\":\"$kind\"}}"
    // The signed bytes are the signature domain, the method and path line, and then the hex digest
    // of the control domain plus the command JSON, as ASCII text.
    val payload = "DALSALIN_NODE_P2P_SIGNATURE_V1\u0000POST /api/node/mobile/v1/auth/p2p/control\u0000".toByteArray() +
      hex(sha256("DALSALIN_NODE_P2P_CONTROL_V1\u0000".toByteArray(), command("POLL").toByteArray())).toByteArray()
    assertSigned(payload, "signP2pCommand", command("POLL"))
    // The same command with kind SIGNAL instead of POLL is refused.
    assertEquals("ERR_NODE_IDENTITY", identity("signP2pCommand", command("SIGNAL")).code)
  }
}
