/*
 * Builds and checks the byte payload a device signs for P2P control commands whose action is POLL
 * or LEAVE. A command in the exact JSON shape is hashed with SHA-256 under its own domain string,
 * and the lowercase hex of that hash is appended to a fixed prefix naming the signature version
 * and endpoint. payloadForCommand runs requirePayload on its own output before returning it. keyId
 * turns a public key's DER bytes into a hex SHA-256 identifier.
 */
package com.dalsalin.node;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.regex.Pattern;

/** Builds and checks the signing payload for read-only P2P control commands. */
public final class MobileP2pProof {
    private static final byte[] PREFIX =
            "DALSALIN_NODE_P2P_SIGNATURE_V1\0POST /api/node/mobile/v1/auth/p2p/control\0".getBytes(StandardCharsets.US_ASCII);
    /**
     * Field order, spacing and value shapes are fixed, so reordering a field or adding whitespace
     * makes a command invalid, and any action other than POLL or LEAVE fails.
     */
    private static final Pattern READ_ONLY_COMMAND =
            Pattern.compile("^\\{\"version\":1,\"actor\":\\{\"user_id\":[1-9][0-9]{0,9},\"device_id\":\"[0-9a-f-]{36}\",\"key_id\":\"[0-9a-f]{64}\"\\},\"instance\":\"[0-9a-f-]{36}\",\"sequence\":[1-9][0-9]*,\"nonce\":\"[0-9a-f-]{36}\",\"issued_ms\":[1-9][0-9]*,\"epoch\":[1-9][0-9]*,\"action\":\\{\"kind\":\"(?:POLL|LEAVE)\"\\}\\}$");

    private MobileP2pProof() {}

    public static String keyId(byte[] publicDer) throws GeneralSecurityException {
        // Keys shorter than 64 or longer than 512 bytes are refused before hashing.
        if (publicDer == null || publicDer.length < 64 || publicDer.length > 512) throw new GeneralSecurityException("invalid device public key");
        return hex(MessageDigest.getInstance("SHA-256").digest(publicDer));
    }

    public static byte[] payloadForCommand(String command) throws GeneralSecurityException {
        // The length bounds run before the regex and limit the input it sees, since sequence,
        // issued_ms and epoch allow digit runs of any length.
        if (command == null || command.length() < 80 || command.length() > 40960
                || !READ_ONLY_COMMAND.matcher(command).matches()) {
            throw new GeneralSecurityException("invalid P2P command");
        }
        byte[] bytes = command.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > 40960) throw new GeneralSecurityException("invalid P2P command");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // The control domain string is fed in before the command, so the result differs from a
        // plain SHA-256 of the command bytes.
        digest.update("DALSALIN_NODE_P2P_CONTROL_V1\0".getBytes(StandardCharsets.US_ASCII));
        byte[] raw = digest.digest(bytes);
        // PREFIX followed by the 64 hex characters of the 32-byte hash.
        byte[] payload = new byte[PREFIX.length + 64];
        System.arraycopy(PREFIX, 0, payload, 0, PREFIX.length);
        byte[] ascii = hex(raw).getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(ascii, 0, payload, PREFIX.length, ascii.length);
        requirePayload(payload);
        return payload;
    }

    /**
     * Character.forDigit with radix 16 gives lowercase letters, which requirePayload demands.
     */
    private static String hex(byte[] value) {
        char[] text = new char[value.length * 2];
        for (int index = 0; index < value.length; index++) {
            int item = value[index] & 0xff;
            text[index * 2] = Character.forDigit(item >>> 4, 16);
            text[index * 2 + 1] = Character.forDigit(item & 15, 16);
        }
        return new String(text);
    }

    /**
     * Checks only the length, the exact prefix and that the tail is lowercase hex; it cannot tell
     * which command produced the hash.
     */
    public static void requirePayload(byte[] payload) throws GeneralSecurityException {
        if (payload == null || payload.length != PREFIX.length + 64) {
            throw new GeneralSecurityException("invalid P2P control payload");
        }
        for (int index = 0; index < PREFIX.length; index++) {
            if (payload[index] != PREFIX[index]) {
                throw new GeneralSecurityException("invalid P2P control purpose");
            }
        }
        for (int index = PREFIX.length; index < payload.length; index++) {
            int value = payload[index] & 255;
            if (!((value >= '0' && value <= '9') || (value >= 'a' && value <= 'f'))) {
                throw new GeneralSecurityException("invalid P2P command hash");
            }
        }
    }
}
