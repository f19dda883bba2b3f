// Stand-in for the recovery natives of the native library dalsalin_node_p2p_android, which the
// project does not hold: Robolectric runs these in place of RecoveryVault's native methods. A
// credential profile is a 16-byte credential id and a 32-byte secret; the secret derives the
// credential's Ed25519 signing key and X25519 encryption key. A wallet backup, this stand-in's own
// format, is
//   {"version":1,"credential_id":id,"context":{"account":n,"setup":device,"wallet_public_key":hex},
//    "nonce":hex,"ciphertext":base64,"signature":hex}
// the wallet seed under AES-GCM with a key from the secret, bound to the credential and context,
// and signed with the credential's signing key over its canonical text. A recovery code is the
// profile in hex (96 digits) and 24 hex digits of an HMAC over it, so a mistyped code is refused.
package com.dalsalin.node.standin;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.UUID;

import javax.crypto.Cipher;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.dalsalin.node.RecoveryVault", isInAndroidSdk = false)
public class ShadowRecoveryVault {
    @Implementation
    protected static byte[] nativeGenerate() {
        UUID id = UUID.randomUUID();
        return ByteBuffer.allocate(48).putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits())
                .put(NativeCrypto.random(32)).array();
    }

    @Implementation
    protected static String nativeDescriptor(byte[] secret, String credentialId) throws GeneralSecurityException {
        try {
            return descriptor(secret, credentialId).toString();
        } catch (JSONException error) {
            throw new GeneralSecurityException("descriptor unavailable");
        }
    }

    @Implementation
    protected static String nativeSeal(byte[] secret, String credentialId, byte[] walletSeed, int account, String setup)
            throws GeneralSecurityException {
        try {
            JSONObject backup = new JSONObject().put("version", 1).put("credential_id", credentialId(credentialId))
                    .put("context", new JSONObject().put("account", account).put("setup", setup)
                            .put("wallet_public_key", NativeCrypto.hex(NativeCrypto.x25519Public(walletSeed))));
            byte[] nonce = NativeCrypto.random(12);
            byte[] sealed = NativeCrypto.gcm(Cipher.ENCRYPT_MODE, backupKey(secret, credentialId), nonce, bound(backup), walletSeed);
            backup.put("nonce", NativeCrypto.hex(nonce)).put("ciphertext", Base64.encodeToString(sealed, Base64.NO_WRAP));
            return backup.put("signature", NativeCrypto.hex(NativeCrypto.sign(signingSeed(secret), signed(backup)))).toString();
        } catch (JSONException error) {
            throw new GeneralSecurityException("backup unavailable");
        }
    }

    /** The backup's SHA-256 (hex), once it verifies under the credential and names this account, setup and wallet. */
    @Implementation
    protected static String nativeBackupDigest(String backupJson, String credentialJson, int account, String setup, String wallet)
            throws GeneralSecurityException {
        try {
            verifiedBackup(backupJson, new JSONObject(credentialJson), account, setup, wallet);
            return NativeCrypto.hex(NativeCrypto.sha256(backupJson.getBytes(StandardCharsets.UTF_8)));
        } catch (JSONException error) {
            throw new GeneralSecurityException("credential invalid");
        }
    }

    @Implementation
    protected static String nativeManagementIntent(String requestId, String kind, String previousId, String credentialJson,
            String walletBackupJson, int account, String setup) throws GeneralSecurityException {
        try {
            JSONObject credential = new JSONObject(credentialJson);
            if (!walletBackupJson.isEmpty()) {
                JSONObject context = new JSONObject(walletBackupJson).getJSONObject("context");
                if (context.getInt("account") != account || !context.getString("setup").equals(setup)) {
                    throw new GeneralSecurityException("backup for another scope");
                }
            }
            return new JSONObject().put("request_id", requestId).put("kind", kind)
                    .put("previous_id", previousId.isEmpty() ? JSONObject.NULL : previousId)
                    .put("credential", credential)
                    .put("wallet_backup_json", walletBackupJson.isEmpty() ? JSONObject.NULL : walletBackupJson).toString();
        } catch (JSONException error) {
            throw new GeneralSecurityException("intent unavailable");
        }
    }

    @Implementation
    protected static byte[] nativeManagementHash(String intentJson, int account, String setup) throws GeneralSecurityException {
        return managementHash(intentJson, account, setup);
    }

    @Implementation
    protected static String nativeEncode(byte[] secret, String credentialId) throws GeneralSecurityException {
        UUID id = UUID.fromString(credentialId(credentialId));
        if (secret == null || secret.length != 32) throw new GeneralSecurityException("invalid recovery secret");
        byte[] profile = ByteBuffer.allocate(48).putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits())
                .put(secret).array();
        return NativeCrypto.hex(profile) + check(profile);
    }

    @Implementation
    protected static byte[] nativeImport(String code) throws GeneralSecurityException {
        if (code == null || !code.matches("[0-9a-f]{120}")) throw new GeneralSecurityException("recovery code invalid");
        byte[] profile = NativeCrypto.unhex(code.substring(0, 96));
        if (!java.security.MessageDigest.isEqual(check(profile).getBytes(StandardCharsets.US_ASCII),
                code.substring(96).getBytes(StandardCharsets.US_ASCII))) {
            throw new GeneralSecurityException("recovery code invalid");
        }
        return profile;
    }

    /** The wallet seed from a backup sealed for this credential, account and setup, holding this wallet. */
    @Implementation
    protected static byte[] nativeOpen(byte[] secret, String credentialId, String backupJson, int account, String setup, String wallet)
            throws GeneralSecurityException {
        try {
            JSONObject backup = verifiedBackup(backupJson, descriptor(secret, credentialId), account, setup, wallet);
            byte[] seed = NativeCrypto.gcm(Cipher.DECRYPT_MODE, backupKey(secret, credentialId), NativeCrypto.unhex(backup.getString("nonce")),
                    bound(backup), Base64.decode(backup.getString("ciphertext"), Base64.NO_WRAP));
            if (!NativeCrypto.hex(NativeCrypto.x25519Public(seed)).equals(wallet)) throw new GeneralSecurityException("wallet mismatch");
            return seed;
        } catch (JSONException | IllegalArgumentException error) {
            throw new GeneralSecurityException("wallet backup invalid");
        }
    }

    private static String check(byte[] profile) throws GeneralSecurityException {
        return NativeCrypto.hex(NativeCrypto.hmac(profile, "dalsalin-recovery-code-v1\0")).substring(0, 24);
    }

    /** The management intent hash over the intent's canonical text, as the server computes it too. */
    public static byte[] managementHash(String intentJson, int account, String setup) throws GeneralSecurityException {
        try {
            String canonical = "dalsalin-recovery-management-v1\0" + account + "\0" + setup + "\0"
                    + NativeCrypto.canonical(new JSONObject(intentJson));
            return NativeCrypto.sha256(canonical.getBytes(StandardCharsets.UTF_8));
        } catch (JSONException error) {
            throw new GeneralSecurityException("intent invalid");
        }
    }

    static JSONObject descriptor(byte[] secret, String credentialId) throws GeneralSecurityException, JSONException {
        return new JSONObject().put("credential_id", credentialId(credentialId))
                .put("signing_public_key", NativeCrypto.hex(NativeCrypto.ed25519Public(signingSeed(secret))))
                .put("encryption_public_key", NativeCrypto.hex(NativeCrypto.x25519Public(
                        NativeCrypto.hmac(secret, "dalsalin-recovery-encryption-v1\0"))));
    }

    static byte[] signingSeed(byte[] secret) throws GeneralSecurityException {
        if (secret == null || secret.length != 32) throw new GeneralSecurityException("invalid recovery secret");
        return NativeCrypto.hmac(secret, "dalsalin-recovery-signing-v1\0");
    }

    static String credentialId(String value) throws GeneralSecurityException {
        if (value == null || !value.matches("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}")
                || value.equals("00000000-0000-0000-0000-000000000000")) {
            throw new GeneralSecurityException("invalid credential id");
        }
        return value;
    }

    static byte[] backupKey(byte[] secret, String credentialId) throws GeneralSecurityException {
        return NativeCrypto.hmac(secret, "dalsalin-recovery-backup-key-v1\0", credentialId.getBytes(StandardCharsets.US_ASCII));
    }

    /** What the encryption binds: the credential id and the context. */
    static byte[] bound(JSONObject backup) throws JSONException {
        return NativeCrypto.canonical(new JSONObject().put("credential_id", backup.getString("credential_id"))
                .put("context", backup.getJSONObject("context"))).getBytes(StandardCharsets.UTF_8);
    }

    /** What the signature covers: every field but the signature, canonically. */
    static byte[] signed(JSONObject backup) throws JSONException {
        JSONObject copy = new JSONObject(backup.toString());
        copy.remove("signature");
        return ("dalsalin-recovery-backup-v1\0" + NativeCrypto.canonical(copy)).getBytes(StandardCharsets.UTF_8);
    }

    /** The parsed backup, once its signature verifies under the credential and it names this account, setup and wallet. */
    static JSONObject verifiedBackup(String backupJson, JSONObject credential, int account, String setup, String wallet)
            throws GeneralSecurityException {
        try {
            JSONObject backup = new JSONObject(backupJson);
            JSONObject context = backup.getJSONObject("context");
            if (backup.length() != 6 || backup.getInt("version") != 1 || context.length() != 3
                    || !backup.getString("credential_id").equals(credential.getString("credential_id"))
                    || context.getInt("account") != account || !context.getString("setup").equals(setup)
                    || !context.getString("wallet_public_key").equals(wallet)
                    || !NativeCrypto.verify(NativeCrypto.unhex(credential.getString("signing_public_key")), signed(backup),
                            NativeCrypto.unhex(backup.getString("signature")))) {
                throw new GeneralSecurityException("wallet backup does not verify");
            }
            return backup;
        } catch (JSONException | IllegalArgumentException error) {
            throw new GeneralSecurityException("wallet backup invalid");
        }
    }
}
