/*
 * Resolves the recovery directories under the app's no-backup root and rejects any path that is
 * not already canonical, turning symlinked or dotted paths into a generic storage failure.
 */
package com.dalsalin.node;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;

final class RecoveryStorage {

    static File directory(File noBackup, boolean takeover) throws GeneralSecurityException {
        return directory(noBackup, takeover
                ? "node-device-takeover-v1"
                : "node-device-recovery-v1");
    }

    // Only the fixed store names and key-generation directories are accepted.
    static File directory(File noBackup, String name) throws GeneralSecurityException {
        // The generation part accepts any 36 hex digits or hyphens; RecoveryJournal checks the
        // UUID form before calling.
        if (!name.matches(
                "node-device-(takeover|recovery)-v1|node-key-generation-[0-9a-f-]{36}")) {
            throw unavailable();
        }
        try {
            // The root is canonicalized, so a symlinked no-backup path is resolved rather than
            // rejected; only the child must be canonical.
            File root = noBackup.getCanonicalFile();
            if (!root.isDirectory()) throw unavailable();
            File value = new File(root, name);
            // mkdirs may fail when another caller created the directory first, so it is checked again.
            if (!canonical(value) || (!value.isDirectory() && !value.mkdirs()
                    && !value.isDirectory()) || !canonical(value)) {
                throw unavailable();
            }
            return value;
        } catch (IOException error) {
            throw unavailable();
        }
    }

    static boolean canonical(File value) throws GeneralSecurityException {
        try {
            // True when the absolute path is already the resolved one, with no symlink, . or ..
            // segment; a missing file resolves through its existing parents.
            return value.getAbsoluteFile().equals(value.getCanonicalFile());
        } catch (IOException error) {
            throw unavailable();
        }
    }

    private static GeneralSecurityException unavailable() {
        return new GeneralSecurityException("Device recovery storage unavailable");
    }

    private RecoveryStorage() {
    }
}
