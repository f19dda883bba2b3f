/*
 * Decodes a Base64 frame and has DeviceIdentity sign it, together with the request, slot and card
 * IDs, as a card-redeem challenge.
 */
package com.dalsalin.node

import android.util.Base64

internal class CardRedeemChallengeSigner(
  private val frameBase64: String,
  private val requestId: String,
  private val slotId: String,
  private val cardId: String
) : () -> ByteArray {
  override fun invoke(): ByteArray {
    // Reject oversized frames before decoding
    require(frameBase64.length <= 512)
    // The 512-character cap means the frame decodes to at most 384 bytes, since every four Base64
    // characters yield three bytes.
    return DeviceIdentity.signCardRedeemChallenge(
      Base64.decode(frameBase64, Base64.NO_WRAP),
      requestId,
      slotId,
      cardId
    )
  }
}
