/*
 * Decodes an unwrapped Base64 frame and returns the bytes from DeviceIdentity.signChallenge.
 */
package com.dalsalin.node

import android.util.Base64

class SignChallengeCall(
  private val frameBase64: String,
) : () -> ByteArray {
  override fun invoke(): ByteArray {
    // Text longer than 512 characters throws IllegalArgumentException before any decoding.
    require(frameBase64.length <= 512)
    return DeviceIdentity.signChallenge(Base64.decode(frameBase64, Base64.NO_WRAP))
  }
}
