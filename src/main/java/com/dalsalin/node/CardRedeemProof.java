package com.dalsalin.node;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.UUID;

final class CardRedeemProof {
    private static final byte[] FRAME_DOMAIN =
            "dalsalin-node-device-proof-v1\u0000".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] BODY_DOMAIN =
            "dalsalin-card-redeem-v1\u0000".getBytes(StandardCharsets.US_ASCII);
    private static final int HASH_OFFSET = FRAME_DOMAIN.length + 93;

    private CardRedeemProof() {
    }

    static void requireRedemption(byte[] frame, String request, String account, String card)
            throws GeneralSecurityException {
        UUID redeemId;
        UUID accountId;
        UUID cardId;
        if (frame == null
                || frame.length != FRAME_DOMAIN.length + 25 + 4 + 8 + 8 + 32 + 32 + 32
                || !Arrays.equals(FRAME_DOMAIN, Arrays.copyOf(frame, FRAME_DOMAIN.length))
                || frame[FRAME_DOMAIN.length] != 0x13) {
            throw new GeneralSecurityException("invalid card redemption frame");
        }
        try {
            redeemId = UUID.fromString(request);
            accountId = UUID.fromString(account);
            cardId = UUID.fromString(card);
            if ((redeemId.getMostSignificantBits() == 0 && redeemId.getLeastSignificantBits() == 0)
                    || (accountId.getMostSignificantBits() == 0 && accountId.getLeastSignificantBits() == 0)
                    || (cardId.getMostSignificantBits() == 0 && cardId.getLeastSignificantBits() == 0)
                    || !redeemId.toString().equals(request)
                    || !accountId.toString().equals(account)
                    || !cardId.toString().equals(card)) {
                throw new IllegalArgumentException();
            }
        } catch (RuntimeException failure) {
            throw new GeneralSecurityException("invalid card redemption terms");
        }

        var header = ByteBuffer.wrap(frame, FRAME_DOMAIN.length + 29, 16);
        if (header.getLong() != redeemId.getMostSignificantBits()
                || header.getLong() != redeemId.getLeastSignificantBits()) {
            throw new GeneralSecurityException("card redemption request mismatch");
        }
        var body = ByteBuffer.allocate(BODY_DOMAIN.length + 8 * 6);
        body.put(BODY_DOMAIN)
                .putLong(redeemId.getMostSignificantBits())
                .putLong(redeemId.getLeastSignificantBits())
                .putLong(accountId.getMostSignificantBits())
                .putLong(accountId.getLeastSignificantBits())
                .putLong(cardId.getMostSignificantBits())
                .putLong(cardId.getLeastSignificantBits());
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(body.array());
        if (!MessageDigest.isEqual(digest, Arrays.copyOfRange(frame, HASH_OFFSET, HASH_OFFSET + 32))) {
            throw new GeneralSecurityException("card redemption terms mismatch");
        }
    }
}
