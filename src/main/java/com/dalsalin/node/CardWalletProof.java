/*
 * Checks fixed-size device proofs for two wallet actions by recomputing a SHA-256 digest and
 * comparing it with the 32 bytes stored at HASH_OFFSET inside the proof. validFrame first checks
 * the shared layout: total length, domain prefix, the action byte right after the prefix, and a
 * 64-character lowercase hex public key. Each require method throws GeneralSecurityException on
 * any mismatch and returns normally otherwise; other proof bytes aren't examined here.
 */
package com.dalsalin.node;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.UUID;

final class CardWalletProof {
    /**
     * DOMAIN is 30 bytes including its trailing NUL, so a valid proof is 171 bytes with the action
     * byte at index 30.
     */
    private static final byte[] DOMAIN = "dalsalin-node-device-proof-v1\0".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] BODY = "dalsalin-card-wallet-register-v1\0".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] REVEAL_BODY = "dalsalin-card-wallet-reveal-v1\0".getBytes(StandardCharsets.US_ASCII);
    /**
     * Equals 123, so the compared digest occupies proof bytes 123 to 154.
     */
    private static final int HASH_OFFSET = DOMAIN.length + 93;

    private CardWalletProof() {}

    /**
     * Registration uses action 0x10; the hashed body is the 33-byte label followed by the 32 raw
     * public key bytes, 65 bytes in all.
     */
    static void requireRegistration(byte[] proof, String publicKey)
            throws GeneralSecurityException {
        if (!validFrame(proof, 0x10, publicKey)) {
            throw new GeneralSecurityException("invalid card wallet registration");
        }
        byte[] body = new byte[BODY.length + 32];
        System.arraycopy(BODY, 0, body, 0, BODY.length);
        // Decodes two hex chars per byte, for example "a7" becomes 0xa7; validFrame has already
        // confirmed that every char is a lowercase hex digit.
        for (int index = 0; index < 32; index++) {
            body[BODY.length + index] = (byte) (
                    (Character.digit(publicKey.charAt(index * 2), 16) << 4)
                            | Character.digit(publicKey.charAt(index * 2 + 1), 16)
            );
        }
        byte[] expected = MessageDigest.getInstance("SHA-256").digest(body);
        if (!MessageDigest.isEqual(expected, Arrays.copyOfRange(
                proof,
                HASH_OFFSET,
                HASH_OFFSET + 32
        ))) {
            throw new GeneralSecurityException("card wallet registration mismatch");
        }
    }

    static void requireReveal(byte[] proof, String publicKey, String recordId)
            throws GeneralSecurityException {
        // Reveal uses action 0x11 and needs the record id in lowercase canonical UUID form.
        if (!validFrame(proof, 0x11, publicKey)
                || recordId == null
                || !recordId.matches("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}")) {
            throw new GeneralSecurityException("invalid card wallet reveal");
        }
        final UUID uuid;
        try {
            uuid = UUID.fromString(recordId);
        } catch (IllegalArgumentException error) {
            throw new GeneralSecurityException("invalid card wallet reveal");
        }
        // The body is the 31-byte label, 16 UUID bytes and 32 key bytes, 79 in all; ByteBuffer is
        // big-endian by default, so the id "00000000-0000-0000-0000-000000000001" ends its 16
        // bytes with 0x01.
        ByteBuffer body = ByteBuffer.allocate(REVEAL_BODY.length + 16 + 32);
        body.put(REVEAL_BODY)
                .putLong(uuid.getMostSignificantBits())
                .putLong(uuid.getLeastSignificantBits());
        putPublicKey(body, publicKey);
        byte[] expected = MessageDigest.getInstance("SHA-256").digest(body.array());
        if (!MessageDigest.isEqual(expected, Arrays.copyOfRange(
                proof,
                HASH_OFFSET,
                HASH_OFFSET + 32
        ))) {
            throw new GeneralSecurityException("card wallet reveal mismatch");
        }
    }

    /**
     * Checks only the frame, not the digest, and returns false rather than throwing, so each
     * caller reports its own error.
     */
    private static boolean validFrame(byte[] proof, int action, String publicKey) {
        return proof != null
                && proof.length == DOMAIN.length + 141
                && proof[DOMAIN.length] == action
                && Arrays.equals(DOMAIN, Arrays.copyOf(proof, DOMAIN.length))
                && publicKey != null
                && publicKey.matches("[0-9a-f]{64}");
    }

    private static void putPublicKey(ByteBuffer buffer, String publicKey) {
        for (int index = 0; index < 32; index++) {
            buffer.put((byte) (
                    (Character.digit(publicKey.charAt(index * 2), 16) << 4)
                            | Character.digit(publicKey.charAt(index * 2 + 1), 16)
            ));
        }
    }
}
