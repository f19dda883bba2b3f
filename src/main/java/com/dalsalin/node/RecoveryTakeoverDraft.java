/*
 * Runs one device-recovery takeover on this device, keyed by a request id, and keeps its progress
 * in an encrypted per-request journal. Each instance entry point runs inside journal.locked for
 * the request, reads the entries written by earlier steps, checks them again, and saves its own
 * output. The calls must come in order: importCode first, then read or resultProof, then
 * prepareContext, then signChallenge, then readCommitProof or accept. Validation and JSON failures
 * surface as the same generic GeneralSecurityException, and byte arrays read from the journal are
 * zeroed on every exit path.
 */
package com.dalsalin.node;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

final class RecoveryTakeoverDraft {
    /**
     * Grace period for requireFreshContext: a context that expired less than 30 seconds before now
     * is still treated as fresh.
     */
    private static final long CLOCK_SKEW_MS = 30_000L;

    private final Context context;
    private final String apiBase;
    private final UUID request;
    private final String keyId;
    private final RecoveryJournal journal;

    /**
     * Derives the journal scope from the API base and the current device public key, so the
     * journal is bound to both. The request id must parse as a UUID or construction fails. Only
     * the application context is kept.
     */
    RecoveryTakeoverDraft(Context context, String apiBase, String requestId)
            throws GeneralSecurityException {
        this.context = context.getApplicationContext();
        byte[] publicKey = DeviceIdentity.readPublicKey();
        RecoveryDraftScope scope = new RecoveryDraftScope(apiBase, publicKey);
        this.apiBase = scope.apiBase;
        this.request = RecoveryScope.uuid(requestId);
        this.keyId = scope.keyId;
        this.journal = new RecoveryJournal(this.context, scope.digest,
                scope::aad, true);
    }

    /**
     * Decodes the draft code, builds a five-field actor record for this device (request,
     * normalized email, Android id, public key, credential descriptor), and saves it together with
     * the raw draft. It returns the same view as read(), which also creates the prepare proof.
     */
    String importCode(String draftCode, String email) throws GeneralSecurityException {
        return journal.locked(request, () -> {
            byte[] draft = RecoveryVault.decodeDraft(draftCode);
            try {
                // The draft must be exactly 48 bytes: signChallenge reads the old credential UUID
                // from bytes 0 to 15 and the recovery seed from bytes 16 to 47.
                if (draft == null || draft.length != 48) throw unavailable();
                JSONObject actor = new JSONObject()
                        .put("requestId", request.toString())
                        .put("email", RecoveryTakeoverProof.email(email))
                        .put("androidId", DeviceBindingId.readAndroidId(context))
                        .put("publicKeySpki",
                                Base64.encodeToString(DeviceIdentity.readPublicKey(),
                                        Base64.NO_WRAP))
                        .put("credential",
                                new JSONObject(RecoveryVault.descriptor(draft, 0)));
                // read() and later steps need both "actor" and "previous". If only one of them is
                // present, they fail rather than report an unprepared state.
                journal.save(request, "actor",
                        actor.toString().getBytes(StandardCharsets.UTF_8));
                journal.save(request, "previous", draft);
                return publicDraft(actor, draft);
            } catch (JSONException error) {
                throw unavailable();
            } finally {
                // The decoded draft is zeroed after it has been saved or rejected, including when
                // JSON building throws.
                if (draft != null) Arrays.fill(draft, (byte) 0);
            }
        });
    }

    /**
     * Returns {"prepared":false} only when neither entry exists. If both exist, it re-validates
     * them through publicDraft, and any other combination fails.
     */
    String read() throws GeneralSecurityException {
        return journal.locked(request, () -> {
            byte[] previous = journal.read(request, "previous");
            byte[] actor = journal.read(request, "actor");
            try {
                if (previous == null && actor == null) {
                    return "{\"prepared\":false}";
                }
                if (previous == null || actor == null) throw unavailable();
                return publicDraft(json(actor), previous);
            } catch (JSONException error) {
                throw unavailable();
            } finally {
                wipe(previous); wipe(actor);
            }
        });
    }

