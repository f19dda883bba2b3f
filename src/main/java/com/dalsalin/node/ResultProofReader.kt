/*
 * Returns the result proof from the recovery draft for the given API base and request.
 */
package com.dalsalin.node

internal class ResultProofReader(
  private val module: NodeDeviceIdentityModule,
  private val apiBase: String,
  private val requestId: String
) : () -> String {
  override fun invoke(): String =
    module.recoveryDraft(apiBase, requestId).resultProof()
}
