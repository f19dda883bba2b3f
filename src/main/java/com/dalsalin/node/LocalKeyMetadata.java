/*
 * Builds diagnostic strings for the on-disk state of the card wallet file and the recovery
 * journal, using only per-file state letters and directory listings and never file contents. The
 * caller supplies an Access that reports each file as one letter and walks a directory through a
 * Visitor. Both builders emit strings in the two formats that LocalKeyFailure keeps as a detail.
 */
package com.dalsalin.node;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class LocalKeyMetadata {
    /**
     * Largest number of directory entries the recovery scan asks Access.scan to visit.
     */
    static final int SCAN_LIMIT = 512;

    interface Visitor {
        void accept(String name);
    }

    interface Access {
        char stat(File file);

        char scan(File directory, int maxEntries, Visitor visitor);
    }

    private static final String UUID =
            "[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12}";

    /**
     * Any letter outside MFDLPU becomes U, which keeps output inside the accepted detail pattern.
     */
    private static char state(char value) {
        return "MFDLPU".indexOf(value) >= 0 ? value : 'U';
    }

    private static String files(File file, Access files) {
        // States of the file and its .bak and .new siblings; no content is read.
        return "" + state(files.stat(file)) + state(files.stat(new File(
                file + ".bak"))) + state(files.stat(new File(file + ".new")));
    }

    /**
     * The wallet file and its siblings are checked only when the directory reports D; otherwise
     * the file part is UUU. Example: directory D, file stats F, M, M and overall P give
     * W_RD_FFMM_XP.
     */
    static String wallet(File file, Access access, char overall) {
        char directory = state(access.stat(file));
        return "W_R" + directory + "_F" + (directory == 'D'
                ? files(new File(file, "node-card-wallet-v1.bin"), access)
                : "UUU") + "_X" + (
                "MPDERSU".indexOf(overall) >= 0 ? overall : 'U');
    }

    static String recovery(File file, String digest, String generation,
                           Access access) {
        if (digest == null || !digest.matches("[0-9a-f]{64}") ||
                generation == null || !generation.matches(UUID)) {
            // A malformed digest or generation returns a fixed all-unknown string without touching
            // the file system.
            return "J_RU_FUUU_C0_S0_A0_B0_QU";
        }
        char directory = state(access.stat(file));
        String selected = directory == 'D'
                ? files(new File(file, digest + "-" + generation + "-active.bin"), access)
                : "UUU";
        // Sets count distinct generations, so a generation's active.bin and active.bin.bak count
        // once.
        Set<String> credentials = new HashSet<>();
        Set<String> selectedTokens = new HashSet<>();
        Set<String> active = new HashSet<>();
        Set<String> backups = new HashSet<>();
        // Group 1 captures the generation UUID and group 2 the role; .bak and .new variants match
        // too.
        Pattern exact = Pattern.compile(Pattern.quote(digest) + "-(" + UUID +
                ")-(credential|selected|active|backup)\\.bin(?:\\.bak|\\.new)?");
        // One-element array so the lambda can set it; a matching name whose stat is not F marks
        // the scan as incomplete and is not counted.
        boolean[] unreadable = {false};
        // When the directory is not D, no scan runs and the result letter is E.
        char state = directory == 'D'
                ? access.scan(file, SCAN_LIMIT, name -> {
                    Matcher matcher = exact.matcher(name);
                    if (!matcher.matches()) return;
                    if (state(access.stat(new File(file, name))) != 'F') {
                        unreadable[0] = true;
                        return;
                    }
                    switch (matcher.group(2)) {
                        case "credential": credentials.add(matcher.group(1)); break;
                        case "selected": selectedTokens.add(matcher.group(1)); break;
                        case "active": active.add(matcher.group(1)); break;
                        default: backups.add(matcher.group(1)); break;
                    }
                })
                : 'E';
        // Scan results outside CTEU become U. A complete scan C drops to E when some matching
        // entry was unreadable, and to T when any role set holds more than 99 generations, because
        // the printed counts stop at 99.
        if ("CTEU".indexOf(state) < 0) state = 'U';
        if (state == 'C' && unreadable[0]) state = 'E';
        for (Set<?> values : new Set<?>[]{credentials, selectedTokens, active, backups}) {
            if (values.size() > 99 && state == 'C') state = 'T';
        }
        return "J_R" + directory + "_F" + selected +
                "_C" + Math.min(99, credentials.size()) +
                "_S" + Math.min(99, selectedTokens.size()) +
                "_A" + Math.min(99, active.size()) +
                "_B" + Math.min(99, backups.size()) +
                "_Q" + state;
    }

    private LocalKeyMetadata() {}
}
