/*
 * Keeps small write-once records as files in one directory under the app's no-backup storage, each
 * sealed with AES-GCM under an Android Keystore key chosen by alias. The caller supplies
 * associated data through Aad. Locking and path building call Aad first, so an Aad that throws
 * rejects a bad generation or kind before any file is touched. save asks read whether a record
 * exists, writes nonce plus ciphertext through an AtomicFile, then reads it back to confirm.
 * locked serializes an operation within the process and across processes.
 */
package com.dalsalin.node;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class RecoveryJournal {

    /**
     * Returns the associated data bound into each record; locked and file also call it only for
     * its checks.
     */
    interface Aad {
        byte[] bytes(UUID generation, String kind) throws GeneralSecurityException;
    }

    interface Operation<T> {
        T run() throws GeneralSecurityException;
    }

    /**
     * Largest plaintext, 16384 bytes; a stored record adds a 12-byte nonce in front and a 16-byte
     * GCM tag, 28 bytes, so a full file is 16412 bytes.
     */
    private static final int MAX = 16 * 1024;
    /**
     * Static, so every journal in the process shares one monitor; the JVM throws
     * OverlappingFileLockException when one process tries to lock a file region it already holds,
     * so threads queue here first.
     */
    private static final Object LOCK = new Object();
    private final File directory;
    private final String digest;
    private final Aad aad;
    private final String alias;

    /**
     * Picks one of two fixed aliases and the matching fixed directory; digest must be 64 lowercase
     * hex characters, the form RecoveryScope builds from SHA-256, and it prefixes every record
     * name.
     */
    RecoveryJournal(Context context, String digest, Aad aad, boolean takeover) throws GeneralSecurityException {
        if (digest == null || !digest.matches("[0-9a-f]{64}")) throw unavailable();
        this.digest = digest;
        this.aad = aad;
        alias = takeover
                ? "dalsalin.node.device.takeover.aes.v1"
                : "dalsalin.node.device.recovery.aes.v1";
        File noBackup = context.getApplicationContext().getNoBackupFilesDir();
        directory = RecoveryStorage.directory(noBackup, takeover);
        // RecoveryStorage builds the directory from the canonical root, so the parent differs only
        // when the no-backup path is non-canonical, for example through a symlink; this is logged,
        // not rejected.
        if (!noBackup.getAbsoluteFile().equals(directory.getParentFile())) {
            Log.i("NodeDeviceRecovery", "native_storage_root_alias_normalized=true");
        }
    }

    /**
     * Alias and directory both carry the generation's string form, which RecoveryScope.uuid checks
     * first and which also fits RecoveryStorage's name pattern.
     */
    RecoveryJournal(Context context, String digest, Aad aad, UUID generation) throws GeneralSecurityException {
        RecoveryScope.uuid(generation.toString());
        if (digest == null || !digest.matches("[0-9a-f]{64}")) throw unavailable();
        this.digest = digest;
        this.aad = aad;
        alias = "dalsalin.node.key.generation." + generation;
        File noBackup = context.getApplicationContext().getNoBackupFilesDir();
        directory = RecoveryStorage.directory(noBackup, "node-key-generation-" + generation);
    }

    // Serializes the operation inside the process and, through the file lock, across processes.
    <T> T locked(UUID generation, Operation<T> operation) throws GeneralSecurityException {
        aad.bytes(generation, "lock");
        synchronized (LOCK) {
            File lockFile = new File(directory, "recovery-vault.lock");
            try {
                if (!canonical(lockFile)) throw unavailable();
                // lock() blocks until no other process holds the lock; try-with-resources releases
                // it before the monitor is left, even when the operation throws.
                try (RandomAccessFile raf = new RandomAccessFile(lockFile, "rw");
                     FileLock ignored = raf.getChannel().lock()) {
                    return operation.run();
                }
            } catch (IOException error) {
                throw new LocalKeyFailure(LocalKeyFailure.Kind.STORAGE_UNAVAILABLE);
            }
        }
    }

    private AtomicFile file(UUID generation, String kind) throws GeneralSecurityException {
        aad.bytes(generation, kind);
        File enforced = new File(directory, digest + "-" + generation + "-" + kind + ".bin");
        // AtomicFile may use the .bak and .new companions, so all three names must be canonical.
        if (!canonical(enforced)
                || !canonical(new File(enforced + ".bak"))
                || !canonical(new File(enforced + ".new"))) throw unavailable();
        return new AtomicFile(enforced);
    }

    private static boolean canonical(File file) throws GeneralSecurityException {
        return RecoveryStorage.canonical(file);
    }

    String diagnoseMissingActive(UUID generation) {
        return AndroidLocalKeyProbe.recovery(directory, digest, generation.toString());
    }

    private static KeyStore store() throws GeneralSecurityException {
        try {
            KeyStore value = KeyStore.getInstance("AndroidKeyStore");
            value.load(null);
            return value;
        } catch (IOException error) {
            throw new LocalKeyFailure(LocalKeyFailure.Kind.STORE_UNAVAILABLE);
        }
    }

    private SecretKey key(boolean create) throws GeneralSecurityException {
        KeyStore store = store();
        if (store.containsAlias(alias)) {
            KeyStore.Entry entry = store.getEntry(alias, null);
            if (!(entry instanceof KeyStore.SecretKeyEntry)) {
                throw new LocalKeyFailure(LocalKeyFailure.Kind.STORE_UNAVAILABLE);
            }
            return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
        }
        // The filter also matches .bin.bak and .bin.new companions; listFiles returns null when
        // the directory cannot be listed.
        File[] persisted = directory.listFiles((dir, name) -> name.contains(".bin"));
        // A key is created only on request and only when no record exists; records present without
        // their key report WRAPPING_KEY_MISSING, since a fresh key could not decrypt them.
        if (!create || (persisted != null && persisted.length != 0)) {
            throw new LocalKeyFailure(LocalKeyFailure.Kind.WRAPPING_KEY_MISSING);
        }
        if (persisted == null) throw new LocalKeyFailure(LocalKeyFailure.Kind.STORAGE_UNAVAILABLE);
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // Randomized encryption makes the keystore pick each GCM nonce, which is why save reads it
        // back from getIV.
        generator.init(new KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build());
        return generator.generateKey();
    }

    byte[] read(UUID generation, String kind) throws GeneralSecurityException {
        AtomicFile storage = file(generation, kind);
        File enforced = storage.getBaseFile();
        File backup = new File(enforced + ".bak");
        File staged = new File(enforced + ".new");
        if (!enforced.exists() && !backup.exists() && !staged.exists()) return null;
        // All three files are size-checked because readFully may take its bytes from the backup.
        if (enforced.length() > MAX + 28L || backup.length() > MAX + 28L || staged.length() > MAX + 28L) {
            throw new LocalKeyFailure(LocalKeyFailure.Kind.RECORD_INVALID);
        }
        byte[] encrypted = null;
        try {
            encrypted = storage.readFully();
            // At least 29 bytes: 12-byte nonce, 16-byte tag and one plaintext byte, matching
            // save's rule that plaintext is never empty.
            if (encrypted.length < 29 || encrypted.length > MAX + 28) {
            throw new LocalKeyFailure(LocalKeyFailure.Kind.RECORD_INVALID);
        }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(false), new GCMParameterSpec(128, encrypted, 0, 12));
            cipher.updateAAD(aad.bytes(generation, kind));
            // doFinal checks the 128-bit tag against the ciphertext and the associated data,
            // throwing AEADBadTagException when the file, generation or kind do not match.
            return cipher.doFinal(encrypted, 12, encrypted.length - 12);
        } catch (IOException error) {
            throw new LocalKeyFailure(LocalKeyFailure.Kind.STORAGE_UNAVAILABLE);
        } finally {
            if (encrypted != null) Arrays.fill(encrypted, (byte) 0);
        }
    }

    void save(UUID generation, String kind, byte[] plaintext) throws GeneralSecurityException {
        if (plaintext == null || plaintext.length == 0 || plaintext.length > MAX) throw unavailable();
        // Records are write-once: identical bytes make save a no-op, different bytes raise
        // RECORD_CONFLICT.
        byte[] existing = read(generation, kind);
        if (existing != null) {
            try {
                if (!MessageDigest.isEqual(existing, plaintext)) {
                    throw new LocalKeyFailure(LocalKeyFailure.Kind.RECORD_CONFLICT);
                }
            } finally {
                Arrays.fill(existing, (byte) 0);
            }
            return;
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No nonce is passed; key(true) may create the key on the first save into an empty
        // directory.
        cipher.init(Cipher.ENCRYPT_MODE, key(true));
        cipher.updateAAD(aad.bytes(generation, kind));
        byte[] nonce = cipher.getIV();
        if (nonce.length != 12) throw unavailable();
        byte[] encrypted = cipher.doFinal(plaintext);
        AtomicFile storage = file(generation, kind);
        try {
            FileOutputStream output = null;
            try {
                // finishWrite commits the staged file; failWrite discards it, so a failed write
                // leaves no partial record.
                output = storage.startWrite();
                output.write(nonce);
                output.write(encrypted);
                storage.finishWrite(output);
            } catch (IOException error) {
                if (output != null) storage.failWrite(output);
                throw unavailable();
            }
        } finally {
            Arrays.fill(encrypted, (byte) 0);
        }
        // Read the record back to confirm it decrypts to the bytes just written.
        byte[] verification = read(generation, kind);
        try {
            if (verification == null || !MessageDigest.isEqual(verification, plaintext)) {
                throw unavailable();
            }
        } finally {
            if (verification != null) Arrays.fill(verification, (byte) 0);
        }
    }

    private static GeneralSecurityException unavailable() {
        return new GeneralSecurityException("Device recovery storage unavailable");
    }
}
