package com.dalsalin.node;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

/** Checks the task-mode binding inside a device-proof challenge. */
final class TaskModeProof {
    private static final byte[] DOMAIN =
            "dalsalin-node-device-proof-v1\0".getBytes(StandardCharsets.UTF_8);

    static void requireChallenge(byte[] challenge, String mode, String revision)
            throws GeneralSecurityException {
        // Layout: the 28-byte DOMAIN, then 141 bytes, 169 in total. The byte just after DOMAIN
        // must be 15. The revision must be a decimal with no leading zero and up to 19 digits.
        if (challenge == null || challenge.length != DOMAIN.length + 141
                || challenge[DOMAIN.length] != 15
                || !Arrays.equals(DOMAIN,
                Arrays.copyOf(challenge, DOMAIN.length))
                || (!"MANUAL".equals(mode) && !"AUTO".equals(mode))
                || revision == null || !revision.matches("0|[1-9][0-9]{0,18}")) {
            throw new GeneralSecurityException("invalid task mode");
        }
        final long revisionNumber;
        try {
            // Nineteen digits can exceed Long.MAX_VALUE, so a failed parse is rejected the same
            // way.
            revisionNumber = Long.parseLong(revision);
        } catch (NumberFormatException error) {
            throw new GeneralSecurityException("invalid task mode");
        }
        if (revisionNumber == Long.MAX_VALUE) { throw new GeneralSecurityException("invalid task mode"); }
        final byte[] body = ("dalsalin-node-task-mode-v1\0" + mode + "\0")
                .getBytes(StandardCharsets.UTF_8);
        // The request is the body followed by the big-endian 8-byte revision. E.g. "AUTO" and
        // revision 7 give 30 body bytes plus 00..07, 38 bytes in all.
        final byte[] request = ByteBuffer.allocate(body.length + 8)
                .put(body).putLong(revisionNumber).array();
        final byte[] expected = MessageDigest.getInstance("SHA-256").digest(request);
        // The digest must fill challenge bytes 121 to 152, which are DOMAIN.length+93 up to
        // DOMAIN.length+125.
        if (!MessageDigest.isEqual(expected, Arrays.copyOfRange(challenge,
                DOMAIN.length + 93, DOMAIN.length + 125))) {
            throw new GeneralSecurityException("invalid task mode");
        }
    }

    private TaskModeProof() {}
}
