package com.dalsalin.node

import android.util.Base64
import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.UUID

/** Builds challenge frames as the server does, from the layouts in the proof classes. */
object Frames {
  val DOMAIN = "dalsalin-node-device-proof-v1\u0000".toByteArray(Charsets.US_ASCII)

  fun sha256(vararg parts: ByteArray): ByteArray =
    MessageDigest.getInstance("SHA-256").apply { parts.forEach { update(it) } }.digest()

  fun uuid(value: String): ByteArray =
    UUID.fromString(value).let { ByteBuffer.allocate(16).putLong(it.mostSignificantBits).putLong(it.leastSignificantBits).array() }

  /**
   * A 169-byte frame: the domain, the action byte, then 140 bytes with `head` at offset 1 after the
   * domain, the body hash at 93 and the validity window (not before, not after) at 125.
   */
  fun frame(action: Int, hash: ByteArray, head: ByteArray = ByteArray(0), window: Pair<Long, Long> = 0L to 1_000L): ByteArray {
    val frame = ByteBuffer.allocate(DOMAIN.size + 141)
    frame.put(DOMAIN).put(action.toByte()).put(head)
    frame.position(DOMAIN.size + 93)
    frame.put(hash).putLong(window.first).putLong(window.second)
    return frame.array()
  }

  fun b64(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)

  fun verifies(publicKeyB64: String, message: ByteArray, signatureB64: String): Boolean {
    val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.decode(publicKeyB64, Base64.NO_WRAP)))
    return Signature.getInstance("SHA256withECDSA").run {
      initVerify(key)
      update(message)
      verify(Base64.decode(signatureB64, Base64.NO_WRAP))
    }
  }
}
