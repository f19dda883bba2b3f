/*
 * Singleton function that forwards each call to DeviceIdentity.readP2pKeyId and returns its
 * result.
 */
package com.dalsalin.node

object ReadP2pKeyIdCall : () -> String {
  override fun invoke(): String = DeviceIdentity.readP2pKeyId()
}
