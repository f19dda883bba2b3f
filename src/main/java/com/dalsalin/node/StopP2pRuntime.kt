/*
 * Stops any existing P2P runtime and returns its snapshot, or STOPPED JSON if absent. The runtime
 * is left stored on the module.
 */
package com.dalsalin.node

internal class StopP2pRuntime(private val module: NodeDeviceIdentityModule) : () -> String {
  override fun invoke(): String {
    module.p2p?.stop()
    return module.p2p?.snapshot() ?: """{"phase":"STOPPED"}"""
  }
}
