/*
 * Starts the P2P runtime for a session and returns its snapshot. If none exists, it first creates
 * a runtime under the module lock, sets its foreground state, and stores it on the module.
 */
package com.dalsalin.node

import com.facebook.react.bridge.ReactContext
import com.facebook.react.common.LifecycleState

internal class StartP2pRuntime(private val module: NodeDeviceIdentityModule, private val sessionJson: String) :
  () -> String {
  override fun invoke(): String {
    // Locking on the module makes concurrent starts reuse one stored runtime instead of each
    // creating its own.
    val runtime = synchronized(module) {
      module.p2p ?: NativeP2pRuntime(requireNotNull(module.appContext.reactContext).applicationContext).also {
        // Foreground is true only when the context is a ReactContext whose lifecycle state is
        // RESUMED.
        it.foreground((module.appContext.reactContext as? ReactContext)?.lifecycleState == LifecycleState.RESUMED)
        module.p2p = it
      }
    }
    // Start and snapshot run outside the lock, on the shared runtime.
    runtime.start(sessionJson)
    return runtime.snapshot()
  }
}
