/*
 * Calls prepare with the kind and context on the rebuild vault for the scope and request, and
 * returns its string.
 */
package com.dalsalin.node

internal class VaultPrepareProvider(
  private val module: NodeDeviceIdentityModule,
  private val scope: String,
  private val request: String,
  private val kind: String,
  private val context: String
) : () -> String {
  override fun invoke(): String = module.rebuildVault(scope, request).prepare(kind, context)
}
