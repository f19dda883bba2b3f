package com.dalsalin.node;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.UUID;

final class CardPointProof {
    private static final byte[] FRAME_DOMAIN =
            "dalsalin-node-device-proof-v1\u0000".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] BODY_DOMAIN =
            "dalsalin-card-point-purchase-v1\u0000".getBytes(StandardCharsets.US_ASCII);
    private static final int HASH_OFFSET = FRAME_DOMAIN.length + 93;

    private CardPointProof() {
    }

    static void requirePurchase(
            byte[] frame,
            String walletPublicKey,
            String account,
            String request,
            int quantity,
            String points
    ) throws GeneralSecurityException {
        UUID saleId;
        UUID accountId;
        long amount;
        if (frame == null
                || frame.length != FRAME_DOMAIN.length + 25 + 4 + 8 + 8 + 32 + 32 + 32
                || !Arrays.equals(FRAME_DOMAIN, Arrays.copyOf(frame, FRAME_DOMAIN.length))
                || frame[FRAME_DOMAIN.length] != 0x12
                || walletPublicKey == null
                || !walletPublicKey.matches("[0-9a-f]{64}")
                || account == null
                || !account.matches("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}")
                || request == null
                || !request.matches("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}")
                || quantity < 1
                || quantity > 1000
                || points == null
                || !points.matches("0|[1-9][0-9]{0,18}")) {
            throw new GeneralSecurityException("invalid points purchase terms");
        }
        try {
            saleId = UUID.fromString(request);
            accountId = UUID.fromString(account);
            amount = Long.parseLong(points);
        } catch (IllegalArgumentException failure) {
            throw new GeneralSecurityException("invalid points purchase terms");
        }

        var header = ByteBuffer.wrap(frame, FRAME_DOMAIN.length + 29, 16);
        if (header.getLong() != saleId.getMostSignificantBits()
                || header.getLong() != saleId.getLeastSignificantBits()) {
            throw new GeneralSecurityException("points purchase request mismatch");
        }

        var body = ByteBuffer.allocate(BODY_DOMAIN.length + 8 + 8 + 8 + 8 + 32 + 4 + 8);
        body.put(BODY_DOMAIN);
        body.putLong(saleId.getMostSignificantBits());
        body.putLong(saleId.getLeastSignificantBits());
        body.putLong(accountId.getMostSignificantBits());
        body.putLong(accountId.getLeastSignificantBits());
        for (int index = 0; index < 32; index++) {
            int offset = index * 2;
            int high = Character.digit(walletPublicKey.charAt(offset), 16);
            int low = Character.digit(walletPublicKey.charAt(offset + 1), 16);
            body.put((byte) ((high << 4) | low));
        }
        body.putInt(quantity).putLong(amount);
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(body.array());
        if (!MessageDigest.isEqual(digest, Arrays.copyOfRange(frame, HASH_OFFSET, HASH_OFFSET + 32))) {
            throw new GeneralSecurityException("points purchase terms mismatch");
        }
    }
}
