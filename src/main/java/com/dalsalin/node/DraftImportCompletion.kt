/*
 * Settles a promise from a recovery window's input result: it resolves with the public draft or a
 * cancelled-flag JSON, and rejects with ERR_NODE_RECOVERY when recovery is unavailable.
 * Cancellation resolves rather than rejects, so callers must check for the cancelled field.
 */
package com.dalsalin.node

import expo.modules.kotlin.Promise

internal class DraftImportCompletion(
  private val promise: Promise
) : RecoveryWindow.InputCompletion {
  override fun imported(publicDraft: String) {
    promise.resolve(publicDraft)
  }

  override fun cancelled() {
    promise.resolve("{\"cancelled\":true}")
  }

  override fun unavailable() {
    promise.reject("ERR_NODE_RECOVERY", "Device recovery unavailable", null)
  }
}
