// Part of the stand-in for the native library dalsalin_node_p2p_android: the JDK crypto its
// shadows compute with (X25519 and Ed25519 keys from 32-byte seeds, HMAC-SHA256, AES-GCM) and
// the canonical JSON text they hash.
package com.dalsalin.node.standin;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NativeCrypto {
    /** The SubjectPublicKeyInfo prefixes of X25519 and Ed25519 keys; the raw 32-byte key follows. */
    private static final byte[] X25519_SPKI = unhex("302a300506032b656e032100");
    private static final byte[] ED25519_SPKI = unhex("302a300506032b6570032100");

    private NativeCrypto() {}

    public static byte[] random(int size) {
        byte[] value = new byte[size];
        new SecureRandom().nextBytes(value);
        return value;
    }

    /** Hands the generator the given private key bytes, so the key pair derives from them. */
    private static final class Seeded extends SecureRandom {
        private final byte[] seed;

        Seeded(byte[] seed) { this.seed = seed.clone(); }

        @Override public void nextBytes(byte[] bytes) {
            if (bytes.length != seed.length) throw new IllegalStateException("unexpected key size");
            System.arraycopy(seed, 0, bytes, 0, bytes.length);
        }
    }

    private static KeyPair pair(String algorithm, byte[] seed) throws GeneralSecurityException {
        if (seed == null || seed.length != 32) throw new GeneralSecurityException("invalid key seed");
        KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
        generator.initialize(new java.security.spec.NamedParameterSpec(algorithm), new Seeded(seed));
        return generator.generateKeyPair();
    }

    private static byte[] raw(PublicKey key) {
        byte[] encoded = key.getEncoded();
        return java.util.Arrays.copyOfRange(encoded, encoded.length - 32, encoded.length);
    }

    private static PublicKey publicKey(String algorithm, byte[] prefix, byte[] raw) throws GeneralSecurityException {
        if (raw == null || raw.length != 32) throw new GeneralSecurityException("invalid public key");
        byte[] encoded = new byte[prefix.length + 32];
        System.arraycopy(prefix, 0, encoded, 0, prefix.length);
        System.arraycopy(raw, 0, encoded, prefix.length, 32);
        return KeyFactory.getInstance(algorithm).generatePublic(new X509EncodedKeySpec(encoded));
    }

    public static byte[] x25519Public(byte[] seed) throws GeneralSecurityException {
        return raw(pair("X25519", seed).getPublic());
    }

    public static byte[] ed25519Public(byte[] seed) throws GeneralSecurityException {
        return raw(pair("Ed25519", seed).getPublic());
    }

    /** X25519 agreement between the private key from seed and a raw public key. */
    public static byte[] agree(byte[] seed, byte[] peerPublic) throws GeneralSecurityException {
        KeyAgreement agreement = KeyAgreement.getInstance("X25519");
        agreement.init(pair("X25519", seed).getPrivate());
        agreement.doPhase(publicKey("X25519", X25519_SPKI, peerPublic), true);
        return agreement.generateSecret();
    }

    public static byte[] sign(byte[] seed, byte[] message) throws GeneralSecurityException {
        Signature signature = Signature.getInstance("Ed25519");
        signature.initSign(pair("Ed25519", seed).getPrivate());
        signature.update(message);
        return signature.sign();
    }

    public static boolean verify(byte[] publicRaw, byte[] message, byte[] signature) throws GeneralSecurityException {
        Signature verifier = Signature.getInstance("Ed25519");
        verifier.initVerify(publicKey("Ed25519", ED25519_SPKI, publicRaw));
        verifier.update(message);
        return verifier.verify(signature);
    }

    public static byte[] hmac(byte[] key, String label, byte[]... parts) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        mac.update(label.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        for (byte[] part : parts) mac.update(part);
        return mac.doFinal();
    }

    public static byte[] sha256(byte[] value) throws GeneralSecurityException {
        return MessageDigest.getInstance("SHA-256").digest(value);
    }

    /** AES-256-GCM with a 12-byte nonce and a 128-bit tag. */
    public static byte[] gcm(int mode, byte[] key, byte[] nonce, byte[] aad, byte[] input) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        cipher.updateAAD(aad);
        return cipher.doFinal(input);
    }

    public static String hex(byte[] value) {
        StringBuilder text = new StringBuilder(value.length * 2);
        for (byte item : value) text.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return text.toString();
    }

    public static byte[] unhex(String value) {
        if (value == null || !value.matches("(?:[0-9a-f]{2})*")) throw new IllegalArgumentException("invalid hex");
        byte[] output = new byte[value.length() / 2];
        for (int index = 0; index < output.length; index++) {
            output[index] = (byte) Integer.parseInt(value.substring(index * 2, index * 2 + 2), 16);
        }
        return output;
    }

    /**
     * One text for one JSON value however it was spelled: object keys sorted, no white space, strings
     * and numbers as org.json writes them.
     */
    public static String canonical(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            List<String> keys = new ArrayList<>();
            for (Iterator<String> names = object.keys(); names.hasNext(); ) keys.add(names.next());
            Collections.sort(keys);
            StringBuilder text = new StringBuilder("{");
            for (String key : keys) {
                if (text.length() > 1) text.append(',');
                text.append(JSONObject.quote(key)).append(':').append(canonical(object.get(key)));
            }
            return text.append('}').toString();
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            StringBuilder text = new StringBuilder("[");
            for (int index = 0; index < array.length(); index++) {
                if (index > 0) text.append(',');
                text.append(canonical(array.get(index)));
            }
            return text.append(']').toString();
        }
        if (value instanceof String) return JSONObject.quote((String) value);
        if (value instanceof Number) return JSONObject.numberToString((Number) value);
        return String.valueOf(value);
    }
}
