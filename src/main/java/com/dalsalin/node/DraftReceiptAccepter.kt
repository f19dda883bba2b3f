/*
 * Hands the receipt JSON to the recovery draft for acceptance. If accept returns without throwing,
 * it reports a fixed accepted-true JSON.
 */
package com.dalsalin.node

internal class DraftReceiptAccepter(
  private val module: NodeDeviceIdentityModule,
  private val apiBase: String,
  private val requestId: String,
  private val receiptJson: String
) : () -> String {
  override fun invoke(): String {
    module.recoveryDraft(apiBase, requestId).accept(receiptJson)
    return "{\"accepted\":true}"
  }
}
