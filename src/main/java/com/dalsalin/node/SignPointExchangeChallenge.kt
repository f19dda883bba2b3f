/*
 * Signs a point exchange challenge by decoding the capped Base64 frame and forwarding it with the
 * session, request, revision and amount.
 */
package com.dalsalin.node

import android.util.Base64

internal class SignPointExchangeChallenge(
  private val frameBase64: String,
  private val sessionId: String,
  private val requestId: String,
  private val revision: String,
  private val amountPoints: String,
) : () -> ByteArray {
  override fun invoke(): ByteArray {
    require(frameBase64.length <= 512)
    return DeviceIdentity.signPointExchangeChallenge(
      Base64.decode(frameBase64, Base64.NO_WRAP), sessionId, requestId, revision, amountPoints,
    )
  }
}
