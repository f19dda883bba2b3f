/*
 * Binds local recovery storage to one server, account and device. The constructor normalizes the
 * base URL and hashes it with the account and device into a hex digest, and aad builds per-record
 * associated data from that digest. Static helpers validate IDs and encode UUIDs for the proof
 * messages.
 */
package com.dalsalin.node;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;

final class RecoveryScope {

    final int account;
    final UUID device;
    final String digest;

    RecoveryScope(String baseUrl, int accountId, String deviceId) throws GeneralSecurityException {
        try {
            if (accountId <= 0) throw invalid();
            account = accountId;
            device = uuid(deviceId);
            String base = base(baseUrl);
            // Material is the version line, the base without trailing slash, the account in
            // decimal and the device in lowercase UUID form, one per line.
            String material = "DalsaLin/DeviceRecovery/Local/v1\n"
                    + base + "\n"
                    + accountId + "\n"
                    + device;
            digest = hex(MessageDigest.getInstance("SHA-256").digest(material.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException error) {
            throw error;
        } catch (Exception error) {
            // The original exception and its message are not passed on.
            throw invalid();
        }
    }

    static String base(String value) throws GeneralSecurityException {
        try {
            URI uri = new URI(value);
            String host = uri.getHost();
            boolean loopback = "localhost".equals(host) || "127.0.0.1".equals(host) || "[::1]".equals(host);
            if (host == null || uri.getRawUserInfo() != null || uri.getRawQuery() != null
                    || uri.getRawFragment() != null || (!"https".equals(uri.getScheme())
                    && !(loopback && "http".equals(uri.getScheme())))
                    || !uri.normalize().equals(uri)) {
                throw invalid();
            }
            // Trailing slashes are dropped, so a base with or without a final slash yields the
            // same digest.
            return uri.toString().replaceAll("/+$", "");
        } catch (GeneralSecurityException error) {
            throw error;
        } catch (Exception error) {
            throw invalid();
        }
    }

    static UUID uuid(String value) throws GeneralSecurityException {
        // Only the lowercase canonical form is accepted, so uppercase IDs are rejected, not
        // folded; the all-zero UUID is refused after parsing.
        if (value == null || !value.matches(
                "[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}")) {
            throw invalid();
        }
        UUID parsed = UUID.fromString(value);
        if (parsed.equals(new UUID(0L, 0L))) {
            throw invalid();
        }
        return parsed;
    }

    byte[] aad(UUID generation, String kind) throws GeneralSecurityException {
        uuid(generation.toString());
        // Kind must be 1 to 16 lowercase letters, so it cannot add lines to the newline-separated
        // data.
        if (!kind.matches("[a-z]{1,16}")) throw invalid();
        return ("DalsaLin/DeviceRecovery/Protected/v1\n" + digest + "\n" + generation + "\n" + kind)
                .getBytes(StandardCharsets.UTF_8);
    }

    static void putUuid(ByteBuffer buffer, UUID value) {
        buffer.putLong(value.getMostSignificantBits())
                .putLong(value.getLeastSignificantBits());
    }

    static UUID getUuid(ByteBuffer buffer) {
        return new UUID(buffer.getLong(), buffer.getLong());
    }

    static String hex(byte[] value) {
        StringBuilder output = new StringBuilder(value.length * 2);
        for (byte item : value) {
            // Masking with 0xff prints negative bytes as two digits, so -1 becomes ff.
            output.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        }
        return output.toString();
    }

    static GeneralSecurityException invalid() {
        return new GeneralSecurityException("Device recovery scope invalid");
    }

    private RecoveryScope() {
        throw new AssertionError();
    }
}