    /**
     * Checks the stored actor again against the current device: exactly five keys, a 48-byte
     * draft, the same request, an email already in normalized form, the current Android id and
     * public key, and a credential descriptor equal to the one in the draft. A journal whose
     * device identity no longer matches therefore fails here. It then returns the public view with
     * the prepare signature.
     */
    private String publicDraft(JSONObject actor, byte[] previous)
            throws GeneralSecurityException, JSONException {
        if (actor.length() != 5 || previous.length != 48
                || !request.toString().equals(actor.getString("requestId"))
                || !actor.getString("email").equals(
                RecoveryTakeoverProof.email(actor.getString("email")))
                || !actor.getString("androidId").equals(
                DeviceBindingId.readAndroidId(context))
                || !actor.getString("publicKeySpki").equals(
                Base64.encodeToString(DeviceIdentity.readPublicKey(),
                        Base64.NO_WRAP))
                || !RecoveryVault.sameDescriptor(actor.getJSONObject("credential"),
                new JSONObject(RecoveryVault.descriptor(previous, 0)))) {
            throw unavailable();
        }
        // The prepare signature is created once and cached under "prepareproof", so repeated reads
        // return the same signature bytes instead of signing again.
        byte[] proof = journal.read(request, "prepareproof");
        try {
            if (proof == null) {
                proof = DeviceIdentity.signRecoveryTakeoverPrepare(request.toString(),
                        actor.getJSONObject("credential").getString("credential_id"),
                        actor.getString("email"), actor.getString("androidId"));
                journal.save(request, "prepareproof", proof);
            }
            return new JSONObject()
                    .put("prepared", true)
                    .put("requestId", request.toString())
                    .put("credentialId",
                            actor.getJSONObject("credential").getString("credential_id"))
                    .put("email", actor.getString("email"))
                    .put("androidId", actor.getString("androidId"))
                    .put("publicKeySpki", actor.getString("publicKeySpki"))
                    .put("signatureDer", Base64.encodeToString(proof, Base64.NO_WRAP))
                    .toString();
        } finally {
            wipe(proof);
        }
    }

    /**
     * Takes the validated public view, drops "prepared", and signs the result message over the
     * same request, credential, email and Android id. Nothing is cached, so each call produces a
     * fresh signature.
     */
    String resultProof() throws GeneralSecurityException {
        return journal.locked(request, () -> {
            byte[] actor = journal.read(request, "actor");
            byte[] previous = journal.read(request, "previous");
            byte[] signature = null;
            try {
                if (actor == null || previous == null) throw unavailable();
                JSONObject view = new JSONObject(publicDraft(json(actor), previous));
                view.remove("prepared");
                signature = DeviceIdentity.signRecoveryTakeoverResult(request.toString(),
                        view.getString("credentialId"), view.getString("email"),
                        view.getString("androidId"));
                // Replaces the prepare signature that publicDraft put in the view with the result
                // signature.
                view.put("signatureDer", Base64.encodeToString(signature, Base64.NO_WRAP));
                return view.toString();
            } catch (JSONException error) {
                throw unavailable();
            } finally {
                wipe(actor); wipe(previous); wipe(signature);
            }
        });
    }

    /**
     * The size limit is checked before taking the lock. The context must pass requireContext with
     * the freshness check. A null walletBackup is passed to the vault as null, not as JSON text.
     */
    String prepareContext(String contextJson) throws GeneralSecurityException {
        if (contextJson == null || contextJson.length() > 6144) {
            throw unavailable();
        }
        return journal.locked(request, () -> {
            byte[] previous = journal.read(request, "previous");
            byte[] actor = journal.read(request, "actor");
            try {
                if (previous == null || actor == null) throw unavailable();
                publicDraft(json(actor), previous);
                JSONObject session = new JSONObject(contextJson);
                requireContext(session, previous, true);
                // The context is saved before prepareTakeover runs. If the vault call throws,
                // "context" exists without "next", and signChallenge fails until this step
                // succeeds.
                journal.save(request, "context",
                        session.toString().getBytes(StandardCharsets.UTF_8));
                String next = vault(session).prepareTakeover(request, previous,
                        session.getJSONObject("credential").toString(),
                        session.isNull("walletBackup") ? null
                                : session.getJSONObject("walletBackup").toString());
                journal.save(request, "next", next.getBytes(StandardCharsets.UTF_8));
                return next;
            } catch (JSONException error) {
                throw unavailable();
            } finally {
                wipe(previous); wipe(actor);
            }
        });
    }

