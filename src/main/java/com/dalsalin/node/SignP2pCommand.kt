/*
 * Signs a P2P command JSON string as is, without a size check or parsing.
 */
package com.dalsalin.node

internal class SignP2pCommand(private val commandJson: String) : () -> ByteArray {
  override fun invoke(): ByteArray = DeviceIdentity.signP2pCommand(commandJson)
}
