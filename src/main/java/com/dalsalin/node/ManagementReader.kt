/*
 * Reads the management record for the request ID, converted by RecoveryScope.uuid, from the
 * recovery vault for the scope JSON.
 */
package com.dalsalin.node

internal class ManagementReader(
  private val module: NodeDeviceIdentityModule,
  private val scopeJson: String,
  private val requestId: String
) : () -> String {
  override fun invoke(): String =
    module.recoveryVault(scopeJson).readManagement(
      RecoveryScope.uuid(requestId)
    )
}
