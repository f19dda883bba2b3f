/*
 * Signs a reconciliation for the request, session and key version in the scoped recovery vault.
 * The request ID is converted with RecoveryScope.uuid, and the signature is returned as NO_WRAP
 * Base64 with no line breaks.
 */
package com.dalsalin.node

import android.util.Base64

internal class ReconciliationSigner(
  private val module: NodeDeviceIdentityModule,
  private val scopeJson: String,
  private val requestId: String,
  private val sessionId: String,
  private val keyVersion: String
) : () -> String {
  override fun invoke(): String =
    Base64.encodeToString(
      module.recoveryVault(scopeJson).signReconciliation(
        RecoveryScope.uuid(requestId),
        sessionId,
        keyVersion
      ),
      Base64.NO_WRAP
    )
}
