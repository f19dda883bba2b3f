/*
 * Converts the request ID with RecoveryScope.uuid, has the scoped recovery vault accept the
 * management receipt, and then returns an accepted-true JSON.
 */
package com.dalsalin.node

internal class ManagementAccepter(
  private val module: NodeDeviceIdentityModule,
  private val scopeJson: String,
  private val requestId: String,
  private val receiptJson: String
) : () -> String {
  override fun invoke(): String {
    module.recoveryVault(scopeJson).acceptManagement(
      RecoveryScope.uuid(requestId),
      receiptJson
    )
    return "{\"accepted\":true}"
  }
}
