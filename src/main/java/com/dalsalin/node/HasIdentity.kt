/*
 * Reports whether a device identity exists by delegating to DeviceIdentity, keeping no state.
 */
package com.dalsalin.node

internal object HasIdentity : () -> Boolean {
  override fun invoke(): Boolean = DeviceIdentity.hasIdentity()
}
