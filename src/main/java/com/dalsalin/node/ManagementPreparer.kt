/*
 * Parses a management request JSON, checks its size and key count, and forwards its fields to
 * prepareManagement on the recovery vault for the scope.
 */
package com.dalsalin.node

import org.json.JSONObject

internal class ManagementPreparer(
  private val requestJson: String,
  private val module: NodeDeviceIdentityModule,
  private val scopeJson: String
) : () -> String {
  override fun invoke(): String {
    // Caps the raw text at 1024 characters before parsing, and require throws
    // IllegalArgumentException when a check fails.
    require(requestJson.length <= 1024)
    val root = JSONObject(requestJson)
    // The request must carry exactly the seven management fields
    require(root.length() == 7)
    // previousId and walletPublicKey go through module.nullable. The other five keys must be
    // present, because getString and getBoolean throw JSONException when a key is missing.
    return module.recoveryVault(scopeJson).prepareManagement(
      RecoveryScope.uuid(root.getString("requestId")),
      root.getString("kind"),
      module.nullable(root, "previousId"),
      root.getString("sessionId"),
      root.getString("keyVersion"),
      root.getBoolean("primary"),
      module.nullable(root, "walletPublicKey")
    )
  }
}
