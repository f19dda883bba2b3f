/*
 * Builds the byte message for the reconcile request: the fixed request line, then the IDs and
 * identity hash in a fixed big-endian layout, with every input validated as it is written.
 */
package com.dalsalin.node;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.UUID;

final class RecoveryReconciliationProof {

    /**
     * Message is the path with its NUL, then 108 big-endian bytes: accountId(4), deviceId(16), key
     * version(8), requestId(16), stale(16), active(16), activeIdentity(32). The buffer is filled
     * exactly, so array() is the whole message.
     */
    static byte[] message(int accountId, String deviceId, String keyVersion, String requestId,
            String staleDevice, String activeDevice, byte[] activeIdentity) throws GeneralSecurityException {
        UUID stale = RecoveryScope.uuid(staleDevice);
        UUID active = RecoveryScope.uuid(activeDevice);
        // Stale and active devices must be distinct valid IDs and the identity exactly 32 bytes; a
        // bad deviceId, keyVersion or requestId aborts before any message is returned.
        if (accountId <= 0 || stale.equals(active) || activeIdentity == null
                || activeIdentity.length != 32) {
            throw RecoveryScope.invalid();
        }
        byte[] path = "POST /api/node/mobile/v1/auth/device-recovery/reconcile\0".getBytes(StandardCharsets.US_ASCII);
        ByteBuffer value = ByteBuffer.allocate(path.length + 108);
        value.put(path).putInt(accountId);
        RecoveryScope.putUuid(value, RecoveryScope.uuid(deviceId));
        // Same version rule as management proofs, 1 to Long.MAX_VALUE.
        value.putLong(RecoveryManagementProof.version(keyVersion));
        RecoveryScope.putUuid(value, RecoveryScope.uuid(requestId));
        RecoveryScope.putUuid(value, stale);
        RecoveryScope.putUuid(value, active);
        value.put(activeIdentity);
        return value.array();
    }

    private RecoveryReconciliationProof() {
    }
}
