/*
 * Decodes an unwrapped Base64 frame, then passes it with mode and revision to
 * DeviceIdentity.signTaskModeChallenge.
 */
package com.dalsalin.node

import android.util.Base64

class SignTaskModeChallengeCall(
  private val frameBase64: String,
  private val mode: String,
  private val revision: String,
) : () -> ByteArray {
  override fun invoke(): ByteArray {
    // Text longer than 512 characters throws IllegalArgumentException before any decoding.
    require(frameBase64.length <= 512)
    return DeviceIdentity.signTaskModeChallenge(
      Base64.decode(frameBase64, Base64.NO_WRAP),
      mode,
      revision,
    )
  }
}
