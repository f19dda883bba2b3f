/*
 * Has the rebuild vault for the scope and request accept the receipt, then returns a fixed
 * accepted-true JSON.
 */
package com.dalsalin.node

internal class ReceiptAccepter(
  private val module: NodeDeviceIdentityModule,
  private val scope: String,
  private val request: String,
  private val receipt: String
) : () -> String {
  override fun invoke(): String {
    module.rebuildVault(scope, request).accept(receipt)
    return "{\"accepted\":true}"
  }
}
