/*
 * Returns the read() result of the recovery draft for the API base and request.
 */
package com.dalsalin.node

internal class DraftReader(
  private val module: NodeDeviceIdentityModule,
  private val apiBase: String,
  private val requestId: String
) : () -> String {
  override fun invoke(): String = module.recoveryDraft(apiBase, requestId).read()
}
