/*
 * Returns what read() yields from the rebuild vault for the scope and request.
 */
package com.dalsalin.node

internal class VaultReader(
  private val module: NodeDeviceIdentityModule,
  private val scope: String,
  private val request: String
) : () -> String {
  override fun invoke(): String = module.rebuildVault(scope, request).read()
}
