/*
 * Signs a card wallet registration challenge by decoding the Base64 frame and passing it to
 * DeviceIdentity with the application context.
 */
package com.dalsalin.node

import android.util.Base64

internal class SignCardWalletRegisterChallenge(
  private val frameBase64: String,
  private val module: NodeDeviceIdentityModule,
) : () -> ByteArray {
  override fun invoke(): ByteArray {
    require(frameBase64.length <= 512)
    // The context is resolved after the length check, so an oversize frame fails before a null
    // context does.
    val applicationContext = requireNotNull(module.appContext.reactContext).applicationContext
    return DeviceIdentity.signCardWalletRegisterChallenge(
      Base64.decode(frameBase64, Base64.NO_WRAP),
      applicationContext,
    )
  }
}
