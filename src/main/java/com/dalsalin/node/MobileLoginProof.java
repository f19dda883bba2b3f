package com.dalsalin.node;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.UUID;

/** Builds the mobile login signing bytes and checks login challenges. */
final class MobileLoginProof {
    private static final byte[] DOMAIN =
            "dalsalin-mobile-login-prepare-v1\0".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] CHALLENGE_DOMAIN =
            "dalsalin-node-device-proof-v1\0".getBytes(StandardCharsets.US_ASCII);
    private static final int CHALLENGE_BYTES =
            CHALLENGE_DOMAIN.length + 141;

    private MobileLoginProof() {}

    static byte[] payload(String requestId, String androidId, byte[] publicKey)
            throws GeneralSecurityException {
        // androidId must be 16 lowercase hex characters, excluding all zeros and one fixed value.
        // The public key must be exactly 91 bytes.
        if (requestId == null || androidId == null || publicKey == null ||
                !androidId.matches("[0-9a-f]{16}") || androidId.equals("0000000000000000") ||
                androidId.equals("9774d56d682e549c") ||
                publicKey.length != 91) {
            throw new GeneralSecurityException("login proof unavailable");
        }
        final UUID id;
        try { id = UUID.fromString(requestId); }
        catch (IllegalArgumentException error) {
            throw new GeneralSecurityException("login proof unavailable");
        }
        if (!id.toString().equals(requestId) ||
                (id.getMostSignificantBits() == 0 && id.getLeastSignificantBits() == 0)) {
            throw new GeneralSecurityException("login proof unavailable");
        }
        byte[] spki = MessageDigest.getInstance("SHA-256").digest(publicKey);
        // Layout is the domain, 16 UUID bytes, 16 ASCII androidId bytes and the 32-byte SHA-256 of
        // the key.
        ByteBuffer payload = ByteBuffer.allocate(DOMAIN.length + 32 + spki.length);
        payload.put(DOMAIN);
        payload.putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits());
        payload.put(androidId.getBytes(StandardCharsets.US_ASCII)).put(spki);
        return payload.array();
    }

    /** Checks the challenge length, its domain prefix and the login action byte. */
    static void requireLoginChallenge(byte[] frame) throws GeneralSecurityException {
        // Uses the same frame domain and length as finance challenges, so only action byte 12
        // marks a login challenge.
        if (frame == null || frame.length != CHALLENGE_BYTES ||
                frame[CHALLENGE_DOMAIN.length] != 12 ||
                !Arrays.equals(CHALLENGE_DOMAIN, Arrays.copyOf(frame, CHALLENGE_DOMAIN.length))) {
            throw new GeneralSecurityException("invalid login challenge");
        }
    }
}
