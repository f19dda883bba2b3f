package com.dalsalin.node;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.UUID;

/** Verifies that a device proof frame binds the given point-exchange terms. */
final class PointExchangeProof {
    private static final byte[] FRAME = "dalsalin-node-device-proof-v1\u0000".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] BODY = "dalsalin-point-exchange-v1\u0000".getBytes(StandardCharsets.US_ASCII);

    static void requireExchange(byte[] data, String userId, String requestId, String version, String amount)
            throws GeneralSecurityException {
        if (data == null || data.length != FRAME.length + 141 || !java.util.Arrays.equals(FRAME, java.util.Arrays.copyOf(data, FRAME.length)) || data[FRAME.length] != 8 ||
                userId == null || !userId.matches("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}") || requestId == null ||
                !requestId.matches("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}") || version == null || !version.matches("0|[1-9][0-9]{0,18}") ||
                amount == null || !amount.matches("(0|[1-9][0-9]{0,19})(\\.[0-9]{1,6})?")) throw new GeneralSecurityException("invalid exchange terms");
        UUID user = UUID.fromString(userId); UUID request = UUID.fromString(requestId); BigDecimal points = new BigDecimal(amount); long expected;
        try { expected = Long.parseLong(version); } catch (NumberFormatException e) { throw new GeneralSecurityException("invalid exchange terms"); }
        if (user.equals(new UUID(0, 0)) || request.equals(new UUID(0, 0)) || points.signum() <= 0 || points.compareTo(new BigDecimal("100000000000000000000")) >= 0 || !points.stripTrailingZeros().toPlainString().equals(amount)) throw new GeneralSecurityException("invalid exchange terms");
        ByteBuffer signedBody = ByteBuffer.wrap(data, FRAME.length + 29, 16);
        if (signedBody.getLong() != request.getMostSignificantBits() || signedBody.getLong() != request.getLeastSignificantBits())
            throw new GeneralSecurityException("exchange request mismatch");
        byte[] value = amount.getBytes(StandardCharsets.US_ASCII); ByteBuffer body = ByteBuffer.allocate(BODY.length + 40 + value.length);
        body.put(BODY).putLong(request.getMostSignificantBits()).putLong(request.getLeastSignificantBits())
                .putLong(user.getMostSignificantBits()).putLong(user.getLeastSignificantBits()).putLong(expected).put(value);
        if (!MessageDigest.isEqual(MessageDigest.getInstance("SHA-256").digest(body.array()), java.util.Arrays.copyOfRange(data, FRAME.length + 93, FRAME.length + 125)))
            throw new GeneralSecurityException("exchange terms mismatch");
    }

    private PointExchangeProof() { }
}
