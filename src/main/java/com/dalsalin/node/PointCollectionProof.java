package com.dalsalin.node;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.UUID;

/** Verifies that a device proof frame binds the given point-collection terms. */
final class PointCollectionProof {
    private static final byte[] FRAME_DOMAIN = "dalsalin-node-device-proof-v1\u0000"
            .getBytes(StandardCharsets.US_ASCII);
    private static final byte[] BODY_DOMAIN = "dalsalin-point-collection-v1\u0000"
            .getBytes(StandardCharsets.US_ASCII);

    static void requireCollection(byte[] frame, String sourceId, String collectionId,
            String prefixHash, int count, String amount) throws GeneralSecurityException {
        if (frame == null || frame.length != FRAME_DOMAIN.length + 141
                || !java.util.Arrays.equals(FRAME_DOMAIN,
                java.util.Arrays.copyOf(frame, FRAME_DOMAIN.length))
                || frame[FRAME_DOMAIN.length] != 20 || prefixHash == null
                || !prefixHash.matches("[0-9a-f]{64}")
                || sourceId == null || !sourceId.matches(
                "[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}")
                || collectionId == null || !collectionId.matches(
                "[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}")
                || count < 1 || count > 10000 || amount == null
                || amount.length() > 80 || !amount.matches("(0|[1-9][0-9]{0,19})"
                + "(\\.[0-9]{1,28})?([eE][+-]?[0-9]{1,2})?")) {
            throw new GeneralSecurityException("invalid collection terms");
        }
        UUID source = UUID.fromString(sourceId);
        UUID collection = UUID.fromString(collectionId);
        BigDecimal points = new BigDecimal(amount);
        if (source.equals(new UUID(0, 0)) || collection.equals(new UUID(0, 0))
                || points.signum() <= 0 || points.compareTo(
                new BigDecimal("100000000000000000000")) >= 0
                || points.stripTrailingZeros().scale() > 8) {
            throw new GeneralSecurityException("invalid collection terms");
        }
        ByteBuffer id = ByteBuffer.wrap(frame, FRAME_DOMAIN.length + 29, 16);
        if (id.getLong() != collection.getMostSignificantBits()
                || id.getLong() != collection.getLeastSignificantBits()) {
            throw new GeneralSecurityException("collection request mismatch");
        }
        byte[] encoded = amount.getBytes(StandardCharsets.US_ASCII);
        ByteBuffer body = ByteBuffer.allocate(BODY_DOMAIN.length + 68 + encoded.length);
        body.put(BODY_DOMAIN).putLong(collection.getMostSignificantBits())
                .putLong(collection.getLeastSignificantBits())
                .putLong(source.getMostSignificantBits())
                .putLong(source.getLeastSignificantBits());
        for (int index = 0; index < 32; index++) {
            int offset = index * 2;
            int left = Character.digit(prefixHash.charAt(offset), 16) << 4;
            int right = Character.digit(prefixHash.charAt(offset + 1), 16);
            body.put((byte) (left | right));
        }
        body.putInt(count).put(encoded);
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(body.array());
        if (!MessageDigest.isEqual(digest,
                java.util.Arrays.copyOfRange(frame, FRAME_DOMAIN.length + 93,
                        FRAME_DOMAIN.length + 125))) {
            throw new GeneralSecurityException("collection terms mismatch");
        }
    }

    private PointCollectionProof() { }
}
