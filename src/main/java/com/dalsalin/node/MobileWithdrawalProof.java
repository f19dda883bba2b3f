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
            String proposal, String periodSelector, int term, int hours,
            String fee, String net) throws GeneralSecurityException {
        try {
            UUID parsed = UUID.fromString(proposal);
            if (!parsed.toString().equals(proposal) || parsed.equals(new UUID(0, 0)) ||
                    (!periodSelector.equals("IMMEDIATE_24H") &&
                            !periodSelector.equals("STANDARD_7D") &&
                            !periodSelector.equals("DELAYED_15D")) || term < 0 ||
                    term > 9_999 || hours < 1 || hours > 8_760 ||
                    !fee.matches("0|[1-9][0-9]{0,11}(\\.[0-9]{0,7}[1-9])?|0\\.[0-9]{0,7}[1-9]") ||
                    !net.matches("[1-9][0-9]{0,11}(\\.[0-9]{0,7}[1-9])?|0\\.[0-9]{0,7}[1-9]")) {
                throw new IllegalArgumentException();
            }
            // A null or unparsable amount throws an unchecked exception, which is caught below and
            // reported as invalid terms.
            BigDecimal requested = new BigDecimal(value), received = new BigDecimal(net),
                    charged = new BigDecimal(fee);
            // The fee must equal value × term / 10000, rounded to 8 places. Example: 100 at term
            // 25 gives 0.25, so net must be 99.75. compareTo ignores scale, so "0.25" matches
            // 0.25000000.
            if (requested.multiply(BigDecimal.valueOf(term))
                    .divide(BigDecimal.valueOf(10_000), 8, RoundingMode.HALF_UP)
                    .compareTo(charged) != 0 || requested.subtract(charged).compareTo(received) != 0) {
                throw new IllegalArgumentException();
            }

            byte[] domain = "dalsalin-mobile-withdrawal-terms-v1\0"
                    .getBytes(StandardCharsets.US_ASCII);
            byte[] selector = periodSelector.getBytes(StandardCharsets.US_ASCII);
            byte[] chargeText = fee.getBytes(StandardCharsets.US_ASCII);
            byte[] receivedText = net.getBytes(StandardCharsets.US_ASCII);
            // 18 is 16 UUID bytes plus the 2-byte selector length. 10 is term and hours at 4 bytes
            // each plus the 2-byte fee length.
            ByteBuffer extension = ByteBuffer.allocate(
                    domain.length + 18 + selector.length + 10 + chargeText.length +
                            2 + receivedText.length);
            extension.put(domain).putLong(parsed.getMostSignificantBits())
                    .putLong(parsed.getLeastSignificantBits()).putShort((short) selector.length)
                    .put(selector).putInt(term).putInt(hours)
                    .putShort((short) chargeText.length).put(chargeText)
                    .putShort((short) receivedText.length).put(receivedText);
            // Exceptions from the finance check are already GeneralSecurityException, so they pass
            // through without being rewrapped.
            MobileFinanceProof.requireChallenge(
                    frame, id, "WITHDRAW", value, address, scaledAmount,
                    extension.array());
        } catch (IllegalArgumentException | NullPointerException error) {
            throw new GeneralSecurityException("invalid withdrawal terms");
        }
    }
}