    /**
     * Requires the saved context, which must still be fresh, the two-key "next" state and a
     * two-key challenge object holding "challenge" and "newDeviceSigningPayload". The native code
     * signs the expected terms with the recovery seed and returns messageHex and
     * recoverySignature. The challenge is saved on every successful call, but the commit proof is
     * built only on the first one and later calls return the cached proof.
     */
    String signChallenge(String challengeJson) throws GeneralSecurityException {
        if (challengeJson == null || challengeJson.length() > 8192) {
            throw unavailable();
        }
        return journal.locked(request, () -> {
            byte[] previous = null;
            byte[] session = null;
            byte[] nextState = null;
            byte[] recovery = null;
            byte[] payload = null;
            byte[] proof = null;
            byte[] signature = null;
            try {
                previous = journal.read(request, "previous");
                session = journal.read(request, "context");
                nextState = journal.read(request, "next");
                if (previous == null || session == null || nextState == null) {
                    throw unavailable();
                }
                JSONObject context = json(session);
                JSONObject next = json(nextState);
                JSONObject challenge = new JSONObject(challengeJson);
                requireContext(context, previous, true);
                if (next.length() != 2 || challenge.length() != 2) {
                    throw unavailable();
                }
                JSONObject expected = expected(context, next);
                // Copies the 32-byte recovery seed out of the draft so that it can be wiped on its
                // own in the finally block.
                recovery = Arrays.copyOfRange(previous, 16, 48);
                JSONObject signed = new JSONObject(nativeTakeoverProof(recovery,
                        RecoveryVault.uuidAt(previous, 0).toString(),
                        challenge.getJSONObject("challenge").toString(),
                        expected.toString(), System.currentTimeMillis() / 1000L));
                // The message the native code signed must match the server's
                // newDeviceSigningPayload byte for byte, compared through their Base64 forms. A
                // mismatch stops the call before the device key signs anything.
                payload = unhex(signed.getString("messageHex"));
                if (!Base64.encodeToString(payload, Base64.NO_WRAP).equals(
                        challenge.getString("newDeviceSigningPayload"))) {
                    throw unavailable();
                }
                journal.save(request, "challenge",
                        challenge.getJSONObject("challenge").toString()
                                .getBytes(StandardCharsets.UTF_8));
                proof = journal.read(request, "commitproof");
                if (proof == null) {
                    signature = DeviceIdentity.signRecoveryTakeoverCommit(payload);
                    proof = new JSONObject()
                            .put("requestId", request.toString())
                            .put("recoverySignature",
                                    signed.getString("recoverySignature"))
                            .put("signatureDer",
                                    Base64.encodeToString(signature, Base64.NO_WRAP))
                            .toString().getBytes(StandardCharsets.UTF_8);
                    journal.save(request, "commitproof", proof);
                }
                // The string is built before the finally block zeroes the proof array.
                return new String(proof, StandardCharsets.UTF_8);
            } catch (JSONException | IllegalArgumentException error) {
                throw unavailable();
            } finally {
                wipe(previous); wipe(session); wipe(nextState); wipe(recovery);
                wipe(payload); wipe(proof); wipe(signature);
            }
        });
    }

