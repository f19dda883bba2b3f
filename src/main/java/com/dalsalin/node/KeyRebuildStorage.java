/*
 * Stores small JSON selector files in the app's no-backup directory, each pointing a recovery
 * scope, or the wallet, at a committed journal generation. Every read goes through read, which
 * caps each companion file at 4096 bytes, and then through verified, which opens that generation's
 * journal and checks its committed receipt and intent against the selector. activate builds a new
 * selector, verifies it, and checks the stored selectors and previous credential and wallet
 * against the server response. It then writes the wallet selector, if the response names a next
 * wallet, and the scope selector last. All entry points share the static LOCK, and activate also
 * takes a file lock.
 */
package com.dalsalin.node;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

final class KeyRebuildStorage {
    /**
     * In-process monitor around every selector read and write; Java monitors are reentrant, so
     * activate can call readWallet while holding it.
     */
    private static final Object LOCK = new Object();

    /**
     * Every selector and lock path is built from this canonical no-backup directory; a
     * canonicalization error or a missing directory both fail with invalid.
     */
    private static File root(Context context) throws GeneralSecurityException {
        try {
            File root = context.getApplicationContext().getNoBackupFilesDir().getCanonicalFile();
            if (!root.isDirectory()) {
                throw KeyRebuildProof.invalid();
            }
            return root;
        } catch (IOException exc) {
            throw KeyRebuildProof.invalid();
        }
    }

    private static AtomicFile file(Context context, String name) throws GeneralSecurityException {
        // Accepts only the wallet selector or one named by 64 lowercase hex digits, e.g.
        // "node-key-selector-wallet.json"; uppercase hex or any other name is rejected.
        if (!name.matches("node-key-selector-(wallet|[0-9a-f]{64})\\.json")) {
            throw KeyRebuildProof.invalid();
        }
        File path = new File(root(context), name);
        // The base name and the .bak and .new companion names AtomicFile may use must each pass
        // RecoveryStorage.canonical, so one bad companion rejects the whole selector.
        for (String suffix : new String[] {"", ".bak", ".new"}) {
            if (!RecoveryStorage.canonical(new File(path + suffix))) {
                throw KeyRebuildProof.invalid();
            }
        }
        return new AtomicFile(path);
    }

    private static JSONObject read(AtomicFile selector) throws GeneralSecurityException {
        File base = selector.getBaseFile();
        // Returns null only when none of the three files exists; a lone .bak or .new still goes on
        // to readFully.
        if (!base.exists() && !new File(base + ".bak").exists() && !new File(base + ".new").exists()) {
            return null;
        }
        for (String suffix : new String[] {"", ".bak", ".new"}) {
            // File.length() is 0 for a missing file, so absent companions pass the 4096-byte cap.
            if (new File(base + suffix).length() > 4096L) {
                throw KeyRebuildProof.invalid();
            }
        }
        try {
            return new JSONObject(
                    new String(selector.readFully(), StandardCharsets.UTF_8));
        } catch (Exception exc) {
            // Any read or parse failure becomes invalid, so a corrupt selector is never treated as
            // absent.
            throw KeyRebuildProof.invalid();
        }
    }

    private static void write(AtomicFile selector, JSONObject value)
            throws GeneralSecurityException {
        byte[] bytes = value.toString().getBytes(StandardCharsets.UTF_8);
        FileOutputStream output = null;
        try {
            output = selector.startWrite();
            output.write(bytes);
            selector.finishWrite(output);
            // Reads the committed file back and compares it with the written bytes using
            // MessageDigest.isEqual; a mismatch fails the call.
            if (!MessageDigest.isEqual(selector.readFully(), bytes)) {
                throw KeyRebuildProof.invalid();
            }
        } catch (IOException exc) {
            // output is null when startWrite itself threw, in which case there is no stream to
            // pass to failWrite.
            if (output != null) {
                selector.failWrite(output);
            }
            throw KeyRebuildProof.invalid();
        }
    }

    /**
     * Only base, account and device are read here; generation and credential are checked by
     * verified.
     */
    private static RecoveryScope scope(JSONObject selector) throws GeneralSecurityException {
        try {
            return new RecoveryScope(
                    selector.getString("base"),
                    selector.getInt("account"),
                    selector.getString("device"));
        } catch (JSONException exc) {
            throw KeyRebuildProof.invalid();
        }
    }

