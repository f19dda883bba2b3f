/*
 * Returns the current P2P runtime's snapshot, or a fixed STOPPED JSON when no runtime exists.
 */
package com.dalsalin.node

internal class P2pRuntimeSnapshot(private val module: NodeDeviceIdentityModule) : () -> String {
  override fun invoke(): String = module.p2p?.snapshot() ?: """{"phase":"STOPPED"}"""
}
