/*
 * Checks withdraw and bind-address terms and confirms that a fixed-size device-proof frame commits
 * to them through a SHA-256 hash. The frame needs the domain prefix, an action byte that fits the
 * requested action, and at a fixed offset the hash of a body rebuilt here from the terms plus an
 * optional extension. Rejections raise GeneralSecurityException with one of two generic messages.
 */
package com.dalsalin.node;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.UUID;

/** Checks that a device-proof frame commits to the given finance terms. */
final class MobileFinanceProof {
    private static final byte[] FRAME_DOMAIN =
            "dalsalin-node-device-proof-v1\0".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] BODY_DOMAIN =
            "dalsalin-mobile-usdt-intent-v1\0".getBytes(StandardCharsets.US_ASCII);
    private static final String USDT_CONTRACT =
            "0x55d398326f99059ff775485246999027b3197955";
    /**
     * The action byte follows the domain prefix, the 32-byte body hash starts 93 bytes after the
     * prefix, and the frame is 141 bytes beyond the prefix; no other frame bytes are examined
     * here.
     */
    private static final int ACTION_OFFSET = FRAME_DOMAIN.length;
    private static final int BODY_HASH_OFFSET = FRAME_DOMAIN.length + 93;
    private static final int FRAME_BYTES = FRAME_DOMAIN.length + 141;

    private MobileFinanceProof() {}

    static void requireChallenge(
            byte[] frame,
            String id,
            String action,
            String value,
            String address,
            String scaledAmount
    ) throws GeneralSecurityException {
        // Same as the extended form with an empty extension, so the body ends at the amount.
        requireChallenge(frame, id, action, value, address, scaledAmount, new byte[0]);
    }

    static void requireChallenge(
            byte[] frame,
            String id,
            String action,
            String value,
            String address,
            String scaledAmount,
            byte[] extension
    ) throws GeneralSecurityException {
        // The address must be 0x followed by 40 lowercase hex digits, and neither the zero address
        // nor USDT_CONTRACT.
        if (frame == null || frame.length != FRAME_BYTES || !Arrays.equals(
                FRAME_DOMAIN, Arrays.copyOf(frame, FRAME_DOMAIN.length)) ||
                id == null || action == null || value == null || address == null || scaledAmount == null ||
                !address.matches("0x[0-9a-f]{40}") ||
                address.equals("0x0000000000000000000000000000000000000000") ||
                address.equals(USDT_CONTRACT)) {
            throw new GeneralSecurityException("invalid finance terms");
        }
        final int wire;
        if (action.equals("WITHDRAW")) {
            // The value is positive, with up to 12 integer digits and up to 8 fraction digits that
            // do not end in zero: 12.5 passes, while 12.50, 12. and 0 fail. scaledAmount is a
            // positive integer of up to 19 digits.
            if (!value.matches("[1-9][0-9]{0,11}(\\.[0-9]{0,7}[1-9])?|0\\.[0-9]{0,7}[1-9]") ||
                    !scaledAmount.matches("[1-9][0-9]{0,18}")) throw new GeneralSecurityException("invalid finance terms");
            wire = 13;
        } else if (action.equals("BIND_ADDRESS")) {
            // BIND_ADDRESS carries no amount, so both strings must be exactly 0.
            if (!value.equals("0") || !scaledAmount.equals("0")) throw new GeneralSecurityException("invalid finance terms");
            wire = 14;
        } else {
            throw new GeneralSecurityException("invalid finance terms");
        }
        final long units;
        // A 19-digit string can still exceed Long.MAX_VALUE; that case fails here as invalid
        // terms.
        try { units = Long.parseLong(scaledAmount); }
        catch (NumberFormatException error) { throw new GeneralSecurityException("invalid finance terms"); }
        final UUID requestId;
        try { requestId = UUID.fromString(id); }
        catch (IllegalArgumentException error) { throw new GeneralSecurityException("invalid finance terms"); }
        // UUID.fromString accepts spellings whose toString differs, such as uppercase hex, so the
        // round trip rejects them; the nil UUID is refused too.
        if (!requestId.toString().equals(id) ||
                (requestId.getMostSignificantBits() == 0 && requestId.getLeastSignificantBits() == 0)) {
            throw new GeneralSecurityException("invalid finance terms");
        }
        if (frame[ACTION_OFFSET] != wire) throw new GeneralSecurityException("invalid finance terms");
        byte[] valueBytes = value.getBytes(StandardCharsets.US_ASCII);
        byte[] addressBytes = address.getBytes(StandardCharsets.US_ASCII);
        // ByteBuffer writes big-endian. The address is always 42 ASCII bytes, so it has no length
        // prefix. Example: WITHDRAW with value 12.5 and an empty extension needs the domain plus
        // 1+16+2+4+42+8 = 73 bytes.
        ByteBuffer body = ByteBuffer.allocate(
                BODY_DOMAIN.length + 1 + 16 + 2 + valueBytes.length + addressBytes.length +
                        8 + extension.length);
        body.put(BODY_DOMAIN).put((byte) wire).putLong(requestId.getMostSignificantBits())
                .putLong(requestId.getLeastSignificantBits()).putShort((short) valueBytes.length)
                .put(valueBytes).put(addressBytes).putLong(units).put(extension);
        byte[] expected = MessageDigest.getInstance("SHA-256").digest(body.array());
        // Constant-time comparison of the recomputed hash with the 32 frame bytes at
        // BODY_HASH_OFFSET.
        if (!MessageDigest.isEqual(expected, Arrays.copyOfRange(
                frame, BODY_HASH_OFFSET, BODY_HASH_OFFSET + 32))) {
            throw new GeneralSecurityException("finance terms mismatch");
        }
    }
}
