/*
 * Signs a card point purchase challenge. The Base64 frame is decoded without line wrapping and
 * passed to DeviceIdentity with the application context, session, request, quantity and revision.
 */
package com.dalsalin.node

import android.util.Base64

internal class SignCardPointPurchaseChallenge(
  private val frameBase64: String,
  private val module: NodeDeviceIdentityModule,
  private val sessionId: String,
  private val requestId: String,
  private val quantity: Int,
  private val revision: String,
) : () -> ByteArray {
  override fun invoke(): ByteArray {
    // Caps the encoded frame at 512 characters before decoding, so longer input throws
    // IllegalArgumentException.
    require(frameBase64.length <= 512)
    return DeviceIdentity.signCardPointPurchaseChallenge(
      Base64.decode(frameBase64, Base64.NO_WRAP),
      requireNotNull(module.appContext.reactContext).applicationContext,
      sessionId,
      requestId,
      quantity,
      revision,
    )
  }
}
