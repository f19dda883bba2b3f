/*
 * Signs the issued JSON for the request in the scoped recovery vault and returns the signature
 * bytes as Base64. NO_WRAP keeps the output on a single line with no line breaks.
 */
package com.dalsalin.node

import android.util.Base64

internal class ManagementSigner(
  private val module: NodeDeviceIdentityModule,
  private val scopeJson: String,
  private val requestId: String,
  private val issuedJson: String
) : () -> String {
  override fun invoke(): String =
    Base64.encodeToString(
      module.recoveryVault(scopeJson).signManagement(
        RecoveryScope.uuid(requestId),
        issuedJson
      ),
      Base64.NO_WRAP
    )
}
