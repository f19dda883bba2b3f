/*
 * Keeps a 32-byte wallet seed made by native code in an on-disk record encrypted with an AES-GCM
 * key held in the Android keystore, and passes the seed only to native routines that derive a
 * public key or open card payloads. A record is the 5-byte HEADER, a 12-byte IV and the ciphertext
 * with its 16-byte tag, and HEADER is also bound in as associated data. Every path that needs the
 * seed goes through readSeed, which prefers material from KeyRebuildStorage and otherwise decrypts
 * the file. Methods that only use the seed zero their copy in finally blocks, and most entry
 * points that touch the record are synchronized on the class, so creation, restore and reads don't
 * interleave.
 */
package com.dalsalin.node;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class CardWallet {
    /**
     * Keystore alias of the wrapping key; create and ensureRecoveryWallet treat its mere presence
     * as an existing wallet, even with no file.
     */
    private static final String ALIAS = "dalsalin.node.card.wallet.aes.v1";
    private static final String FILE = "node-card-wallet-v1.bin";
    /**
     * Written as the first bytes of every record and fed to the cipher as AAD, so a record whose
     * header bytes were altered fails both readSeed's prefix check and the GCM tag.
     */
    private static final byte[] HEADER = {'U', 'B', 'C', 'W', 1};
    private static final int IV_BYTES = 12;
    private static final int TAG_BITS = 128;
    private static final int SEED_BYTES = 32;

    private CardWallet() {}

    static {
        // Runs once when the class initializes, before any native method can be called; if loading
        // fails, class initialization fails too.
        System.loadLibrary("dalsalin_node_p2p_android");
    }

    /**
     * Only checks the shapes of the inputs, a signing document of exactly 110 chars and an
     * idempotency value of at most 2048, before handing them to native code; this path never reads
     * the seed.
     */
    static String signCardRedemption(String signingDocument, String idempotency) throws GeneralSecurityException {
        if (signingDocument == null || signingDocument.length() != 110 || idempotency == null
                || idempotency.length() > 2048) {
            throw new GeneralSecurityException("card redemption input invalid");
        }
        return nativeSignCardRedemption(signingDocument, idempotency);
    }

    private static KeyStore store() throws GeneralSecurityException {
        try {
            KeyStore store = KeyStore.getInstance("AndroidKeyStore");
            // AndroidKeyStore must be loaded with a null parameter before use; an IOException here
            // is reported as STORE_UNAVAILABLE.
            store.load(null);
            return store;
        } catch (IOException error) {
            throw new LocalKeyFailure(LocalKeyFailure.Kind.STORE_UNAVAILABLE);
        }
    }

    private static AtomicFile file(Context context) {
        // The record lives in the no-backup directory, which the platform excludes from automatic
        // backups.
        return new AtomicFile(new File(context.getNoBackupFilesDir(), FILE));
    }

    private static SecretKey readKey(KeyStore store) throws GeneralSecurityException {
        // A missing alias gives WRAPPING_KEY_MISSING, while an entry that is not a secret key
        // gives STORE_UNAVAILABLE, so callers can tell the two cases apart.
        if (!store.containsAlias(ALIAS)) {
            throw new LocalKeyFailure(LocalKeyFailure.Kind.WRAPPING_KEY_MISSING);
        }
        KeyStore.Entry entry = store.getEntry(ALIAS, null);
        if (!(entry instanceof KeyStore.SecretKeyEntry)) {
            throw new LocalKeyFailure(LocalKeyFailure.Kind.STORE_UNAVAILABLE);
        }
        return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
    }

    private static SecretKey createKey() throws GeneralSecurityException {
        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // Randomized encryption being required means the keystore picks the IV at init time, which
        // is why callers read it back with getIV instead of supplying one.
        generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build());
        return generator.generateKey();
    }

    static synchronized String create(Context context) throws GeneralSecurityException {
        if (KeyRebuildStorage.hasWallet(context)) {
            throw new GeneralSecurityException("card wallet already exists");
        }
        AtomicFile target = file(context);
        File created = target.getBaseFile();
        // AtomicFile can leave .bak or .new siblings around an interrupted write; any of these, or
        // the keystore alias, counts as an existing wallet, so create never overwrites anything.
        if (created.exists() || new File(created.getPath() + ".bak").exists()
                || new File(created.getPath() + ".new").exists()
                || store().containsAlias(ALIAS)) {
            throw new GeneralSecurityException("card wallet already exists or is unavailable");
        }
        byte[] seed = nativeGenerateSeed();
        if (seed == null || seed.length != SEED_BYTES) {
            throw new GeneralSecurityException("card wallet generation unavailable");
        }
        try {
            // The public key is derived before encryption so it can be returned once the record
            // has been written and verified.
            String publicKey = nativePublicKey(seed);
            SecretKey key = createKey();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // AAD has to be supplied before doFinal, and readSeed adds the same HEADER, or the tag
            // check fails.
            cipher.updateAAD(HEADER);
            byte[] iv = cipher.getIV();
            if (iv == null || iv.length != IV_BYTES) {
                throw new GeneralSecurityException("card wallet protection unavailable");
            }
            byte[] encrypted = cipher.doFinal(seed);
            // For a 32-byte seed this gives 5 + 12 + 48 = 65 bytes, the exact length that readSeed
            // accepts.
            ByteBuffer record = ByteBuffer.allocate(HEADER.length + IV_BYTES + encrypted.length);
            record.put(HEADER).put(iv).put(encrypted);
            FileOutputStream stream = null;
            try {
                stream = target.startWrite();
                stream.write(record.array());
                target.finishWrite(stream);
            } catch (IOException error) {
                if (stream != null) {
                    // failWrite discards the partial write, so no half-written record replaces the
                    // base file.
                    target.failWrite(stream);
                }
                throw new GeneralSecurityException("card wallet persistence unavailable");
            }
            // Reading the record back through readSeed proves that it decrypts with the keystore
            // key to the same seed before success is reported; MessageDigest.isEqual compares in
            // constant time.
            byte[] readback = readSeed(context);
            try {
                if (!MessageDigest.isEqual(readback, seed)) {
                    throw new GeneralSecurityException("card wallet readback failed");
                }
            } finally {
                Arrays.fill(readback, (byte) 0);
            }
            return publicKey;
        } finally {
            // Zeroes the seed on every exit, including each exception thrown above.
            Arrays.fill(seed, (byte) 0);
        }
    }

    static synchronized String readPublicKey(Context context) throws GeneralSecurityException {
        byte[] seed = readSeed(context);
        try {
            return nativePublicKey(seed);
        } finally {
            Arrays.fill(seed, (byte) 0);
        }
    }

    /**
     * Counts as a wallet anything create would refuse over. A new wallet is created only when
     * nothing exists and no restored key is given. Otherwise the existing seed is read, so with a
     * restored key this method never creates one, and it fails in readSeed if no seed can be read.
     * A given restored key must equal the derived one.
     */
    static synchronized String ensureRecoveryWallet(Context context, String restoredPublicKey)
            throws GeneralSecurityException {
        boolean exists = KeyRebuildStorage.hasWallet(context)
                || file(context).getBaseFile().exists()
                || new File(file(context).getBaseFile() + ".bak").exists()
                || new File(file(context).getBaseFile() + ".new").exists()
                || store().containsAlias(ALIAS);
        String publicKey = exists || restoredPublicKey != null
                ? readPublicKey(context)
                : create(context);
        if (restoredPublicKey != null && !restoredPublicKey.equals(publicKey)) {
            throw new GeneralSecurityException("card wallet recovery conflict");
        }
        return publicKey;
    }

    /**
     * Reads the seed and passes it with the caller's values to RecoveryVault.seal, returning that
     * result unchanged.
     */
    static synchronized String sealRecoveryBackup(Context context, byte[] backupKey, String credentialId,
            int account, String device) throws GeneralSecurityException {
        byte[] seed = readSeed(context);
        try {
            return RecoveryVault.seal(backupKey, credentialId, seed, account, device);
        } finally {
            Arrays.fill(seed, (byte) 0);
        }
    }

    static synchronized String restoreRecoveryWallet(Context context, byte[] opened, String publicKey)
            throws GeneralSecurityException {
        // The opened seed must be 32 bytes, and the claimed key must be 64 lowercase hex
        // characters equal to the key native code derives from that seed.
        if (opened == null || opened.length != SEED_BYTES || publicKey == null
                || !publicKey.matches("[0-9a-f]{64}") || !publicKey.equals(nativePublicKey(opened))) {
            throw new GeneralSecurityException("card wallet recovery mismatch");
        }
        // When a wallet is already present, restore succeeds only if it holds the same seed, so
        // repeating a restore returns the same key and writes nothing.
        if (KeyRebuildStorage.hasWallet(context)) {
            byte[] existing = readSeed(context);
            try {
                if (!MessageDigest.isEqual(existing, opened)) {
                    throw new GeneralSecurityException("card wallet recovery conflict");
                }
                return nativePublicKey(existing);
            } finally {
                Arrays.fill(existing, (byte) 0);
            }
        }
        AtomicFile target = file(context);
        File base = target.getBaseFile();
        if (base.exists() || new File(base + ".bak").exists() || new File(base + ".new").exists()) {
            byte[] existing = readSeed(context);
            try {
                if (!MessageDigest.isEqual(existing, opened)) {
                    throw new GeneralSecurityException("card wallet recovery conflict");
                }
                return nativePublicKey(existing);
            } finally {
                Arrays.fill(existing, (byte) 0);
            }
        }
        KeyStore keyStore = store();
        // Unlike create, an existing keystore key is reused, so an alias left without any record
        // file doesn't block a restore.
        SecretKey key = keyStore.containsAlias(ALIAS) ? readKey(keyStore) : createKey();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        cipher.updateAAD(HEADER);
        byte[] iv = cipher.getIV();
        if (iv == null || iv.length != IV_BYTES) {
            throw new GeneralSecurityException("card wallet protection unavailable");
        }
        byte[] encrypted = cipher.doFinal(opened);
        FileOutputStream stream = null;
        try {
            stream = target.startWrite();
            // Writes the same HEADER, IV and ciphertext layout that create builds in a single
            // buffer.
            stream.write(HEADER);
            stream.write(iv);
            stream.write(encrypted);
            target.finishWrite(stream);
        } catch (IOException error) {
            if (stream != null) {
                target.failWrite(stream);
            }
            throw new GeneralSecurityException("card wallet persistence unavailable");
        } finally {
            Arrays.fill(encrypted, (byte) 0);
        }
        // The same read-back check as in create, and the returned key is derived from the bytes
        // that were actually read back.
        byte[] readback = readSeed(context);
        try {
            if (!MessageDigest.isEqual(readback, opened)) {
                throw new GeneralSecurityException("card wallet recovery readback failed");
            }
            return nativePublicKey(readback);
        } finally {
            Arrays.fill(readback, (byte) 0);
        }
    }

    static synchronized String openCard(Context context, String payload) throws GeneralSecurityException {
        // Payloads longer than 4096 chars are rejected before the seed is decrypted.
        if (payload == null || payload.length() > 4096) {
            throw new GeneralSecurityException("card envelope invalid");
        }
        byte[] seed = readSeed(context);
        try {
            return nativeOpenCard(seed, payload);
        } finally {
            Arrays.fill(seed, (byte) 0);
        }
    }

    /**
     * When confirmed, this returns a fresh native seed that is not stored here; otherwise it
     * returns the current seed. Either way the array is not zeroed here, and unlike its neighbours
     * the method is not synchronized.
     */
    static byte[] rebuildWalletSeed(Context context, boolean confirmed) throws GeneralSecurityException {
        return confirmed ? nativeGenerateSeed() : readSeed(context);
    }

    static String rebuildPublic(byte[] seed) throws GeneralSecurityException {
        if (seed == null || seed.length != SEED_BYTES) {
            throw new GeneralSecurityException("invalid wallet material");
        }
        return nativePublicKey(seed);
    }

    private static byte[] readSeed(Context context) throws GeneralSecurityException {
        // Material from KeyRebuildStorage takes precedence and is returned as-is, without the
        // length check that the file path gets.
        byte[] fixed = KeyRebuildStorage.readWallet(context);
        if (fixed != null) {
            return fixed;
        }
        AtomicFile persisted = file(context);
        byte[] record;
        try {
            record = persisted.readFully();
        } catch (IOException error) {
            throw new LocalKeyFailure(LocalKeyFailure.Kind.STORAGE_UNAVAILABLE,
                    AndroidLocalKeyProbe.wallet(persisted.getBaseFile().getParentFile(), error));
        }
        // Only a 65-byte record (5 header, 12 IV, 32 seed, 16 tag) with the exact header is
        // accepted.
        if (record.length != HEADER.length + IV_BYTES + SEED_BYTES + 16
                || !Arrays.equals(HEADER, Arrays.copyOf(record, HEADER.length))) {
            throw new LocalKeyFailure(LocalKeyFailure.Kind.RECORD_INVALID);
        }
        SecretKey key = readKey(store());
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The IV is taken from bytes 5 to 16 of the record, directly after the header.
        cipher.init(Cipher.DECRYPT_MODE, key,
                new GCMParameterSpec(TAG_BITS, record, HEADER.length, IV_BYTES));
        cipher.updateAAD(HEADER);
        // Decrypts the 48 bytes from offset 17 onward; if the header, IV or ciphertext was
        // changed, doFinal throws AEADBadTagException, which is a GeneralSecurityException.
        byte[] seed = cipher.doFinal(record, HEADER.length + IV_BYTES,
                record.length - HEADER.length - IV_BYTES);
        if (seed.length != SEED_BYTES) {
            Arrays.fill(seed, (byte) 0);
            throw new LocalKeyFailure(LocalKeyFailure.Kind.RECORD_INVALID);
        }
        return seed;
    }

    private static native byte[] nativeGenerateSeed();
    private static native String nativePublicKey(byte[] seed);
    private static native String nativeSignCardRedemption(String signingDocument, String idempotency);
    private static native String nativeOpenCard(byte[] seed, String payload);
}
