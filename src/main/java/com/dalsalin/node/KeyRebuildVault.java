/*
 * Carries one key-rebuild request through a journal that is saved on disk. prepare builds or
 * reloads a candidate credential seed, an optional wallet seed and its backup, then stores an
 * intent. prepareProof records the proof parameters under a proof id. sign checks a server signing
 * request against that record and the intent, then signs the frame with the device key, or reuses
 * the stored signature. accept checks a COMMITTED receipt, stores it, files the candidate seed
 * under the new credential id and activates it. Each public step runs inside journal.locked for
 * the request and re-runs validate, and sensitive byte arrays are zeroed in finally blocks.
 */
package com.dalsalin.node;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

final class KeyRebuildVault {
    private final Context context;
    /**
     * Normalized API base, used only when accept hands the result to KeyRebuildStorage.activate.
     */
    private final String base;
    private final RecoveryScope scope;
    /**
     * Request id that keys the lock and every per-request entry: actor, intent, candidate, wallet,
     * backup and receipt.
     */
    private final UUID request;
    /**
     * Journal for this scope and request; every read and save below goes through it.
     */
    private final RecoveryJournal journal;

    KeyRebuildVault(
        Context context,
        String apiBase,
        int accountId,
        String deviceId,
        String requestId
    ) throws GeneralSecurityException {
        // Only the application context is kept, so the vault holds no reference to a shorter-lived
        // Activity.
        this.context = context.getApplicationContext();
        base = RecoveryScope.base(apiBase);
        scope = new RecoveryScope(apiBase, accountId, deviceId);
        request = RecoveryScope.uuid(requestId);
        journal = KeyRebuildStorage.generation(this.context, scope, request);
    }

