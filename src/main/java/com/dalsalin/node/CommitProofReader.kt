/*
 * Reads the commit proof from the recovery draft that the module returns for this API base and
 * request.
 */
package com.dalsalin.node

internal class CommitProofReader(
  private val module: NodeDeviceIdentityModule,
  private val apiBase: String,
  private val requestId: String
) : () -> String {
  override fun invoke(): String =
    module.recoveryDraft(apiBase, requestId).readCommitProof()
}
