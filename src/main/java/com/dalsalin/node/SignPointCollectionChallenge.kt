/*
 * Signs a point collection challenge. It decodes the Base64 frame and passes it with the session,
 * request, source digest, source count and total points to DeviceIdentity.
 */
package com.dalsalin.node

import android.util.Base64

internal class SignPointCollectionChallenge(
  private val frameBase64: String,
  private val sessionId: String,
  private val requestId: String,
  private val sourceDigest: String,
  private val sourceCount: Int,
  private val totalPoints: String,
) : () -> ByteArray {
  override fun invoke(): ByteArray {
    // Frames over 512 encoded characters are rejected before decoding.
    require(frameBase64.length <= 512)
    return DeviceIdentity.signPointCollectionChallenge(
      Base64.decode(frameBase64, Base64.NO_WRAP), sessionId, requestId, sourceDigest, sourceCount, totalPoints,
    )
  }
}
