/*
 * Signs a login preparation for a request id and binds it to the Android id, which is read from
 * the React context itself.
 */
package com.dalsalin.node

internal class SignMobileLoginPrepare(private val requestId: String, private val module: NodeDeviceIdentityModule) : () -> ByteArray {
  override fun invoke(): ByteArray {
    val context = requireNotNull(module.appContext.reactContext)
    return DeviceIdentity.signMobileLoginPrepare(
      requestId, DeviceBindingId.readAndroidId(context),
    )
  }
}
