package com.dalsalin.node;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the key-rebuild intent and action hashes and checks a key-rebuild challenge frame
 * against the expected account, device, credential and hash terms.
 */
final class KeyRebuildProof {
    private KeyRebuildProof() {}

    static int action(String action) throws GeneralSecurityException {
        if ("APPLY".equals(action)) return 26;
        if ("EXECUTE".equals(action)) return 27;
        if ("CANCEL".equals(action)) return 28;
        throw invalid();
    }

    static String purpose(String action) throws GeneralSecurityException {
        action(action);
        return "POST /api/node/mobile/v1/auth/key-rebuild/"
                + action.toLowerCase(Locale.ROOT) + "/commit";
    }

    static String nullable(JSONObject object, String name) throws JSONException {
        return object.isNull(name) ? "" : object.getString(name);
    }

    /** Validates the intent fields and hashes their canonical text form. */
    static byte[] intentHash(int accountId, String deviceId,
            JSONObject intent) throws GeneralSecurityException {
        try {
            if (accountId <= 0 || intent.length() != 7) throw invalid();
            RecoveryScope.uuid(deviceId);
            RecoveryScope.uuid(intent.getString("request_id"));
            JSONObject next = intent.getJSONObject("next_credential");
            RecoveryScope.uuid(next.getString("credential_id"));
            if (next.length() != 3) throw invalid();
            for (String name : new String[]{"signing_public_key", "encryption_public_key"}) {
                if (!next.getString(name).matches("[0-9a-f]{64}")) throw invalid();
            }
            String previousCredential = nullable(intent, "previous_credential");
            String previousWallet = nullable(intent, "previous_wallet");
            String nextWallet = nullable(intent, "next_wallet");
            if (!previousCredential.isEmpty()) {
                RecoveryScope.uuid(previousCredential);
            }
            if (!previousWallet.isEmpty() && !previousWallet.matches("[0-9a-f]{64}")
                    || !nextWallet.isEmpty() && !nextWallet.matches("[0-9a-f]{64}")) {
                throw invalid();
            }
            boolean kindMatches = "RECOVERY".equals(intent.getString("kind"))
                    && !previousCredential.isEmpty()
                    && previousWallet.equals(nextWallet)
                    || "WALLET_AND_RECOVERY".equals(intent.getString("kind"))
                    && !previousWallet.isEmpty()
                    && !nextWallet.isEmpty()
                    && !previousWallet.equals(nextWallet);
            if (!kindMatches) throw invalid();
            String backup = nullable(intent, "wallet_backup_json");
            if ((backup.isEmpty() != nextWallet.isEmpty()) || backup.length() > 4096) {
                throw invalid();
            }
            String backupDigest = backup.isEmpty() ? "" : RecoveryScope.hex(
                    sha(backup.getBytes(StandardCharsets.UTF_8)));
            String canonical = "DalsaLin/KeyRebuild/Intent/v1\n"
                    + "account=" + accountId + "\n"
                    + "device=" + deviceId + "\n"
                    + "request=" + intent.getString("request_id") + "\n"
                    + "kind=" + intent.getString("kind") + "\n"
                    + "previous_credential=" + previousCredential + "\n"
                    + "previous_wallet=" + previousWallet + "\n"
                    + "next_credential=" + next.getString("credential_id") + "\n"
                    + "signing_public_key=" + next.getString("signing_public_key") + "\n"
                    + "encryption_public_key=" + next.getString("encryption_public_key") + "\n"
                    + "next_wallet=" + nextWallet + "\n"
                    + "wallet_backup_sha256=" + backupDigest + "\n";
            return sha(canonical.getBytes(StandardCharsets.UTF_8));
        } catch (JSONException error) {
            throw invalid();
        }
    }

    static byte[] actionHash(byte[] intentHash, String action, String nonceText)
            throws GeneralSecurityException {
        long nonce;
        try { nonce = Long.parseLong(nonceText); }
        catch (RuntimeException error) { throw invalid(); }
        if (intentHash == null || intentHash.length != 32 || nonce < 0L ||
                !Long.toString(nonce).equals(nonceText) ||
                (("APPLY".equals(action) && nonce != 0L)) ||
                (("EXECUTE".equals(action) && nonce == 0L))) {
            throw invalid();
        }
        byte[] label = "DalsaLin/KeyRebuild/Action/v1\u0000".getBytes(StandardCharsets.UTF_8);
        return sha(ByteBuffer.allocate(label.length + 41).put(label)
                .put(intentHash).put((byte) action(action)).putLong(nonce).array());
    }

    static void require(byte[] frame, int accountId, String deviceId,
            String credentialVersion, String requestId, String credentialId,
            byte[] signingHash, String action, byte[] actionHash)
            throws GeneralSecurityException {
        byte[] domain = "dalsalin-node-device-proof-v1\u0000".getBytes(StandardCharsets.US_ASCII);
        if (frame == null || frame.length != domain.length + 141
                || !Arrays.equals(domain, Arrays.copyOf(frame, domain.length))
                || frame[domain.length] != action(action) || accountId <= 0
                || signingHash == null || signingHash.length != 32
                || actionHash == null || actionHash.length != 32) throw invalid();
        ByteBuffer input = ByteBuffer.wrap(frame, domain.length + 1, 140);
        if (input.getInt() != accountId || !RecoveryScope.getUuid(input).equals(RecoveryScope.uuid(deviceId))
                || input.getLong() != RecoveryManagementProof.version(credentialVersion)
                || !RecoveryScope.getUuid(input).equals(RecoveryScope.uuid(requestId))
                || !RecoveryScope.getUuid(input).equals(RecoveryScope.uuid(credentialId))) {
            throw invalid();
        }
        byte[] actualKey = new byte[32], actualHash = new byte[32];
        input.get(actualKey); input.get(actualHash);
        long notBefore = input.getLong(), notAfter = input.getLong();
        if (!MessageDigest.isEqual(actualKey, signingHash) || !MessageDigest.isEqual(actualHash, actionHash)
                || notBefore < 0 || notAfter <= notBefore || notAfter - notBefore > 240_000_000L) {
            throw invalid();
        }
    }

    static byte[] sha(byte[] bytes) throws GeneralSecurityException {
        return MessageDigest.getInstance("SHA-256").digest(bytes);
    }

    static GeneralSecurityException invalid() {
        return new GeneralSecurityException("Key rebuild proof unavailable");
    }
}
