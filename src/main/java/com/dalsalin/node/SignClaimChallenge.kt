/*
 * Signs a pool claim challenge. It decodes the Base64 frame, capped at 512 characters, and passes
 * it with the pool id, amount and pool revision to DeviceIdentity without any Android context.
 */
package com.dalsalin.node

import android.util.Base64

internal class SignClaimChallenge(
  private val frameBase64: String,
  private val poolId: String,
  private val amountPoints: String,
  private val poolRevision: String,
) : () -> ByteArray {
  override fun invoke(): ByteArray {
    require(frameBase64.length <= 512)
    return DeviceIdentity.signClaimChallenge(
      Base64.decode(frameBase64, Base64.NO_WRAP),
      poolId,
      amountPoints,
      poolRevision,
    )
  }
}
