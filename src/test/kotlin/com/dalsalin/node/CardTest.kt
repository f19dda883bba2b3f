package com.dalsalin.node

import com.dalsalin.node.Frames.b64
import com.dalsalin.node.Frames.frame
import com.dalsalin.node.Frames.sha256
import com.dalsalin.node.standin.NativeCrypto.unhex
import com.dalsalin.node.Frames.uuid
import com.dalsalin.node.Frames.verifies
import com.dalsalin.node.standin.NativeCrypto
import com.dalsalin.node.standin.Phone
import com.dalsalin.node.standin.ShadowCardWallet
import expo.modules.kotlin.ExpoHost
import java.nio.ByteBuffer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CardTest {
  private lateinit var phone: Phone
  private lateinit var wallet: String

  /**
   * These must parse as UUIDs, because uuid() packs each one into 16 big-endian bytes for the
   * hashes.
   */
  private val account = "4d2c1b0a-9f8e-4d7c-8b6a-594837261504"
  private val request = "7e6d5c4b-3a29-4817-a6f5-e4d3c2b1a098"
  private val card = "c1d2e3f4-a5b6-4c7d-8e9f-0a1b2c3d4e5f"

  @Before
  fun start() {
    phone = Phone.start()
    // The identity must exist, because every challenge test verifies signatures against
    // readPublicKey. Its result is ignored here.
    phone.identity("createIdentity")
    wallet = phone.identity("createCardWallet").value as String
  }

  /**
   * Signs `frame` with `args` and requires success. Then it sends the identical frame with
   * `otherArgs` and requires ERR_NODE_IDENTITY.
   */
  private fun assertSignedOnlyAsFramed(frame: ByteArray, function: String, args: List<Any>, otherArgs: List<Any>) {
    val key = phone.identity("readPublicKey").value as String
    val signed = phone.identity(function, b64(frame), *args.toTypedArray())
    // The rejection message is the failure text and null is the expected code, so an unexpected
    // rejection shows its reason.
    assertEquals(signed.message, null, signed.code)
    assertTrue(verifies(key, frame, signed.value as String))
    assertEquals("ERR_NODE_IDENTITY", phone.identity(function, b64(frame), *otherArgs.toTypedArray()).code)
  }

  @Test
  fun walletIsCreatedOnceAndItsKeySurvivesANewModuleInstance() {
    assertTrue(wallet, Regex("[0-9a-f]{64}").matches(wallet))
    assertEquals(wallet, phone.identity("readCardWalletPublicKey").value)
    // A second createCardWallet is refused with ERR_NODE_BINDING_ID rather than replacing the key.
    assertEquals("ERR_NODE_BINDING_ID", phone.identity("createCardWallet").code)

    // A new ExpoHost with a new module instance on the same app context still reads the same
    // wallet key.
    val restarted = ExpoHost(phone.host.appContext).apply { register(NodeDeviceIdentityModule()) }
    assertEquals(wallet, phone.await(restarted.call("NodeDeviceIdentity", "readCardWalletPublicKey", listOf())).value)
  }

  @Test
  fun walletKeyBeforeAWalletExistsRejectsWithALocalKeyCode() {
    // This phone has no identity and no wallet. Only the prefix of the rejection code is checked.
    val fresh = Phone.start()
    val code = fresh.identity("readCardWalletPublicKey").code!!
    assertTrue(code, code.startsWith("LK1_") || code.startsWith("LK2_"))
  }

  @Test
  fun cardEnvelopeOpensOnlyForThisWallet() {
    assertEquals("{\"card\":1}", phone.identity("openCardEnvelope", ShadowCardWallet.seal(wallet, "{\"card\":1}")).value)
    // This envelope is sealed to another X25519 key, derived from a fixed private scalar, so this
    // wallet must not open it.
    val foreign = ShadowCardWallet.seal(NativeCrypto.hex(NativeCrypto.x25519Public(ByteArray(32) { 7 })), "{\"card\":1}")
    assertEquals("ERR_NODE_CARD", phone.identity("openCardEnvelope", foreign).code)
    // Replacing the nonce in an envelope sealed to this wallet must also make opening fail.
    val altered = JSONObject(ShadowCardWallet.seal(wallet, "{\"card\":1}")).put("nonce", "00".repeat(12)).toString()
    assertEquals("ERR_NODE_CARD", phone.identity("openCardEnvelope", altered).code)
  }

  @Test
  fun redemptionAnswersA110CharacterDocumentOnly() {
    val first = phone.identity("signCardRedemption", "d".repeat(110), "idempotency-1").value as String
    assertTrue(first, Regex("[0-9a-f]{64}").matches(first))
    // Another idempotency value over the same document gives a different 64-hex result, and a
    // 109-character document is refused.
    assertNotEquals(first, phone.identity("signCardRedemption", "d".repeat(110), "idempotency-2").value)
    assertEquals("ERR_NODE_CARD", phone.identity("signCardRedemption", "d".repeat(109), "idempotency-1").code)
  }

  @Test
  fun registerChallengeIsSignedForThisWalletsKey() {
    // Action 0x10 takes no head. Its hash covers the register domain string and the wallet's raw
    // key bytes.
    val challenge = frame(0x10, sha256("dalsalin-card-wallet-register-v1\u0000".toByteArray(), unhex(wallet)))
    val key = phone.identity("readPublicKey").value as String
    assertTrue(verifies(key, challenge, phone.identity("signCardWalletRegisterChallenge", b64(challenge)).value as String))
    // A hash over a different 32-byte key is refused, because the module uses its own wallet key.
    val other = frame(0x10, sha256("dalsalin-card-wallet-register-v1\u0000".toByteArray(), ByteArray(32)))
    assertEquals("ERR_NODE_IDENTITY", phone.identity("signCardWalletRegisterChallenge", b64(other)).code)
  }

  @Test
  fun revealChallengeIsSignedForItsRecord() {
    val challenge = frame(0x11, sha256("dalsalin-card-wallet-reveal-v1\u0000".toByteArray(), uuid(card), unhex(wallet)))
    // Passing the request id where the card id belongs changes the recomputed hash and must be
    // refused.
    assertSignedOnlyAsFramed(challenge, "signCardWalletRevealChallenge", listOf(card), listOf(request))
  }

  @Test
  fun pointPurchaseChallengeIsSignedForItsTerms() {
    // The 12-byte body is the count as a 4-byte int followed by the amount as an 8-byte long. The
    // string "1500" reaches the hash as the long 1500.
    val body = ByteBuffer.allocate(12).putInt(3).putLong(1500).array()
    // The head places 28 zero bytes before the request id, so the id occupies head bytes 28 to 43.
    val challenge = frame(0x12, sha256("dalsalin-card-point-purchase-v1\u0000".toByteArray(), uuid(request), uuid(account), unhex(wallet), body),
      head = ByteArray(28) + uuid(request))
    assertSignedOnlyAsFramed(challenge, "signCardPointPurchaseChallenge", listOf(account, request, 3, "1500"), listOf(account, request, 4, "1500"))
  }

  @Test
  fun pointExchangeChallengeIsSignedForItsTerms() {
    // The amount "9" is hashed as an 8-byte long, while "12.5" is hashed as its raw text with no
    // terminator.
    val challenge = frame(8, sha256("dalsalin-point-exchange-v1\u0000".toByteArray(), uuid(request), uuid(account),
      ByteBuffer.allocate(8).putLong(9).array(), "12.5".toByteArray()), head = ByteArray(28) + uuid(request))
    assertSignedOnlyAsFramed(challenge, "signPointExchangeChallenge", listOf(account, request, "9", "12.5"), listOf(account, request, "10", "12.5"))
  }

  @Test
  fun pointCollectionChallengeIsSignedForItsTerms() {
    val prefix = "5a".repeat(32)
    // The 64-hex prefix is hashed as its 32 raw bytes and the count as a 4-byte int.
    val challenge = frame(20, sha256("dalsalin-point-collection-v1\u0000".toByteArray(), uuid(request), uuid(account), unhex(prefix),
      ByteBuffer.allocate(4).putInt(2).array(), "7.25".toByteArray()), head = ByteArray(28) + uuid(request))
    assertSignedOnlyAsFramed(challenge, "signPointCollectionChallenge", listOf(account, request, prefix, 2, "7.25"),
      listOf(account, request, prefix, 3, "7.25"))
  }

  @Test
  fun pointTransferChallengeIsSignedForItsTerms() {
    val session = "0f1e2d3c-4b5a-4697-8877-665544332211"
    val recipient = "11223344-5566-4778-8899-aabbccddeeff"
    val target = "99887766-5544-4332-a110-ffeeddccbbaa"
    val terms = JSONObject().put("sessionId", session).put("requestId", request).put("userId", 41).put("deviceId", card)
      .put("keyVersion", "3").put("kind", "POINT_TRANSFER").put("recipientId", recipient).put("targetUserId", 42)
      .put("targetDeviceId", target).put("targetAccount", "friend@example.com").put("amountPoints", "2.5").put("walletRevision", "8")
    // Text fields in the transfer hash end with a NUL byte, so "2.5" contributes 4 bytes.
    fun text(value: String) = value.toByteArray() + byteArrayOf(0)
    // The hash takes the JSON terms in this fixed order. userId and targetUserId are 4-byte ints,
    // and keyVersion "3" and walletRevision "8" are 8-byte longs.
    val hash = sha256("dalsalin-point-operation-v1\u0000".toByteArray(), uuid(request), uuid(session), ByteBuffer.allocate(4).putInt(41).array(),
      uuid(card), ByteBuffer.allocate(8).putLong(3).array(), text("POINT_TRANSFER"), uuid(recipient), ByteBuffer.allocate(4).putInt(42).array(),
      uuid(target), text("friend@example.com"), text("2.5"), ByteBuffer.allocate(8).putLong(8).array())
    // The head is 44 bytes: userId (4), card id (16), key version (8) and request id (16).
    val head = ByteBuffer.allocate(44).putInt(41).put(uuid(card)).putLong(3).put(uuid(request)).array()
    val challenge = frame(9, hash, head = head, window = 1_000L to 2_000L)
    // The first argument list is built before `terms` is changed to 2.6, so the signed call still
    // sees 2.5.
    assertSignedOnlyAsFramed(challenge, "signPointTransferChallenge", listOf(terms.toString()),
      listOf(terms.put("amountPoints", "2.6").toString()))
  }

  @Test
  fun cardRedeemChallengeIsSignedForItsTerms() {
    val challenge = frame(0x13, sha256("dalsalin-card-redeem-v1\u0000".toByteArray(), uuid(request), uuid(account), uuid(card)),
      head = ByteArray(28) + uuid(request))
    // The second call swaps the account and card ids, which shows the argument order is part of
    // the hash.
    assertSignedOnlyAsFramed(challenge, "signCardRedeemChallenge", listOf(request, account, card), listOf(request, card, account))
  }
}
