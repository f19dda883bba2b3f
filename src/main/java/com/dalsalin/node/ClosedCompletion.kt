/*
 * Settles a promise for a recovery window: closed() resolves with a closed-flag JSON string, and
 * unavailable() rejects with ERR_NODE_RECOVERY.
 */
package com.dalsalin.node

import expo.modules.kotlin.Promise

internal class ClosedCompletion(
  private val promise: Promise
) : RecoveryWindow.Completion {
  override fun closed() {
    promise.resolve("{\"closed\":true}")
  }

  override fun unavailable() {
    promise.reject("ERR_NODE_RECOVERY", "Device recovery unavailable", null)
  }
}
