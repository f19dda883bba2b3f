/*
 * Signs a point transfer challenge. The frame is decoded, and the terms JSON must hold exactly
 * twelve named keys, which are unpacked into typed arguments for DeviceIdentity.
 */
package com.dalsalin.node

import android.util.Base64

import org.json.JSONObject

internal class SignPointTransferChallenge(private val frameBase64: String, private val termsJson: String) :
  () -> ByteArray {
  override fun invoke(): ByteArray {
    // The terms carry twelve fields, so their limit is 1500 characters, while the frame keeps the
    // 512 cap.
    require(frameBase64.length <= 512 && termsJson.length <= 1500)
    val terms = JSONObject(termsJson)
    val expected =
      setOf(
        "sessionId", "requestId", "userId", "deviceId", "keyVersion", "kind", "recipientId",
        "targetUserId", "targetDeviceId", "targetAccount", "amountPoints", "walletRevision",
      )
    // The key set must match exactly, so a missing or extra key throws IllegalArgumentException
    // before any field is read.
    require(terms.keys().asSequence().toSet() == expected)
    return DeviceIdentity.signPointTransferChallenge(
      Base64.decode(frameBase64, Base64.NO_WRAP),
      terms.getString("sessionId"), terms.getString("requestId"), terms.getInt("userId"), terms.getString("deviceId"), terms.getString("keyVersion"), terms.getString("kind"),
      optionalString(terms, "recipientId"), terms.getInt("targetUserId"), terms.getString("targetDeviceId"), terms.getString("targetAccount"),
      optionalString(terms, "amountPoints"), optionalString(terms, "walletRevision"),
    )
  }

  /**
   * The key check guarantees the key is present, so this yields Kotlin null only for an explicit
   * JSON null and the string value otherwise.
   */
  private fun optionalString(value: JSONObject, key: String) = if (value.isNull(key)) null else value.getString(key)
}