    /**
     * Compact JSON text as UTF-8, the form every JSON journal entry is written in so that json()
     * can parse it back.
     */
    private static byte[] bytes(JSONObject value) {
        return value.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * A missing entry fails as DATA_MISSING, while unparsable text fails as invalid proof data.
     * The raw bytes are zeroed on every path, success included, so only the parsed object outlives
     * the call.
     */
    private JSONObject json(UUID generation, String name) throws GeneralSecurityException {
        byte[] raw = journal.read(generation, name);
        try {
            if (raw == null) {
                throw new LocalKeyFailure(LocalKeyFailure.Kind.DATA_MISSING);
            }
            return new JSONObject(new String(raw, StandardCharsets.UTF_8));
        } catch (JSONException error) {
            throw KeyRebuildProof.invalid();
        } finally {
            if (raw != null) {
                Arrays.fill(raw, (byte) 0);
            }
        }
    }

    /**
     * Device identity public key as unwrapped Base64, the exact string stored in and compared
     * against actor.publicKeySpki.
     */
    private static String publicKey() throws GeneralSecurityException {
        return Base64.encodeToString(DeviceIdentity.readPublicKey(), Base64.NO_WRAP);
    }

    /**
     * Re-checks the stored state before any use. The actor must carry this device's key, the
     * intent must name this request, the candidate seed must rebuild to next_credential, and when
     * next_wallet is set the stored wallet seed must rebuild to it. Returns the stored intent.
     */
    private JSONObject validate() throws GeneralSecurityException {
        byte[] seed = null;
        try {
            JSONObject actor = json(request, "actor");
            JSONObject intent = json(request, "intent");
            if (!publicKey().equals(actor.getString("publicKeySpki"))
                || !request.toString().equals(intent.getString("request_id"))) {
                throw KeyRebuildProof.invalid();
            }
            KeyRebuildProof.intentHash(scope.account, scope.device.toString(), intent);

            seed = journal.read(request, "candidate");
            // A missing candidate or one that is not exactly 48 bytes is rejected before it
            // reaches rebuildDescriptor.
            if (seed == null || seed.length != 48) {
                throw KeyRebuildProof.invalid();
            }
            JSONObject descriptor =
                new JSONObject(RecoveryVault.rebuildDescriptor(seed));
            JSONObject next = intent.getJSONObject("next_credential");
            // The count check catches a next_credential with extra or missing keys even when the
            // three compared fields agree.
            if (descriptor.length() != next.length()) {
                throw KeyRebuildProof.invalid();
            }
            for (String field : new String[]{
                "credential_id", "signing_public_key", "encryption_public_key"
            }) {
                if (!descriptor.getString(field).equals(next.getString(field))) {
                    throw KeyRebuildProof.invalid();
                }
            }
            // isNull is true both for an absent key and for the JSONObject.NULL that prepare
            // writes when the device has no wallet.
            if (!intent.isNull("next_wallet")) {
                byte[] walletSeed = journal.read(request, "wallet");
                try {
                    if (walletSeed == null
                        || !CardWallet.rebuildPublic(walletSeed).equals(
                            intent.getString("next_wallet")
                        )) {
                        throw KeyRebuildProof.invalid();
                    }
                } finally {
                    if (walletSeed != null) {
                        Arrays.fill(walletSeed, (byte) 0);
                    }
                }
            }
            return intent;
        } catch (JSONException error) {
            // Missing or mistyped JSON fields all surface as the same invalid failure, while the
            // finally still zeroes the seed.
            throw KeyRebuildProof.invalid();
        } finally {
            if (seed != null) {
                Arrays.fill(seed, (byte) 0);
            }
        }
    }

    /**
     * exactDevice is capped at 16,384 characters before parsing. The whole body runs under the
     * request lock, so concurrent prepares for one request take turns.
     */
    String prepare(String kind, String exactDevice) throws GeneralSecurityException {
        if (exactDevice == null || exactDevice.length() > 16_384) {
            throw KeyRebuildProof.invalid();
        }
        return journal.locked(request, () -> {
            byte[] seed = null;
            byte[] wallet = null;
            byte[] backup = null;
            try {
                JSONObject device = new JSONObject(exactDevice);
                // Passes only when deviceId is this device and either kind is RECOVERY with
                // recoveryEligible true, or kind is WALLET_AND_RECOVERY with walletEligible true.
                // For example, kind "RECOVERY" with recoveryEligible false is rejected, and so is
                // any other kind string.
                if (!scope.device.toString().equals(device.getString("deviceId"))
                    || (!("RECOVERY".equals(kind) && device.getBoolean("recoveryEligible"))
                    && !("WALLET_AND_RECOVERY".equals(kind)
                    && device.getBoolean("walletEligible")))) {
                    throw KeyRebuildProof.invalid();
                }
                RecoveryManagementProof.version(device.getString("keyVersion"));
                // The actor is rewritten on every call, even for an already prepared request, so
                // validate always compares against the latest device snapshot.
                journal.save(request, "actor", bytes(new JSONObject()
                    .put("kind", kind)
                    .put("keyVersion", device.getString("keyVersion"))
                    .put("publicKeySpki", publicKey())
                    .put("previousCredential", device.get("credentialId"))
                    .put("previousWallet", device.get("walletPublicKey"))));
                // A stored intent means this request was already prepared; only re-validate it.
                byte[] existing = journal.read(request, "intent");
                // Only the presence of the entry matters here; validate re-reads and parses it,
                // and this copy is just zeroed.
                if (existing != null) {
                    try {
                        return validate().toString();
                    } finally {
                        Arrays.fill(existing, (byte) 0);
                    }
                }
                // Reusing a saved candidate means a retry after a partial run derives the same
                // next credential instead of a new one.
                seed = journal.read(request, "candidate");
                if (seed == null) {
                    seed = RecoveryVault.rebuildGenerate();
                    journal.save(request, "candidate", seed);
                }
                JSONObject created = new JSONObject(RecoveryVault.rebuildDescriptor(seed));
                String walletPublic = null;
                String backupJson = null;
                // Wallet material is only handled when the device reports an existing wallet
                // public key. The second argument to rebuildWalletSeed is true only for
                // WALLET_AND_RECOVERY.
                if (!device.isNull("walletPublicKey")) {
                    wallet = journal.read(request, "wallet");
                    if (wallet == null) {
                        wallet = CardWallet.rebuildWalletSeed(
                            context,
                            "WALLET_AND_RECOVERY".equals(kind)
                        );
                        journal.save(request, "wallet", wallet);
                    }
                    walletPublic = CardWallet.rebuildPublic(wallet);
                    // For RECOVERY the rebuilt wallet must keep the current public key, while
                    // WALLET_AND_RECOVERY may produce a different one.
                    if ("RECOVERY".equals(kind)
                        && !walletPublic.equals(device.getString("walletPublicKey"))) {
                        throw KeyRebuildProof.invalid();
                    }
                    // The backup is also cached. It is built from the candidate and wallet seeds
                    // and tied to this account and device.
                    backup = journal.read(request, "backup");
                    if (backup == null) {
                        backup = RecoveryVault.rebuildBackup(
                            seed,
                            wallet,
                            scope.account,
                            scope.device.toString()
                        ).getBytes(StandardCharsets.UTF_8);
                        journal.save(request, "backup", backup);
                    }
                    backupJson = new String(backup, StandardCharsets.UTF_8);
                }
                // Absent wallet values are written as JSONObject.NULL, so the keys are always
                // present and validate's isNull test sees them as empty.
                JSONObject intent = new JSONObject()
                    .put("request_id", request.toString())
                    .put("kind", kind)
                    .put("previous_credential", device.get("credentialId"))
                    .put("previous_wallet", device.get("walletPublicKey"))
                    .put("next_credential", created)
                    .put("next_wallet",
                        walletPublic == null ? JSONObject.NULL : walletPublic)
                    .put("wallet_backup_json",
                        backupJson == null ? JSONObject.NULL : backupJson);
                KeyRebuildProof.intentHash(scope.account, scope.device.toString(), intent);
                // The intent is saved first and then returned through validate, so the caller
                // receives exactly what was stored and checked.
                journal.save(request, "intent", bytes(intent));
                return validate().toString();
            } catch (JSONException error) {
                throw KeyRebuildProof.invalid();
            } finally {
                if (seed != null) {
                    Arrays.fill(seed, (byte) 0);
                }
                if (wallet != null) {
                    Arrays.fill(wallet, (byte) 0);
                }
                if (backup != null) {
                    Arrays.fill(backup, (byte) 0);
                }
            }
        });
    }

    /**
     * Fails as DATA_MISSING when prepare has not yet stored an actor for this request.
     */
    String read() throws GeneralSecurityException {
        return journal.locked(request, () -> validate().toString());
    }

    /**
     * proofId and session must parse as UUIDs, and keyVersion must pass the version check, all
     * before the lock is taken. Calling again with the same proofId overwrites its proofactor
     * record.
     */
    String prepareProof(
        String proofId,
        String phase,
        String revision,
        String session,
        String keyVersion
    ) throws GeneralSecurityException {
        UUID proof = RecoveryScope.uuid(proofId);
        RecoveryScope.uuid(session);
        RecoveryManagementProof.version(keyVersion);
        return journal.locked(request, () -> {
            try {
                JSONObject intent = validate();
                JSONObject actor = json(request, "actor");
                // The key version has to match the one recorded when prepare ran.
                if (!keyVersion.equals(actor.getString("keyVersion"))) {
                    throw KeyRebuildProof.invalid();
                }
                byte[] digest = KeyRebuildProof.intentHash(
                    scope.account,
                    scope.device.toString(),
                    intent
                );
                // Phase and revision go through actionHash before they are recorded, the same call
                // sign later makes.
                KeyRebuildProof.actionHash(digest, phase, revision);
                JSONObject proofActor = new JSONObject()
                    .put("phase", phase)
                    .put("revision", revision)
                    .put("sessionId", session)
                    .put("keyVersion", keyVersion)
                    .put("requestId", request.toString())
                    .put("proofId", proofId);
                journal.save(proof, "proofactor", bytes(proofActor));
                return intent.toString();
            } catch (JSONException error) {
                throw KeyRebuildProof.invalid();
            }
        });
    }

    /**
     * Turns a server signing request into a Base64 signature. All six recorded proof fields must
     * match the request exactly, and the payload must pass KeyRebuildProof.require before anything
     * is signed.
     */
    String sign(String proofId, String exactRequest) throws GeneralSecurityException {
        UUID proof = RecoveryScope.uuid(proofId);
        if (exactRequest == null || exactRequest.length() > 16_384) {
            throw KeyRebuildProof.invalid();
        }
        return journal.locked(request, () -> {
            byte[] frame = null;
            byte[] nonce = null;
            byte[] digest = null;
            try {
                JSONObject intent = validate();
                JSONObject proofActor = json(proof, "proofactor");
                JSONObject signRequest = new JSONObject(exactRequest);
                for (String field : new String[]{
                    "phase", "revision", "sessionId", "keyVersion", "requestId", "proofId"
                }) {
                    if (!proofActor.getString(field).equals(signRequest.getString(field))) {
                        throw KeyRebuildProof.invalid();
                    }
                }
                // purpose must be the one derived from the recorded phase. The intents are
                // compared by their intentHash digests using MessageDigest.isEqual.
                if (!scope.device.toString().equals(signRequest.getString("deviceId"))
                    || !KeyRebuildProof.purpose(proofActor.getString("phase"))
                    .equals(signRequest.getString("purpose"))
                    || !MessageDigest.isEqual(
                        KeyRebuildProof.intentHash(
                            scope.account,
                            scope.device.toString(),
                            intent
                        ),
                        KeyRebuildProof.intentHash(
                            scope.account,
                            scope.device.toString(),
                            signRequest.getJSONObject("intent")
                        )
                    )) {
                    throw KeyRebuildProof.invalid();
                }
                String encodedFrame = signRequest.getString("signingPayload");
                String encodedNonce = signRequest.getString("nonce");
                // 512 Base64 characters decode to at most 384 bytes of frame. 44 characters decode
                // to 31 to 33 bytes of nonce, depending on padding.
                if (encodedFrame.length() > 512 || encodedNonce.length() != 44) {
                    throw KeyRebuildProof.invalid();
                }
                // Malformed Base64 raises IllegalArgumentException, which the catch below turns
                // into invalid.
                frame = Base64.decode(encodedFrame, Base64.NO_WRAP);
                nonce = Base64.decode(encodedNonce, Base64.NO_WRAP);
                digest = KeyRebuildProof.actionHash(
                    KeyRebuildProof.intentHash(
                        scope.account,
                        scope.device.toString(),
                        intent
                    ),
                    proofActor.getString("phase"),
                    proofActor.getString("revision")
                );
                KeyRebuildProof.require(
                    frame,
                    scope.account,
                    scope.device.toString(),
                    proofActor.getString("keyVersion"),
                    proofId,
                    signRequest.getString("challengeId"),
                    nonce,
                    proofActor.getString("phase"),
                    digest
                );
                // The frame is saved before signing, because accept reads it back to re-verify the
                // closing signature.
                journal.save(proof, "frame", frame);
                // A stored signature is reused rather than signed again. If a retry brings a
                // different frame, that old signature fails verification and the call is rejected.
                byte[] signature = journal.read(proof, "signature");
                try {
                    if (signature == null) {
                        signature = DeviceIdentity.signKeyRebuild(
                            frame,
                            scope.account,
                            scope.device.toString(),
                            proofActor.getString("keyVersion"),
                            proofId,
                            signRequest.getString("challengeId"),
                            nonce,
                            proofActor.getString("phase"),
                            digest
                        );
                        journal.save(proof, "signature", signature);
                    }
                    verifySignature(frame, signature);
                    // The Base64 string is built before the finally zeroes the signature array.
                    return Base64.encodeToString(signature, Base64.NO_WRAP);
                } finally {
                    if (signature != null) {
                        Arrays.fill(signature, (byte) 0);
                    }
                }
            } catch (JSONException | IllegalArgumentException error) {
                throw KeyRebuildProof.invalid();
            } finally {
                if (frame != null) {
                    Arrays.fill(frame, (byte) 0);
                }
                if (nonce != null) {
                    Arrays.fill(nonce, (byte) 0);
                }
                if (digest != null) {
                    Arrays.fill(digest, (byte) 0);
                }
            }
        });
    }

    /**
     * Accepts only a COMMITTED receipt for this request, device and key version whose intent
     * hashes the same as the stored one. Its closing proof must be an EXECUTE proof with the same
     * revision and a frame and signature that verify.
     */
    void accept(String exactReceipt) throws GeneralSecurityException {
        if (exactReceipt == null || exactReceipt.length() > 16_384) {
            throw KeyRebuildProof.invalid();
        }
        journal.locked(request, () -> {
            byte[] seed = null;
            byte[] frame = null;
            byte[] signature = null;
            try {
                JSONObject intent = validate();
                JSONObject receipt = new JSONObject(exactReceipt);
                JSONObject actor = json(request, "actor");
                if (!"COMMITTED".equals(receipt.getString("state"))
                    || !request.toString().equals(receipt.getString("requestId"))
                    || !scope.device.toString().equals(receipt.getString("deviceId"))
                    || !actor.getString("keyVersion").equals(receipt.getString("keyVersion"))
                    || !MessageDigest.isEqual(
                        KeyRebuildProof.intentHash(
                            scope.account,
                            scope.device.toString(),
                            intent
                        ),
                        KeyRebuildProof.intentHash(
                            scope.account,
                            scope.device.toString(),
                            receipt.getJSONObject("intent")
                        )
                    )) {
                    throw KeyRebuildProof.invalid();
                }
                // The closing proof id comes from the receipt, so its proofactor, frame and
                // signature must already be in the journal from prepareProof and sign.
                UUID proof = RecoveryScope.uuid(receipt.getString("closureProofId"));
                JSONObject proofActor = json(proof, "proofactor");
                frame = journal.read(proof, "frame");
                if (frame == null
                    || !"EXECUTE".equals(proofActor.getString("phase"))
                    || !receipt.getString("revision").equals(proofActor.getString("revision"))) {
                    throw KeyRebuildProof.invalid();
                }
                signature = journal.read(proof, "signature");
                // A missing signature fails here, because verifySignature rejects null.
                verifySignature(frame, signature);
                // The stored receipt is rebuilt from local values. Only keyVersion, revision and
                // closedAt come from the server's copy.
                JSONObject complete = new JSONObject()
                    .put("requestId", request.toString())
                    .put("deviceId", scope.device.toString())
                    .put("state", "COMMITTED")
                    .put("closureProofId", proof.toString())
                    .put("intent", intent)
                    .put("keyVersion", receipt.getString("keyVersion"))
                    .put("revision", receipt.getString("revision"))
                    .put("closedAt", receipt.getString("closedAt"));
                // The receipt is saved before the seed is copied and activation runs.
                journal.save(request, "receipt", bytes(complete));
                // This candidate was already checked as 48 bytes by validate at the start of this
                // call.
                seed = journal.read(request, "candidate");
                UUID active =
                    RecoveryScope.uuid(
                        intent.getJSONObject("next_credential").getString("credential_id")
                    );
                // The seed is filed under the new credential id, turning the request's candidate
                // into the active entry for that credential.
                journal.save(active, "active", seed);
                KeyRebuildStorage.activate(
                    context,
                    base,
                    scope,
                    request,
                    intent
                );
                // The lock takes a value-returning task, and accept itself returns nothing.
                return null;
            } catch (JSONException error) {
                throw KeyRebuildProof.invalid();
            } finally {
                if (seed != null) {
                    Arrays.fill(seed, (byte) 0);
                }
                if (frame != null) {
                    Arrays.fill(frame, (byte) 0);
                }
                if (signature != null) {
                    Arrays.fill(signature, (byte) 0);
                }
            }
        });
    }

    /**
     * Checks that the frame was signed by the device identity key, using SHA256withECDSA over the
     * X.509-encoded public key. A null input or a signature longer than 80 bytes is rejected
     * before any crypto work.
     */
    private static void verifySignature(byte[] frame, byte[] signature)
        throws GeneralSecurityException {
        if (frame == null || signature == null || signature.length > 80) {
            throw KeyRebuildProof.invalid();
        }
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(
            new X509EncodedKeySpec(DeviceIdentity.readPublicKey())
        ));
        verifier.update(frame);
        if (!verifier.verify(signature)) {
            throw KeyRebuildProof.invalid();
        }
    }
}
