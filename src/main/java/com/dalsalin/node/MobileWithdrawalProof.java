/*
 * Checks that a withdrawal's fee-policy terms agree with each other, packs them into an extension
 * block, and hands that block with the base terms to MobileFinanceProof so the frame's body hash
 * must cover both. Bad policy terms, nulls included, surface as one GeneralSecurityException with
 * one message. Exceptions raised by MobileFinanceProof pass through with their own messages.
 */
package com.dalsalin.node;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.UUID;

final class MobileWithdrawalProof {
    static void requireChallenge(
            byte[] frame, String id, String value, String address, String scaledAmount,
            String policyId, String tier, int feeBps, int delayHours,
            String feeAmount, String netAmount) throws GeneralSecurityException {
        try {
            UUID parsed = UUID.fromString(policyId);
            // tier must be one of three selectors, feeBps 0 to 9999 and delayHours 1 to 8760;
            // feeAmount may be 0, but netAmount must be positive, in the same decimal shape
            // MobileFinanceProof requires of value.
            if (!parsed.toString().equals(policyId) || parsed.equals(new UUID(0, 0)) ||
                    (!tier.equals("IMMEDIATE_24H") &&
                            !tier.equals("STANDARD_7D") &&
                            !tier.equals("DELAYED_15D")) || feeBps < 0 ||
                    feeBps > 9_999 || delayHours < 1 || delayHours > 8_760 ||
                    !feeAmount.matches("0|[1-9][0-9]{0,11}(\\.[0-9]{0,7}[1-9])?|0\\.[0-9]{0,7}[1-9]") ||
                    !netAmount.matches("[1-9][0-9]{0,11}(\\.[0-9]{0,7}[1-9])?|0\\.[0-9]{0,7}[1-9]")) {
                throw new IllegalArgumentException();
            }
            // value is not yet format-checked here; a malformed value makes the BigDecimal
            // constructor throw NumberFormatException, an IllegalArgumentException caught below.
            BigDecimal requested = new BigDecimal(value), received = new BigDecimal(netAmount),
                    charged = new BigDecimal(feeAmount);
            // The fee must equal value × feeBps / 10000, rounded to 8 places. Example: 100 at 25
            // bps gives 0.25, so the net amount must be 99.75. compareTo ignores scale, so "0.25"
            // matches 0.25000000.
            if (requested.multiply(BigDecimal.valueOf(feeBps))
                    .divide(BigDecimal.valueOf(10_000), 8, RoundingMode.HALF_UP)
                    .compareTo(charged) != 0 || requested.subtract(charged).compareTo(received) != 0) {
                throw new IllegalArgumentException();
            }

            byte[] domain = "dalsalin-mobile-withdrawal-terms-v1\0"
                    .getBytes(StandardCharsets.US_ASCII);
            byte[] selector = tier.getBytes(StandardCharsets.US_ASCII);
            byte[] chargeText = feeAmount.getBytes(StandardCharsets.US_ASCII);
            byte[] receivedText = netAmount.getBytes(StandardCharsets.US_ASCII);
            // 18 is 16 UUID bytes plus the 2-byte selector length. 10 is feeBps and delayHours at 4
            // bytes each plus the 2-byte fee length.
            ByteBuffer extension = ByteBuffer.allocate(
                    domain.length + 18 + selector.length + 10 + chargeText.length +
                            2 + receivedText.length);
            extension.put(domain).putLong(parsed.getMostSignificantBits())
                    .putLong(parsed.getLeastSignificantBits()).putShort((short) selector.length)
                    .put(selector).putInt(feeBps).putInt(delayHours)
                    .putShort((short) chargeText.length).put(chargeText)
                    .putShort((short) receivedText.length).put(receivedText);
            // The finance check then validates id, value, address and scaledAmount and compares
            // the hash over the base terms plus this extension.
            MobileFinanceProof.requireChallenge(
                    frame, id, "WITHDRAW", value, address, scaledAmount,
                    extension.array());
        } catch (IllegalArgumentException | NullPointerException error) {
            throw new GeneralSecurityException("invalid withdrawal terms");
        }
    }
}
