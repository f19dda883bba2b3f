/*
 * Signs a mobile withdrawal challenge. It decodes the frame, parses the terms JSON into six policy
 * fields, and forwards those fields with the session, amount, address and scaled amount.
 */
package com.dalsalin.node

import android.util.Base64

import org.json.JSONObject

internal class SignMobileWithdrawalChallenge(
  private val frameBase64: String,
  private val termsJson: String,
  private val sessionId: String,
  private val amount: String,
  private val address: String,
  private val scaledAmount: String,
) : () -> ByteArray {
  override fun invoke(): ByteArray {
    // Both the frame and the terms JSON are limited to 512 characters, and exceeding either limit
    // throws IllegalArgumentException.
    require(frameBase64.length <= 512 && termsJson.length <= 512)
    val terms = JSONObject(termsJson)
    // Only the key count is checked, so a six-key object with a wrong name passes here. The later
    // getString or getInt call then throws JSONException.
    require(terms.length() == 6)
    return DeviceIdentity.signMobileWithdrawalChallenge(
      Base64.decode(frameBase64, Base64.NO_WRAP),
      sessionId,
      amount,
      address,
      scaledAmount,
      terms.getString("policyId"),
      terms.getString("tier"),
      terms.getInt("feeBps"),
      terms.getInt("delayHours"),
      terms.getString("feeAmount"),
      terms.getString("netAmount"),
    )
  }
}
