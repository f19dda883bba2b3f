/*
 * Reports the on-disk state of a configured wallet file or a recovery directory to
 * LocalKeyMetadata as single-character codes. The shared ACCESS object provides lstat-based type
 * checks and a bounded directory listing. wallet and recovery pass it to LocalKeyMetadata, and
 * wallet also passes a code derived from the caller's error. In either entry point, an Exception
 * or LinkageError produces a fixed string instead of propagating.
 */
package com.dalsalin.node;

import android.os.Build;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.File;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;

final class AndroidLocalKeyProbe {
    private static final LocalKeyMetadata.Access ACCESS = new LocalKeyMetadata.Access() {
        @Override
        public char stat(File path) {
            try {
                // lstat does not follow links, so a symlink is reported as 'L' rather than as the
                // type of its target.
                StructStat info = Os.lstat(path.getPath());
                if (OsConstants.S_ISLNK(info.st_mode)) {
                    return 'L';
                }
                if (OsConstants.S_ISREG(info.st_mode)) {
                    return 'F';
                }
                if (OsConstants.S_ISDIR(info.st_mode)) {
                    return 'D';
                }
                return 'U';
            } catch (ErrnoException error) {
                // A missing path gives 'M', a permission refusal gives 'P', and any other errno
                // gives 'U'.
                if (error.errno == OsConstants.ENOENT) {
                    return 'M';
                }
                if (error.errno == OsConstants.EACCES || error.errno == OsConstants.EPERM) {
                    return 'P';
                }
                return 'U';
            } catch (Exception ignored) {
                return 'U';
            }
        }

        @Override
        public char scan(File path, int maxEntries, LocalKeyMetadata.Visitor visitor) {
            // The java.nio.file listing in scan26 needs API 26, so older devices get 'U' and never
            // reach it.
            if (Build.VERSION.SDK_INT < 26) {
                return 'U';
            }
            return scan26(path, maxEntries, visitor);
        }
    };

    private AndroidLocalKeyProbe() {
    }

    // Lists at most maxEntries children: 'C' complete, 'T' truncated, 'E' on any failure.
    private static char scan26(
            File path,
            int maxEntries,
            LocalKeyMetadata.Visitor visitor
    ) {
        try (DirectoryStream<Path> children =
                     Files.newDirectoryStream(path.toPath())) {
            Iterator<Path> items = children.iterator();
            int seen = 0;
            while (items.hasNext()) {
                Path child = items.next();
                // The post-increment lets exactly maxEntries names through: with maxEntries 2 and
                // three children, two names are visited and the third returns 'T', while exactly
                // two children end in 'C'. An empty directory gives 'C' even when maxEntries is 0.
                if (seen++ >= maxEntries) {
                    return 'T';
                }
                visitor.accept(child.getFileName().toString());
            }
            return 'C';
        } catch (Exception ignored) {
            return 'E';
        }
    }

    private static char ioCategory(Throwable error) {
        Throwable current = error;
        int depth = 0;
        // Checks the error and at most three nested causes. The first ErrnoException found decides
        // the result, even when it maps to 'U'. A null error gives 'U'.
        while (current != null && depth < 4) {
            if (current instanceof ErrnoException) {
                int code = ((ErrnoException) current).errno;
                if (code == OsConstants.ENOENT) {
                    return 'M';
                }
                if (code == OsConstants.EACCES || code == OsConstants.EPERM) {
                    return 'P';
                }
                if (code == OsConstants.ENOTDIR || code == OsConstants.EISDIR) {
                    return 'D';
                }
                if (code == OsConstants.EIO) {
                    return 'E';
                }
                if (code == OsConstants.EMFILE || code == OsConstants.ENFILE) {
                    return 'R';
                }
                if (code == OsConstants.ENOSPC) {
                    return 'S';
                }
                return 'U';
            }
            current = current.getCause();
            depth++;
        }
        return 'U';
    }

    static String wallet(File configured, Throwable error) {
        try {
            // Canonicalizing resolves relative parts and links before probing. A failure here,
            // including a null path, falls into the catch below.
            return LocalKeyMetadata.wallet(configured.getCanonicalFile(), ACCESS, ioCategory(error));
        } catch (Exception | LinkageError ignored) {
            return "W_RU_FUUU_XU";
        }
    }

    static String recovery(File directory, String digest, String generation) {
        try {
            // The directory is passed as given, without canonicalization.
            return LocalKeyMetadata.recovery(directory, digest, generation, ACCESS);
        } catch (Exception | LinkageError ignored) {
            return "J_RU_FUUU_C0_S0_A0_B0_QU";
        }
    }
}
