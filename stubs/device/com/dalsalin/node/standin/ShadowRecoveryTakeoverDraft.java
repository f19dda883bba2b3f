// Stand-in for the takeover native of the native library dalsalin_node_p2p_android: Robolectric
// runs it in place of RecoveryTakeoverDraft.nativeTakeoverProof. The message to sign is the
// takeover commit purpose followed by the challenge's canonical JSON; the challenge must hold
// every expected term unchanged (plus its challenge_id, issued_at and nonce) and must not have
// expired. The recovery signature is the old credential's Ed25519 signature over the message.
package com.dalsalin.node.standin;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.dalsalin.node.RecoveryTakeoverDraft", isInAndroidSdk = false)
public class ShadowRecoveryTakeoverDraft {
    private static final String PURPOSE =
            "POST /api/node/mobile/v1/auth/device-recovery/takeover/commit\0DalsaLin/DeviceRecovery/Replace/v1\n";

    @Implementation
    protected static String nativeTakeoverProof(byte[] recoverySecret, String oldCredentialId, String challengeJson,
            String expectedJson, long nowUnixSeconds) throws GeneralSecurityException {
        try {
            JSONObject challenge = new JSONObject(challengeJson);
            JSONObject expected = new JSONObject(expectedJson);
            if (challenge.length() != expected.length() + 3 || !oldCredentialId.equals(expected.getString("credential_id"))
                    || !challenge.getString("challenge_id").matches("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}")
                    || challenge.getString("nonce").isEmpty()
                    || challenge.getLong("issued_at") > nowUnixSeconds || challenge.getLong("expires_at") <= nowUnixSeconds) {
                throw new GeneralSecurityException("takeover challenge invalid");
            }
            for (Iterator<String> keys = expected.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!challenge.has(key) || !NativeCrypto.canonical(challenge.get(key)).equals(NativeCrypto.canonical(expected.get(key)))) {
                    throw new GeneralSecurityException("takeover challenge does not match its terms");
                }
            }
            byte[] message = message(challengeJson);
            byte[] signature = NativeCrypto.sign(ShadowRecoveryVault.signingSeed(recoverySecret), message);
            return new JSONObject().put("messageHex", NativeCrypto.hex(message))
                    .put("recoverySignature", NativeCrypto.hex(signature)).toString();
        } catch (JSONException error) {
            throw new GeneralSecurityException("takeover challenge invalid");
        }
    }

    /** The takeover message for a challenge, as the server derives it too. */
    public static byte[] message(String challengeJson) throws GeneralSecurityException {
        try {
            return (PURPOSE + NativeCrypto.canonical(new JSONObject(challengeJson))).getBytes(StandardCharsets.UTF_8);
        } catch (JSONException error) {
            throw new GeneralSecurityException("takeover challenge invalid");
        }
    }
}
