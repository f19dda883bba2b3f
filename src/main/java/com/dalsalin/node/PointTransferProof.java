package com.dalsalin.node;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;

/** Verifies that a device proof frame binds the given point recipient or transfer terms. */
final class PointTransferProof {
    private static final byte[] FRAME = "dalsalin-node-device-proof-v1\u0000".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] BODY = "dalsalin-point-operation-v1\u0000".getBytes(StandardCharsets.US_ASCII);

    static void requireOperation(byte[] data, String walletId, String expectedSource,
            int sourceShares, String sourceId, String version, String operation,
            String expectedDestination, int expectedShares, String destinationId,
            String email, String points, String destinationVersion)
            throws GeneralSecurityException {
        int type = "RECIPIENT_ADD".equals(operation) ? 21
                : "RECIPIENT_REMOVE".equals(operation) ? 22
                : "POINT_TRANSFER".equals(operation) ? 9 : -1;
        if (data == null || data.length != FRAME.length + 141 || type < 0
                || !java.util.Arrays.equals(FRAME, java.util.Arrays.copyOf(data, FRAME.length))
                || data[FRAME.length] != type || sourceShares <= 0
                || expectedShares <= 0 || sourceShares == expectedShares
                || email == null || email.length() < 3 || email.length() > 100
                || !email.equals(email.trim().toLowerCase(Locale.ROOT))
                || !email.matches("[^\\s\\x00@]+@[^\\s\\x00@]+")) {
            throw new GeneralSecurityException("invalid point operation terms");
        }
        UUID wallet = id(walletId);
        UUID source = id(expectedSource);
        UUID from = id(sourceId);
        UUID destination = id(destinationId);
        UUID expectedTo = expectedDestination == null
                ? new UUID(0, 0) : id(expectedDestination);
        long fromVersion = number(version);
        long toVersion = destinationVersion == null ? -1 : number(destinationVersion);
        if (fromVersion <= 0 || from.equals(destination)
                || (type == 21) != (expectedDestination == null)
                || (type == 9) != (points != null && destinationVersion != null)
                || (type != 9 && (points != null || destinationVersion != null))) {
            throw new GeneralSecurityException("invalid point operation terms");
        }
        if (points != null) {
            if (!points.matches("(0|[1-9][0-9]{0,19})(\\.[0-9]{1,8})?")) {
                throw new GeneralSecurityException("invalid point operation amount");
            }
            BigDecimal amount = new BigDecimal(points);
            if (amount.signum() <= 0
                    || amount.compareTo(new BigDecimal("100000000000000000000")) >= 0
                    || !amount.stripTrailingZeros().toPlainString().equals(points)) {
                throw new GeneralSecurityException("invalid point operation amount");
            }
        }
        ByteBuffer header = ByteBuffer.wrap(data, FRAME.length + 1, 44);
        if (header.getInt() != sourceShares || !readId(header).equals(from)
                || header.getLong() != fromVersion
                || !readId(header).equals(source)) {
            throw new GeneralSecurityException("point operation actor mismatch");
        }
        ByteBuffer window = ByteBuffer.wrap(data, FRAME.length + 125, 16);
        long start = window.getLong();
        long end = window.getLong();
        if (start < 0 || end <= start || end - start > 300000000L) {
            throw new GeneralSecurityException("invalid point operation lifetime");
        }
        ByteArrayOutputStream actor = new ByteArrayOutputStream();
        put(actor, BODY);
        putId(actor, source);
        putId(actor, wallet);
        put(actor, ByteBuffer.allocate(4).putInt(sourceShares).array());
        putId(actor, from);
        put(actor, ByteBuffer.allocate(8).putLong(fromVersion).array());
        text(actor, operation);
        putId(actor, expectedTo);
        put(actor, ByteBuffer.allocate(4).putInt(expectedShares).array());
        putId(actor, destination);
        text(actor, email);
        text(actor, points == null ? "" : points);
        put(actor, ByteBuffer.allocate(8).putLong(toVersion).array());
        if (!MessageDigest.isEqual(MessageDigest.getInstance("SHA-256")
                .digest(actor.toByteArray()), java.util.Arrays.copyOfRange(data,
                FRAME.length + 93, FRAME.length + 125))) {
            throw new GeneralSecurityException("point operation terms mismatch");
        }
    }

    private static UUID id(String value) throws GeneralSecurityException {
        if (value == null || !value.matches(
                "[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}")
                || value.equals("00000000-0000-0000-0000-000000000000")) {
            throw new GeneralSecurityException("invalid point operation identifier");
        }
        return UUID.fromString(value);
    }

    private static long number(String value) throws GeneralSecurityException {
        if (value == null || !value.matches("0|[1-9][0-9]{0,18}")) {
            throw new GeneralSecurityException("invalid point operation version");
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException invalid) {
            throw new GeneralSecurityException("invalid point operation version");
        }
    }

    private static UUID readId(ByteBuffer value) {
        return new UUID(value.getLong(), value.getLong());
    }

    private static void put(ByteArrayOutputStream output, byte[] value) {
        output.write(value, 0, value.length);
    }

    private static void putId(ByteArrayOutputStream output, UUID value) {
        put(output, ByteBuffer.allocate(16).putLong(value.getMostSignificantBits())
                .putLong(value.getLeastSignificantBits()).array());
    }

    private static void text(ByteArrayOutputStream output, String value) {
        put(output, value.getBytes(StandardCharsets.UTF_8));
        output.write(0);
    }

    private PointTransferProof() { }
}
