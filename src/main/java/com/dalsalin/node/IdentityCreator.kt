/*
 * Singleton function object that creates the device identity and returns its bytes.
 */
package com.dalsalin.node

internal object IdentityCreator : () -> ByteArray {
  override fun invoke(): ByteArray = DeviceIdentity.createIdentity()
}