    /**
     * Returns the cached commit proof, or {"prepared":false} if signChallenge has not stored one.
     * The context is checked without the freshness test, so the proof can still be read after the
     * context has expired.
     */
    String readCommitProof() throws GeneralSecurityException {
        return journal.locked(request, () -> {
            byte[] proof = journal.read(request, "commitproof");
            byte[] previous = journal.read(request, "previous");
            byte[] session = journal.read(request, "context");
            try {
                if (proof == null) return "{\"prepared\":false}";
                if (previous == null || session == null) throw unavailable();
                requireContext(json(session), previous, false);
                return new String(proof, StandardCharsets.UTF_8);
            } catch (JSONException error) {
                throw unavailable();
            } finally {
                wipe(proof); wipe(previous); wipe(session);
            }
        });
    }

    /**
     * Accepts only a receipt with exactly seven keys, status DEVICE_RECOVERED, and the same
     * request, account and device as the saved context. Its keyVersion must be above 1 and its
     * credentialId must equal the next credential's id. Only then is the receipt saved and the
     * vault told to accept the new credential.
     */
    void accept(String receiptJson) throws GeneralSecurityException {
        if (receiptJson == null || receiptJson.length() > 1024) throw unavailable();
        journal.locked(request, () -> {
            byte[] session = journal.read(request, "context");
            byte[] nextState = journal.read(request, "next");
            byte[] proof = journal.read(request, "commitproof");
            byte[] previous = journal.read(request, "previous");
            try {
                if (session == null || nextState == null || proof == null
                        || previous == null) throw unavailable();
                JSONObject context = json(session);
                JSONObject next = json(nextState);
                JSONObject receipt = new JSONObject(receiptJson);
                requireContext(context, previous, false);
                if (receipt.length() != 7
                        || !"DEVICE_RECOVERED".equals(receipt.getString("status"))
                        || !request.toString().equals(receipt.getString("requestId"))
                        || context.getInt("accountId") != receipt.getInt("accountId")
                        || !context.getString("deviceId").equals(
                        receipt.getString("deviceId")) || receipt.getLong("keyVersion") <= 1L
                        || !next.getJSONObject("nextCredential").getString("credential_id").equals(
                        receipt.getString("credentialId"))) throw unavailable();
                // issued_at is in seconds and committedAt in milliseconds. For example, issued_at
                // 1000 requires committedAt to be at least 1,000,000 ms. A missing challenge entry
                // makes json throw, which becomes the generic failure.
                if (RecoveryDisplayGrant.timestamp(receipt.getString("committedAt"))
                        < json(journal.read(request, "challenge")).getLong("issued_at") * 1000L) {
                    throw unavailable();
                }
                journal.save(request, "receipt",
                        receipt.toString().getBytes(StandardCharsets.UTF_8));
                vault(context).acceptTakeover(request,
                        next.getJSONObject("nextCredential").toString());
            } catch (JSONException error) {
                throw unavailable();
            } finally {
                wipe(session); wipe(nextState); wipe(proof); wipe(previous);
            }
            // locked needs a return value, and this step has nothing to return.
            return null;
        });
    }

    /**
     * The context must have exactly eight keys, so walletBackup must be present even when it is
     * null. The stored key id must equal the digest of the current public key and the context's
     * newDeviceKeyId. The deviceId and bindingRequestId are parsed only to reject non-UUID values.
     * expiresAt is always parsed, but only checked for freshness when fresh is true.
     */
    private void requireContext(JSONObject context, byte[] previous, boolean fresh)
            throws GeneralSecurityException, JSONException {
        if (context.length() != 8 || context.getInt("accountId") <= 0
                || !request.toString().equals(context.getString("requestId"))
                || !keyId.equals(digest(DeviceIdentity.readPublicKey()))
                || !keyId.equals(context.getString("newDeviceKeyId"))
                || !RecoveryVault.sameDescriptor(context.getJSONObject("credential"),
                new JSONObject(RecoveryVault.descriptor(previous, 0)))) {
            throw unavailable();
        }
        RecoveryScope.uuid(context.getString("deviceId"));
        RecoveryScope.uuid(context.getString("bindingRequestId"));
        long expires = RecoveryDisplayGrant.timestamp(context.getString("expiresAt"));
        if (fresh) requireFreshContext(expires, System.currentTimeMillis());
        if (!context.isNull("walletBackup")
                && !(context.get("walletBackup") instanceof JSONObject)) {
            throw unavailable();
        }
    }

