/*
 * Signs a mobile finance challenge. It decodes the Base64 frame and forwards it with the session,
 * action, amount, address and scaled amount, all as unparsed strings.
 */
package com.dalsalin.node

import android.util.Base64

internal class SignMobileFinanceChallenge(
  private val frameBase64: String, private val sessionId: String,
  private val action: String, private val amount: String,
  private val address: String, private val scaledAmount: String,
) : () -> ByteArray {
  override fun invoke(): ByteArray {
    // Oversize frames throw IllegalArgumentException before Base64 decoding runs.
    require(frameBase64.length <= 512)
    return DeviceIdentity.signMobileFinanceChallenge(
      Base64.decode(frameBase64, Base64.NO_WRAP),
      sessionId, action, amount, address, scaledAmount,
    )
  }
}
