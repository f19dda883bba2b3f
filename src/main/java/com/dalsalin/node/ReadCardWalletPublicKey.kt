/*
 * Reads the card wallet public key through CardWallet using the application context, and throws
 * when the React context is null.
 */
package com.dalsalin.node

internal class ReadCardWalletPublicKey(private val module: NodeDeviceIdentityModule) : () -> String {
  override fun invoke(): String = CardWallet.readPublicKey(
    requireNotNull(module.appContext.reactContext).applicationContext,
  )
}