    /**
     * Both times must be positive, the expiry must be later than now minus 30 s, and no more than
     * 270 s ahead. With now at 1,000,000 ms, an expiry of 970,000 is rejected, 970,001 and
     * 1,270,000 pass, and 1,270,001 is rejected.
     */
    static void requireFreshContext(long expiresAtMs, long nowMs)
            throws GeneralSecurityException {
        if (expiresAtMs <= 0L || nowMs <= 0L
                || expiresAtMs <= nowMs - CLOCK_SKEW_MS
                || expiresAtMs - nowMs > 270000L) {
            throw unavailable();
        }
    }

    /**
     * Builds the snake_case terms the native proof binds to. A wallet backup must exist in both
     * the context and the next state or in neither. The backup is represented by its SHA-256 hex
     * digest and the expiry by whole seconds.
     */
    private JSONObject expected(JSONObject context, JSONObject next)
            throws JSONException, GeneralSecurityException {
        String backup = next.isNull("nextWalletBackupJson") ? null
                : next.getString("nextWalletBackupJson");
        if (context.isNull("walletBackup") != (backup == null)) throw unavailable();
        return new JSONObject()
                .put("account_id", context.getInt("accountId"))
                .put("device_id", context.getString("deviceId"))
                .put("credential_id",
                        context.getJSONObject("credential").getString("credential_id"))
                .put("request_id", request.toString())
                .put("binding_request_id", context.getString("bindingRequestId"))
                .put("new_device_key_id", keyId)
                .put("next_credential", next.getJSONObject("nextCredential"))
                .put("next_wallet_backup_digest", backup == null ? JSONObject.NULL
                        : digest(backup.getBytes(StandardCharsets.UTF_8)))
                .put("expires_at",
                        RecoveryDisplayGrant.timestamp(context.getString("expiresAt")) / 1000L);
    }

    /**
     * Creates a new vault for each call, scoped to the API base, account and device from the given
     * context.
     */
    private RecoveryVault vault(JSONObject context)
            throws GeneralSecurityException, JSONException {
        return new RecoveryVault(this.context, apiBase, context.getInt("accountId"),
                context.getString("deviceId"));
    }

    /**
     * Hex-encoded SHA-256. The same form is used for the device key id and the wallet backup
     * digest.
     */
    private static String digest(byte[] bytes) throws GeneralSecurityException {
        return RecoveryScope.hex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    /**
     * Accepts only non-empty, even-length lowercase hex of at most 8192 characters. For example,
     * "0aff" becomes the two bytes 0x0a and 0xff.
     */
    private static byte[] unhex(String value) throws GeneralSecurityException {
        if (value == null || value.length() > 8192 || !value.matches("(?:[0-9a-f]{2})+")) {
            throw unavailable();
        }
        byte[] output = new byte[value.length() / 2];
        for (int index = 0; index < output.length; index++) {
            int offset = index * 2;
            output[index] = (byte) Integer.parseInt(value.substring(offset, offset + 2), 16);
        }
        return output;
    }

    /**
     * Missing journal state is reported as a JSONException, so callers map it to the generic
     * failure along with malformed JSON.
     */
    private static JSONObject json(byte[] bytes) throws JSONException {
        if (bytes == null) throw new JSONException("Recovery state missing");
        return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
    }

    private static void wipe(byte[] bytes) {
        if (bytes != null) Arrays.fill(bytes, (byte) 0);
    }

    /**
     * Every rejection uses this one message, so callers cannot tell which check failed.
     */
    private static GeneralSecurityException unavailable() {
        return new GeneralSecurityException("Device recovery unavailable");
    }

    /**
     * Implemented in native code. Its JSON result must contain messageHex and recoverySignature,
     * and the time argument is whole Unix seconds.
     */
    private static native String nativeTakeoverProof(byte[] previousRecoverySeed,
                                                     String oldCredentialId, String challengeJson,
                                                     String expectedJson, long nowUnixSeconds);
}
