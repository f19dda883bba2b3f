/*
 * Signs a card wallet reveal challenge for a session. It decodes the 512-character-capped Base64
 * frame and passes it to DeviceIdentity with the application context.
 */
package com.dalsalin.node

import android.util.Base64

internal class SignCardWalletRevealChallenge(
  private val frameBase64: String,
  private val module: NodeDeviceIdentityModule,
  private val sessionId: String,
) : () -> ByteArray {
  override fun invoke(): ByteArray {
    require(frameBase64.length <= 512)
    val applicationContext = requireNotNull(module.appContext.reactContext).applicationContext
    // The session id comes before the context here, unlike the argument order in the registration
    // signer.
    return DeviceIdentity.signCardWalletRevealChallenge(
      Base64.decode(frameBase64, Base64.NO_WRAP),
      sessionId,
      applicationContext,
    )
  }
}
