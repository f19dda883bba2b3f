package com.dalsalin.node;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.UUID;

/** Binds recovery drafts to an API base and a key digest without retaining the key. */
final class RecoveryDraftScope {
    final String apiBase;
    final String keyId;
    final String digest;

    RecoveryDraftScope(String backendOrigin, byte[] publicKey) throws GeneralSecurityException {
        if (publicKey == null || publicKey.length == 0 || publicKey.length > 512) {
            throw RecoveryScope.invalid();
        }
        apiBase = RecoveryScope.base(backendOrigin);
        // Only the key's SHA-256 is kept, never the key bytes.
        keyId = sha256(publicKey);
        digest = sha256((
                "DalsaLin/DeviceRecovery/Draft/v1\n" + apiBase
                        + "\n" + keyId).getBytes(StandardCharsets.UTF_8));
    }

    byte[] aad(UUID generation, String kind) throws GeneralSecurityException {
        // A null generation throws NullPointerException here.
        RecoveryScope.uuid(generation.toString());
        // Lowercase letters only, so kind cannot hold a newline and shift the fields.
        if (kind == null || !kind.matches("[a-z]{1,16}")) {
            throw RecoveryScope.invalid();
        }
        return ("DalsaLin/DeviceRecovery/DraftProtected/v1\n"
                + digest + "\n" + generation + "\n" + kind)
                .getBytes(StandardCharsets.UTF_8);
    }

    private static String sha256(byte[] value) throws GeneralSecurityException {
        return RecoveryScope.hex(MessageDigest.getInstance("SHA-256").digest(value));
    }
}
