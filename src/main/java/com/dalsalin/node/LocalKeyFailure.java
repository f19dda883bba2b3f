/*
 * Turns local key errors into short fixed-format codes built from a failure kind, the first stack
 * frame inside a known node class, and an optional metadata detail, never the exception text.
 * LocalKeyFailure carries its own kind and detail, while code(Throwable) maps other exception
 * types to a kind. A detail survives only if it matches the wallet or journal formats that
 * LocalKeyMetadata builds.
 */
package com.dalsalin.node;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStoreException;

import javax.crypto.BadPaddingException;

final class LocalKeyFailure extends GeneralSecurityException {
    enum Kind {
        DATA_MISSING,
        WRAPPING_KEY_MISSING,
        STORAGE_UNAVAILABLE,
        STORE_UNAVAILABLE,
        DECRYPT_FAILED,
        KEY_INVALIDATED,
        DEVICE_LOCKED,
        RECORD_INVALID,
        RECORD_CONFLICT,
        NATIVE_UNAVAILABLE,
        UNAVAILABLE
    }

    final Kind kind;
    private final String detail;

    LocalKeyFailure(Kind kind) {
        this(kind, null);
    }

    LocalKeyFailure(Kind kind, String detail) {
        // The message is the same for every kind, so getMessage reveals neither kind nor detail;
        // both are reached only through code.
        super("Local key operation unavailable");
        this.kind = kind;
        // A detail that fails the format check becomes null, so code gives the LK1_ prefix as if
        // no detail had been passed.
        this.detail = safeDetail(detail) ? detail : null;
    }

    private static boolean safeDetail(String value) {
        // Only the fixed wallet and journal metadata formats are kept.
        return value != null && value.length() <= 80 &&
                value.matches("(?:W_R[MFDLPU]_F[MFDLPU]{3}_X[MPDERSU]|" +
                        "J_R[MFDLPU]_F[MFDLPU]{3}_C(?:0|[1-9][0-9]?)_S(?:0|[1-9][0-9]?)_A(?:0|[1-9][0-9]?)_" +
                        "B(?:0|[1-9][0-9]?)_Q[CTEU])");
    }

    static String code(Throwable error) {
        Kind kind = Kind.UNAVAILABLE;
        if (error instanceof LocalKeyFailure) kind = ((LocalKeyFailure) error).kind;
        else if (error instanceof LinkageError) kind = Kind.NATIVE_UNAVAILABLE;
        else if (error instanceof BadPaddingException) kind = Kind.DECRYPT_FAILED;
        else if (error instanceof KeyStoreException) kind = Kind.STORE_UNAVAILABLE;
        else if (error instanceof IOException) kind = Kind.STORAGE_UNAVAILABLE;
        else if (error.getClass().getName().equals(
                "android.security.keystore.KeyPermanentlyInvalidatedException")) {
            kind = Kind.KEY_INVALIDATED;
        } else if (error.getClass().getName().equals(
                "android.security.keystore.UserNotAuthenticatedException")) {
            kind = Kind.DEVICE_LOCKED;
        }

        // Only the source location is recorded, never the exception text.
        String anchor = "NA0";
        // Frames are read innermost first, and the first one in a mapped class with a line number
        // from 1 to 99999 wins; if none qualifies the anchor stays NA0.
        for (StackTraceElement frame : error.getStackTrace()) {
            String owner = owner(frame.getClassName());
            if (owner != null && frame.getLineNumber() > 0 && frame.getLineNumber() <= 99_999) {
                anchor = owner + frame.getLineNumber();
                break;
            }
        }
        String detail = error instanceof LocalKeyFailure ? ((LocalKeyFailure) error).detail : null;
        return (detail == null ? "LK1_" : "LK2_") + kind.name() + "_" + anchor +
                (detail == null ? "" : "_" + detail);
    }

    /**
     * Only these exact class names map to a tag, so nested or lambda classes, whose names differ,
     * return null and are skipped.
     */
    private static String owner(String className) {
        switch (className) {
            case "com.dalsalin.node.NodeDeviceIdentityModule":
                return "BR";
            case "com.dalsalin.node.DeviceIdentity":
                return "ID";
            case "com.dalsalin.node.CardWallet":
                return "CW";
            case "com.dalsalin.node.RecoveryVault":
                return "RV";
            case "com.dalsalin.node.RecoveryScope":
                return "SC";
            case "com.dalsalin.node.RecoveryJournal":
                return "RJ";
            case "com.dalsalin.node.RecoveryStorage":
                return "RS";
            default:
                return null;
        }
    }
}
