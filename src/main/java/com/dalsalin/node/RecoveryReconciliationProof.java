package com.dalsalin.node;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.UUID;

final class RecoveryReconciliationProof {

    /**
     * Message is the path with its NUL, then 108 big-endian bytes: proofType(4), tenant(16), key
     * version(8), account(16), stale(16), active(16), activeIdentity(32). The buffer is filled
     * exactly, so array() is the whole message.
     */
    static byte[] message(int proofType, String tenant, String keyVersion, String account,
            String staleDevice, String activeDevice, byte[] activeIdentity) throws GeneralSecurityException {
        UUID stale = RecoveryScope.uuid(staleDevice);
        UUID active = RecoveryScope.uuid(activeDevice);
        // The stale and active devices must differ.
        if (proofType <= 0 || stale.equals(active) || activeIdentity == null
                || activeIdentity.length != 32) {
            throw RecoveryScope.invalid();
        }
        byte[] path = "POST /api/node/mobile/v1/auth/device-recovery/reconcile\0".getBytes(StandardCharsets.US_ASCII);
        ByteBuffer value = ByteBuffer.allocate(path.length + 108);
        value.put(path).putInt(proofType);
        RecoveryScope.putUuid(value, RecoveryScope.uuid(tenant));
        value.putLong(RecoveryManagementProof.version(keyVersion));
        RecoveryScope.putUuid(value, RecoveryScope.uuid(account));
        RecoveryScope.putUuid(value, stale);
        RecoveryScope.putUuid(value, active);
        value.put(activeIdentity);
        return value.array();
    }

    private RecoveryReconciliationProof() {
    }
}
