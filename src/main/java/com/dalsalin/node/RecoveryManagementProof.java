/*
 * Checks that a device-proof message for a REGISTER, ROTATE or REVEAL action carries exactly the
 * values the caller expects, throwing a generic invalid error on the first mismatch. require
 * checks action code, size and domain prefix first, then the fields in layout order, then the
 * validity window. version is also used by the reconciliation message builder.
 */
package com.dalsalin.node;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

final class RecoveryManagementProof {

    /**
     * 30 bytes with its trailing NUL, so a whole message is 171 bytes.
     */
    private static final byte[] DOMAIN = "dalsalin-node-device-proof-v1\0".getBytes(StandardCharsets.US_ASCII);

    /**
     * Message after DOMAIN is 141 bytes: code byte, then big-endian accountId(4), deviceId(16), key
     * version(8), requestId(16), credentialId(16), signingHash(32), actionHash(32), notBefore(8),
     * notAfter(8). Every field must equal the caller's value.
     */
    static void require(byte[] message, int accountId, String deviceId, String keyVersion,
            String requestId, String credentialId, byte[] signingHash, String action, byte[] actionHash)
            throws GeneralSecurityException {
        int code;
        // Each action has a fixed code byte. Unknown actions get -1 and are rejected below.
        if ("REGISTER".equals(action)) {
            code = 23;
        } else if ("ROTATE".equals(action)) {
            code = 24;
        } else if ("REVEAL".equals(action)) {
            code = 25;
        } else {
            code = -1;
        }
        if (accountId <= 0 || code < 0 || message == null || message.length != DOMAIN.length + 141
                || !Arrays.equals(DOMAIN, Arrays.copyOf(message, DOMAIN.length))
                || message[DOMAIN.length] != code
                || signingHash == null || signingHash.length != 32
                || actionHash == null || actionHash.length != 32) {
            throw invalid();
        }
        // Covers bytes 1-60 after DOMAIN, the fixed fields before signingHash.
        ByteBuffer value = ByteBuffer.wrap(message, DOMAIN.length + 1, 60);
        // Reads follow the field order and the || chain stops at the first mismatch; a malformed
        // caller ID throws RecoveryScope's scope error instead of this class's.
        if (value.getInt() != accountId
                || !RecoveryScope.getUuid(value).equals(RecoveryScope.uuid(deviceId))
                || value.getLong() != version(keyVersion)
                || !RecoveryScope.getUuid(value).equals(RecoveryScope.uuid(requestId))
                || !RecoveryScope.getUuid(value).equals(RecoveryScope.uuid(credentialId))
                || !MessageDigest.isEqual(signingHash, Arrays.copyOfRange(
                        message,
                        DOMAIN.length + 61,
                        DOMAIN.length + 93))
                || !MessageDigest.isEqual(actionHash, Arrays.copyOfRange(
                        message,
                        DOMAIN.length + 93,
                        DOMAIN.length + 125))) {
            throw invalid();
        }
        ByteBuffer times = ByteBuffer.wrap(message, DOMAIN.length + 125, 16);
        long notBefore = times.getLong();
        long notAfter = times.getLong();
        // The window needs a non-negative start, an end strictly after it and a span of at most
        // 240,000,000: start 1,000 with end 240,001,000 passes, end 240,001,001 fails.
        if (notBefore < 0L || notAfter <= notBefore || notAfter - notBefore > 240_000_000L) {
            throw invalid();
        }
    }

    static long version(String value) throws GeneralSecurityException {
        // One to 19 digits without a leading zero; 9223372036854775808 matches the pattern but
        // exceeds Long.MAX_VALUE, so parseLong fails and it is rejected.
        if (value == null || !value.matches("[1-9][0-9]{0,18}")) throw invalid();
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException error) {
            throw invalid();
        }
    }

    private static GeneralSecurityException invalid() {
        return new GeneralSecurityException("Device recovery proof invalid");
    }

    private RecoveryManagementProof() {
    }
}
