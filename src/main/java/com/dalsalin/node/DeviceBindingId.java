/*
 * Reads the platform ANDROID_ID and reduces it to one canonical form, a 16-digit lowercase hex
 * string, rejecting values it cannot use. readAndroidId refuses a null context or anything below
 * Android O, and canonicalize validates and formats the value, throwing the same generic error for
 * every rejection.
 */
package com.dalsalin.node;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.security.GeneralSecurityException;
import java.util.Locale;

public final class DeviceBindingId {
    private DeviceBindingId() {}

    public static String readAndroidId(Context context) throws GeneralSecurityException {
        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            throw new GeneralSecurityException("binding identifier unavailable");
        }
        return canonicalize(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    static String canonicalize(String value) throws GeneralSecurityException {
        // Accepts 1 to 16 hex digits in either case, which always fits an unsigned 64-bit value.
        if (value == null || !value.matches("[0-9a-fA-F]{1,16}")) {
            throw new GeneralSecurityException("binding identifier unavailable");
        }
        long parsed;
        try {
            parsed = Long.parseUnsignedLong(value, 16);
        } catch (NumberFormatException error) {
            throw new GeneralSecurityException("binding identifier unavailable");
        }
        // Rejects zero and one specific fixed value.
        if (parsed == 0L || parsed == 0x9774d56d682e549cL) {
            throw new GeneralSecurityException("binding identifier unavailable");
        }
        // Zero-pads to 16 digits, for example "ABC" becomes "0000000000000abc", so "00abc" and
        // "ABC" map to the same string.
        return String.format(Locale.ROOT, "%016x", parsed);
    }
}
