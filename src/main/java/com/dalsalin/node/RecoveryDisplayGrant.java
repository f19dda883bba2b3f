/*
 * Turns two timestamps into a short display lifetime. The range must be at most two minutes long
 * and contain the current time, and the grant ends two seconds before the range does, capped at
 * one minute. timestamp rewrites each text into a form SimpleDateFormat accepts, and every
 * rejection raises the same exception.
 */
package com.dalsalin.node;

import java.security.GeneralSecurityException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Computes a short local display grant inside a recovery display time range. */
final class RecoveryDisplayGrant {
    private static final Pattern TIME = Pattern.compile(
            "(\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2})" +
                    "(?:\\.(\\d{1,6}))?(Z|[+-]\\d{2}:\\d{2})");

    static long duration(String start, String end, long nowMillis)
            throws GeneralSecurityException {
        long startMillis = timestamp(start);
        long endMillis = timestamp(end);
        if (startMillis < 0 || endMillis <= startMillis
                || endMillis - startMillis > 120_000
                || nowMillis < startMillis || nowMillis >= endMillis) {
            throw unavailable();
        }
        // Example: end 100000, now 30000 gives 68000, capped to 60000; now 99000 gives -1000 and
        // is rejected.
        long result = endMillis - nowMillis - 2_000;
        if (result <= 0) throw unavailable();
        return Math.min(60_000, result);
    }

    static long timestamp(String value) throws GeneralSecurityException {
        if (value == null) throw unavailable();
        Matcher match = TIME.matcher(value);
        if (!match.matches()) throw unavailable();
        // Keeps only milliseconds by truncating, so "5" becomes "500" and "123456" becomes "123".
        String fraction = match.group(2) == null
                ? "000" : (match.group(2) + "000").substring(0, 3);
        // The Z pattern letter expects +HHMM, so the colon is removed and Z becomes +0000.
        String offset = "Z".equals(match.group(3)) ? "+0000"
                : match.group(3).replace(":", "");
        String normalized = match.group(1) + "." + fraction + offset;
        SimpleDateFormat parser = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ROOT);
        // Strict parsing rejects values such as month 13 instead of rolling them over.
        parser.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date result = parser.parse(normalized, position);
        // The index check rejects input that parsed only partly.
        if (result == null || position.getIndex() != normalized.length()) {
            throw unavailable();
        }
        return result.getTime();
    }

    private static GeneralSecurityException unavailable() {
        return new GeneralSecurityException("Device recovery display unavailable");
    }
}
