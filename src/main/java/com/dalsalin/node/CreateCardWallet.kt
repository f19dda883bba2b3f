/*
 * Creates a card wallet through CardWallet using the application context, and throws if the React
 * context is null.
 */
package com.dalsalin.node

internal class CreateCardWallet(private val module: NodeDeviceIdentityModule) : () -> String {
  override fun invoke(): String = CardWallet.create(
    requireNotNull(module.appContext.reactContext).applicationContext,
  )
}