    /**
     * Opens the journal for a given generation under the scope's digest, passing scope::aad as a
     * method reference.
     */
    static RecoveryJournal generation(
            Context context,
            RecoveryScope scope,
            UUID generation)
            throws GeneralSecurityException {
        return new RecoveryJournal(
                context,
                scope.digest,
                scope::aad,
                generation);
    }

    private static RecoveryJournal verified(
            Context context,
            JSONObject selector)
            throws GeneralSecurityException {
        byte[] receiptBytes = null;
        byte[] intentBytes = null;
        try {
            // Together with the five named reads below, this forces the keys to be exactly base,
            // account, device, generation and credential; any extra key is rejected.
            if (selector.length() != 5) {
                throw KeyRebuildProof.invalid();
            }
            RecoveryScope scope = scope(selector);
            UUID generation = RecoveryScope.uuid(
                    selector.getString("generation"));
            RecoveryJournal journal = generation(context, scope, generation);
            receiptBytes = journal.read(generation, "receipt");
            intentBytes = journal.read(generation, "intent");
            // Both the receipt and intent records of the generation are required.
            if (receiptBytes == null || intentBytes == null) {
                throw KeyRebuildProof.invalid();
            }
            JSONObject receipt = new JSONObject(
                    new String(receiptBytes, StandardCharsets.UTF_8));
            JSONObject intent = new JSONObject(
                    new String(intentBytes, StandardCharsets.UTF_8));
            // Trusts the selector only if the receipt's requestId is this generation, its state is
            // COMMITTED, its deviceId matches, the stored intent hashes like the intent embedded
            // in the receipt, and the selector's credential equals the intent's
            // next_credential.credential_id.
            if (!generation.toString().equals(receipt.getString("requestId"))
                    || !"COMMITTED".equals(receipt.getString("state"))
                    || !scope.device.toString().equals(receipt.getString("deviceId"))
                    || !MessageDigest.isEqual(
                            KeyRebuildProof.intentHash(
                                    scope.account,
                                    scope.device.toString(),
                                    intent),
                            KeyRebuildProof.intentHash(
                                    scope.account,
                                    scope.device.toString(),
                                    receipt.getJSONObject("intent")))
                    || !selector.getString("credential").equals(
                            intent.getJSONObject("next_credential")
                                    .getString("credential_id"))) {
                throw KeyRebuildProof.invalid();
            }
            return journal;
        } catch (JSONException exc) {
            throw KeyRebuildProof.invalid();
        } finally {
            // Raw record bytes are zeroed whether verification passed or failed.
            if (receiptBytes != null) {
                Arrays.fill(receiptBytes, (byte) 0);
            }
            if (intentBytes != null) {
                Arrays.fill(intentBytes, (byte) 0);
            }
        }
    }

    static RecoveryJournal recoveryJournal(Context context, RecoveryScope scope)
            throws GeneralSecurityException {
        synchronized (LOCK) {
            JSONObject selector = read(
                    file(context, "node-key-selector-" + scope.digest + ".json"));
            if (selector == null) {
                // With no selector on disk, a journal for the scope digest is opened with false
                // instead of a verified generation.
                return new RecoveryJournal(
                        context,
                        scope.digest,
                        scope::aad,
                        false);
            }
            // Keeps a file named for one digest from serving a selector whose fields produce
            // another scope.
            if (!scope(selector).digest.equals(scope.digest)) {
                throw KeyRebuildProof.invalid();
            }
            return verified(context, selector);
        }
    }

    static boolean hasWallet(Context context) throws GeneralSecurityException {
        synchronized (LOCK) {
            // True as soon as a wallet selector file exists and parses; the journal is not
            // verified here.
            return read(file(context, "node-key-selector-wallet.json")) != null;
        }
    }

    static byte[] readWallet(Context context) throws GeneralSecurityException {
        synchronized (LOCK) {
            JSONObject selector = read(file(context, "node-key-selector-wallet.json"));
            if (selector == null) {
                return null;
            }
            byte[] wallet = null;
            try {
                try {
                    wallet = verified(context, selector).read(
                            RecoveryScope.uuid(selector.getString("generation")),
                            "wallet");
                    // The wallet record must be present and exactly 32 bytes.
                    if (wallet == null || wallet.length != 32) {
                        throw KeyRebuildProof.invalid();
                    }
                    return wallet;
                } catch (JSONException exc) {
                    throw KeyRebuildProof.invalid();
                }
            } catch (Throwable exc) {
                // The key is handed to the caller on success, so it is only wiped on failure.
                if (wallet != null) {
                    Arrays.fill(wallet, (byte) 0);
                }
                throw exc;
            }
        }
    }

