/*
 * Passes the context JSON to the recovery draft for the API base and request, and returns what
 * prepareContext yields.
 */
package com.dalsalin.node

internal class DraftContextPreparer(
  private val module: NodeDeviceIdentityModule,
  private val apiBase: String,
  private val requestId: String,
  private val contextJson: String
) : () -> String {
  override fun invoke(): String =
    module.recoveryDraft(apiBase, requestId).prepareContext(contextJson)
}
