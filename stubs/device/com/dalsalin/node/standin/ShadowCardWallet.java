// Stand-in for the card wallet natives of the native library dalsalin_node_p2p_android, which the
// project does not hold: Robolectric runs these in place of CardWallet's native methods. A wallet
// seed is an X25519 private key and its public key the wallet's public key (64 hex digits). A card
// envelope, this stand-in's own format, is sealed to that key:
//   {"version":1,"ephemeral_key":hex,"nonce":hex,"ciphertext":base64}
// with AES-256-GCM under HMAC-SHA256(X25519(ephemeral, wallet), ephemeral || wallet).
package com.dalsalin.node.standin;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.dalsalin.node.CardWallet", isInAndroidSdk = false)
public class ShadowCardWallet {
    @Implementation
    protected static byte[] nativeGenerateSeed() {
        return NativeCrypto.random(32);
    }

    @Implementation
    protected static String nativePublicKey(byte[] seed) throws GeneralSecurityException {
        return NativeCrypto.hex(NativeCrypto.x25519Public(seed));
    }

    /** The redemption answer: HMAC-SHA256 of the signing document keyed by the idempotency key. */
    @Implementation
    protected static String nativeSignCardRedemption(String signingDocument, String idempotency)
            throws GeneralSecurityException {
        return NativeCrypto.hex(NativeCrypto.hmac(idempotency.getBytes(StandardCharsets.UTF_8),
                "dalsalin-card-redemption-v1\0", signingDocument.getBytes(StandardCharsets.UTF_8)));
    }

    @Implementation
    protected static String nativeOpenCard(byte[] seed, String payload) throws GeneralSecurityException {
        try {
            JSONObject envelope = new JSONObject(payload);
            if (envelope.length() != 4 || envelope.getInt("version") != 1) throw new GeneralSecurityException("card envelope invalid");
            byte[] ephemeral = NativeCrypto.unhex(envelope.getString("ephemeral_key"));
            byte[] wallet = NativeCrypto.x25519Public(seed);
            byte[] card = NativeCrypto.gcm(Cipher.DECRYPT_MODE, key(NativeCrypto.agree(seed, ephemeral), ephemeral, wallet),
                    NativeCrypto.unhex(envelope.getString("nonce")), concat(ephemeral, wallet),
                    Base64.decode(envelope.getString("ciphertext"), Base64.NO_WRAP));
            return new String(card, StandardCharsets.UTF_8);
        } catch (JSONException | IllegalArgumentException error) {
            throw new GeneralSecurityException("card envelope invalid");
        }
    }

    /** Seals a card to a wallet's public key, as the card issuer does. */
    public static String seal(String walletPublicKey, String card) throws GeneralSecurityException, JSONException {
        byte[] wallet = NativeCrypto.unhex(walletPublicKey);
        byte[] ephemeralSeed = NativeCrypto.random(32);
        byte[] ephemeral = NativeCrypto.x25519Public(ephemeralSeed);
        byte[] nonce = NativeCrypto.random(12);
        byte[] sealed = NativeCrypto.gcm(Cipher.ENCRYPT_MODE, key(NativeCrypto.agree(ephemeralSeed, wallet), ephemeral, wallet),
                nonce, concat(ephemeral, wallet), card.getBytes(StandardCharsets.UTF_8));
        return new JSONObject().put("version", 1).put("ephemeral_key", NativeCrypto.hex(ephemeral))
                .put("nonce", NativeCrypto.hex(nonce)).put("ciphertext", Base64.encodeToString(sealed, Base64.NO_WRAP)).toString();
    }

    private static byte[] key(byte[] shared, byte[] ephemeral, byte[] wallet) throws GeneralSecurityException {
        return NativeCrypto.hmac(shared, "dalsalin-card-envelope-v1\0", ephemeral, wallet);
    }

    static byte[] concat(byte[] first, byte[] second) {
        byte[] joined = java.util.Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, joined, first.length, second.length);
        return joined;
    }
}
