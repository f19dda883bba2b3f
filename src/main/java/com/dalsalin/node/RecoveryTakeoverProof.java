package com.dalsalin.node;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * Builds the byte strings the device key signs for takeover prepare and result.
 */
final class RecoveryTakeoverProof {
    static String email(String value) throws GeneralSecurityException {
        if (value == null) throw RecoveryScope.invalid();
        String material = value.trim().toLowerCase(Locale.ROOT);
        if (material.length() > 254
                || !material.matches("[^\\s\\p{Cntrl}@]+@[^\\s\\p{Cntrl}@]+\\.[^\\s\\p{Cntrl}@]+")) {
            throw RecoveryScope.invalid();
        }
        return material;
    }

    static byte[] prepare(String request, String credentialId, String email,
                          String androidId, byte[] publicKey) throws GeneralSecurityException {
        return terms(false, request, credentialId, email, androidId, publicKey);
    }

    static byte[] result(String request, String credentialId, String email,
                         String androidId, byte[] publicKey) throws GeneralSecurityException {
        return terms(true, request, credentialId, email, androidId, publicKey);
    }

    private static byte[] terms(boolean result, String request, String credentialId, String email,
                                String androidId, byte[] publicKey)
            throws GeneralSecurityException {
        RecoveryScope.uuid(request);
        RecoveryScope.uuid(credentialId);
        if (!email(email).equals(email)
                || !DeviceBindingId.canonicalize(androidId).equals(androidId)
                || publicKey == null || publicKey.length == 0 || publicKey.length > 512) {
            throw RecoveryScope.invalid();
        }
        byte[] label = (result
                ? "POST /api/node/mobile/v1/auth/device-recovery/takeover/result\u0000"
                : "dalsalin-mobile-takeover-prepare-v1\u0000").getBytes(StandardCharsets.US_ASCII);
        byte[] emailBytes = email.getBytes(StandardCharsets.UTF_8);
        ByteBuffer output = ByteBuffer.allocate(label.length + 32 + emailBytes.length + 49);
        output.put(label);
        RecoveryScope.putUuid(output, RecoveryScope.uuid(request));
        RecoveryScope.putUuid(output, RecoveryScope.uuid(credentialId));
        output.put(emailBytes).put((byte) 0).put(androidId.getBytes(StandardCharsets.US_ASCII));
        output.put(MessageDigest.getInstance("SHA-256").digest(publicKey));
        return output.array();
    }

    private RecoveryTakeoverProof() {}
}
