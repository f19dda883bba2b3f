/*
 * Lowercases device and build strings, turns each into a bit mask of emulator families by
 * whole-token matching, then decides blocking by requiring two of three masks to corroborate.
 * Callers build one mask per source with buildMask and pass the three to blocked or report.
 */
package com.dalsalin.node;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Bounded classifier that maps device and build strings to a bit mask of emulator families.
 */
public final class EmulatorPolicy {
    /**
     * One bit per family; ALL sets the low 11 bits, so any higher bit marks a mask this class
     * never produces.
     */
    public static final int BLUESTACKS = 1 << 0, NOX = 1 << 1, LDPLAYER = 1 << 2, MEMU = 1 << 3,
            MUMU = 1 << 4, GAMELOOP = 1 << 5, GENYMOTION = 1 << 6, ANDY = 1 << 7,
            DROID4X = 1 << 8, WINDROY = 1 << 9, VIRTUAL = 1 << 10, ALL = (1 << 11) - 1;
    private EmulatorPolicy() {}
    public static int buildMask(String... fields) {
        int mask = 0;
        for (String raw : fields) {
            // Null and over-long strings add no bits rather than failing the whole mask.
            if (raw == null || raw.length() > 4096) continue;
            String s = raw.toLowerCase(Locale.ROOT);
            if (has(s, "bluestacks", "bstk")) mask |= BLUESTACKS;
            if (has(s, "nox")) mask |= NOX;
            if (has(s, "ldplayer", "ldmnq", "dnplayer")) mask |= LDPLAYER;
            if (has(s, "microvirt", "memu")) mask |= MEMU;
            if (has(s, "mumu", "nemu")) mask |= MUMU;
            if (has(s, "gameloop", "tencent gaming buddy")) mask |= GAMELOOP;
            if (has(s, "genymotion")) mask |= GENYMOTION;
            if (has(s, "andy")) mask |= ANDY;
            if (has(s, "droid4x")) mask |= DROID4X;
            if (has(s, "windroy", "windroye")) mask |= WINDROY;
            if (has(s, "goldfish", "ranchu", "vbox86", "sdk_gphone", "google_sdk")) mask |= VIRTUAL;
        }
        return mask;
    }
    private static boolean has(String value, String... needles) {
        // A needle counts only between non-alphanumeric boundaries, so "nox" matches "nox_player"
        // but not "phoenix", and "andy" skips "candy".
        for (String needle : needles) if (Pattern.compile("(?:^|[^a-z0-9])" +
                Pattern.quote(needle) + "(?:$|[^a-z0-9])").matcher(value).find()) return true;
        return false;
    }
    /** Blocks when two of the three sources share a family, or one of the pair reports a generic virtual device. */
    public static boolean blocked(int fingerprint, int build, int artifact) {
        // Rejects masks with bits outside ALL, such as 1 << 11.
        if (((fingerprint | build | artifact) & ~ALL) != 0) throw new IllegalArgumentException();
        return corroborates(fingerprint, build) || corroborates(fingerprint, artifact) || corroborates(build, artifact);
    }
    public static String report(int fingerprint, int build, int artifact) {
        // Called only to reject masks with unknown bits.
        blocked(fingerprint, build, artifact);
        // The result is "1:" followed by the three decimal masks, e.g. "1:2:0:1024".
        return "1:" + fingerprint + ":" + build + ":" + artifact;
    }
    private static boolean corroborates(int a, int b) {
        // Both masks must be non-zero: NOX with NOX|MEMU shares bit 2 and blocks, and VIRTUAL with
        // BLUESTACKS blocks through VIRTUAL, but VIRTUAL with 0 does not.
        return a != 0 && b != 0 && ((a & b) != 0 || ((a | b) & VIRTUAL) != 0);
    }
}
