/*
 * Has the recovery draft for the API base and request sign the issued challenge JSON, and returns
 * the draft's string result.
 */
package com.dalsalin.node

internal class DraftChallengeSigner(
  private val module: NodeDeviceIdentityModule,
  private val apiBase: String,
  private val requestId: String,
  private val issuedJson: String
) : () -> String {
  override fun invoke(): String =
    module.recoveryDraft(apiBase, requestId).signChallenge(issuedJson)
}
