/*
 * Singleton function object that returns the device identity's public key bytes.
 */
package com.dalsalin.node

internal object PublicKeyReader : () -> ByteArray {
  override fun invoke(): ByteArray = DeviceIdentity.readPublicKey()
}