    static void activate(
            Context context,
            String base,
            RecoveryScope scope,
            UUID generation,
            JSONObject response)
            throws GeneralSecurityException {
        synchronized (LOCK) {
            // The lock file lives beside the selectors and must also pass the canonical check.
            File lockPath = new File(root(context), "node-key-selector.lock");
            if (!RecoveryStorage.canonical(lockPath)) {
                throw KeyRebuildProof.invalid();
            }
            // Cross-process lock held while both selector files are checked and rewritten.
            try (RandomAccessFile lockFile = new RandomAccessFile(lockPath, "rw");
                    FileLock ignored = lockFile.getChannel().lock()) {
                // Candidate selector built from the arguments and the response's next credential
                // id, in the same five-key shape verified requires.
                JSONObject selector = new JSONObject()
                        .put("base", RecoveryScope.base(base))
                        .put("account", scope.account)
                        .put("device", scope.device.toString())
                        .put("generation", generation.toString())
                        .put("credential", response.getJSONObject("next_credential")
                                .getString("credential_id"));
                // Verifying before any write means a generation that is not committed, or whose
                // credential differs, fails with both stored selectors untouched.
                RecoveryJournal next = verified(context, selector);
                AtomicFile active = file(context, "node-key-selector-" + scope.digest + ".json");
                AtomicFile wallet = file(context, "node-key-selector-wallet.json");
                // Both current selectors are read before either is rewritten.
                JSONObject current = read(active);
                JSONObject currentWallet = read(wallet);
                if (current != null) {
                    // An existing scope selector must itself verify and belong to the same scope
                    // digest.
                    verified(context, current);
                    if (!scope(current).digest.equals(scope.digest)) {
                        throw KeyRebuildProof.invalid();
                    }
                    // Only on a generation change must the response's previous_credential have an
                    // "active" record in the current journal whose descriptor names that
                    // credential; re-activating the same generation skips this.
                    if (!generation.toString().equals(current.getString("generation"))) {
                        String previous = KeyRebuildProof.nullable(response, "previous_credential");
                        byte[] previousDescriptor =
                                verified(context, current).read(
                                        RecoveryScope.uuid(previous),
                                        "active");
                        try {
                            if (previousDescriptor == null || !new JSONObject(
                                    RecoveryVault.rebuildDescriptor(previousDescriptor))
                                    .getString("credential_id").equals(previous)) {
                                throw KeyRebuildProof.invalid();
                            }
                        } finally {
                            if (previousDescriptor != null) {
                                Arrays.fill(previousDescriptor, (byte) 0);
                            }
                        }
                    }
                }
                // When next_wallet is null, wallet checks and the wallet write are skipped and the
                // wallet selector stays as it is.
                if (!response.isNull("next_wallet")) {
                    if (currentWallet != null) {
                        verified(context, currentWallet);
                        if (!scope(currentWallet).digest.equals(scope.digest)) {
                            throw KeyRebuildProof.invalid();
                        }
                        // On a generation change, the public key rebuilt from the stored wallet
                        // must equal the response's previous_wallet.
                        if (!generation.toString().equals(currentWallet.getString("generation"))) {
                            byte[] previousWallet = readWallet(context);
                            try {
                                if (previousWallet == null
                                        || !CardWallet.rebuildPublic(previousWallet)
                                        .equals(response.getString("previous_wallet"))) {
                                    throw KeyRebuildProof.invalid();
                                }
                            } finally {
                                if (previousWallet != null) {
                                    Arrays.fill(previousWallet, (byte) 0);
                                }
                            }
                        }
                    }
                    // The new generation's wallet record must rebuild to the advertised
                    // next_wallet public key.
                    byte[] next_wallet = next.read(generation, "wallet");
                    try {
                        if (next_wallet == null || !CardWallet.rebuildPublic(next_wallet)
                                .equals(response.getString("next_wallet"))) {
                            throw KeyRebuildProof.invalid();
                        }
                    } finally {
                        if (next_wallet != null) {
                            Arrays.fill(next_wallet, (byte) 0);
                        }
                    }
                    // The wallet selector is written before the scope selector, so a failure in
                    // this write leaves the scope selector on its old generation.
                    write(wallet, selector);
                }
                write(active, selector);
            } catch (IOException | JSONException exc) {
                // Lock, file and JSON errors all collapse into invalid.
                throw KeyRebuildProof.invalid();
            }
        }
    }

    /**
     * Static-only holder; never instantiated.
     */
    private KeyRebuildStorage() {
    }
}
