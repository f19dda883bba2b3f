/*
 * Passes the proof and the issued value to sign on the rebuild vault for the scope and request,
 * and returns its string.
 */
package com.dalsalin.node

internal class VaultSigner(
  private val module: NodeDeviceIdentityModule,
  private val scope: String,
  private val request: String,
  private val proof: String,
  private val issued: String
) : () -> String {
  override fun invoke(): String = module.rebuildVault(scope, request).sign(proof, issued)
}
