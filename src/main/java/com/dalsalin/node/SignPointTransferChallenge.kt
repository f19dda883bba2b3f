package com.dalsalin.node

import android.util.Base64

import org.json.JSONObject

internal class SignPointTransferChallenge(private val frameBase64: String, private val termsJson: String) :
  () -> ByteArray {
  override fun invoke(): ByteArray {
    // Terms get a larger cap than the frame because they carry twelve fields.
    require(frameBase64.length <= 512 && termsJson.length <= 1500)
    val t = JSONObject(termsJson)
    val expected =
      setOf(
        "sessionId", "requestId", "userId", "deviceId", "keyVersion", "kind", "recipientId",
        "targetUserId", "targetDeviceId", "targetAccount", "amountPoints", "walletRevision",
      )
    // The key set must match exactly, with nothing extra and nothing missing. A key holding JSON
    // null still counts as present.
    require(t.keys().asSequence().toSet() == expected)
    return DeviceIdentity.signPointTransferChallenge(
      Base64.decode(frameBase64, Base64.NO_WRAP),
      t.getString("sessionId"), t.getString("requestId"), t.getInt("userId"), t.getString("deviceId"), t.getString("keyVersion"), t.getString("kind"),
      optionalString(t, "recipientId"), t.getInt("targetUserId"), t.getString("targetDeviceId"), t.getString("targetAccount"),
      optionalString(t, "amountPoints"), optionalString(t, "walletRevision"),
    )
  }

  /**
   * isNull is true for a JSON null value, which becomes Kotlin null here.
   */
  private fun optionalString(value: JSONObject, key: String) = if (value.isNull(key)) null else value.getString(key)
}
