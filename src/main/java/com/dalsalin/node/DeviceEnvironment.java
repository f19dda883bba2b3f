/*
 * Builds, once per process, a Result describing emulator-like signs on the device from three
 * bitmasks: one from EmulatorPolicy over build properties, one of vendor bits for known packages
 * installed as system apps, and one for known file paths that exist. EmulatorPolicy turns the
 * three masks into the report text and the blocked flag. read is synchronized and keeps the first
 * Result in a volatile static field, so later calls return that same object whatever Context they
 * pass.
 */
package com.dalsalin.node;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;

public final class DeviceEnvironment {
    /**
     * Never cleared, so the device is probed at most once per process.
     */
    private static volatile Result cached;
    public static final class Result {
        public final boolean blocked;
        public final String report;
        /**
         * Both fields are computed from the same three masks by EmulatorPolicy, whose rules decide
         * what counts as blocked.
         */
        Result(int build, int packages, int artifacts) {
            report = EmulatorPolicy.report(build, packages, artifacts);
            blocked = EmulatorPolicy.blocked(build, packages, artifacts);
        }
    }
    /**
     * Pairs one vendor bit with the names that set it; finding any one of its names is enough to
     * set the bit.
     */
    private static final class Marker {
        final int vendor;
        final String[] names;
        Marker(int vendor, String... names) {
            this.vendor = vendor;
            this.names = names;
        }
    }

    /**
     * Each vendor is a distinct power of two from 1 to 512, so matches from several vendors
     * combine with OR into one mask.
     */
    private static final Marker[] PACKAGES = new Marker[]{
            new Marker(1, "com.bluestacks", "com.bluestacks.home", "com.bluestacks.settings", "com.bluestacks.BstCommandProcessor"),
            new Marker(2, "com.bignox.app", "com.nox.mopen.app"),
            new Marker(4, "com.ldmnq.launcher3", "com.ldmnq.launcher", "com.android.ld.appstore"),
            new Marker(8, "com.microvirt.launcher", "com.microvirt.launcher2", "com.microvirt.market"),
            new Marker(16, "com.mumu.launcher", "com.netease.mumu.launcher"),
            new Marker(32, "com.tencent.tinput"),
            new Marker(64, "com.genymotion.superuser", "com.google.android.launcher.layouts.genymotion"),
            new Marker(128, "com.andy.launcher"),
            new Marker(256, "com.droid4x.launcher"),
            new Marker(512, "com.windroye.launcher")
    };

    /**
     * Uses the same bits as PACKAGES plus 1024, which has no package counterpart.
     */
    private static final Marker[] ARTIFACTS = new Marker[]{
            new Marker(1, "/system/bin/bstfolderd", "/system/lib/libbstfolder_jni.so", "/system/lib64/libbstfolder_jni.so", "/dev/bst_ime", "/dev/bst_gps"),
            new Marker(2, "/fstab.nox", "/init.nox.rc", "/ueventd.nox.rc"),
            new Marker(4, "/system/bin/ldinit", "/system/bin/ldmountsf"),
            new Marker(8, "/system/bin/microvirtd", "/system/bin/memud"),
            new Marker(16, "/system/bin/nemuVM-prop", "/system/bin/nemuVM-nemu-control"),
            new Marker(32, "/system/bin/ttVM-prop", "/system/bin/ttVM-vbox-sf"),
            new Marker(64, "/dev/socket/genyd", "/dev/socket/baseband_genyd"),
            new Marker(128, "/fstab.andy", "/ueventd.andy.rc"),
            new Marker(256, "/system/bin/droid4x-prop"),
            new Marker(512, "/system/bin/windroyed"),
            new Marker(1024, "/dev/socket/qemud", "/dev/qemu_pipe", "/fstab.vbox86", "/init.vbox86.rc", "/ueventd.vbox86.rc")
    };

    private DeviceEnvironment() {}

    public static synchronized Result read(Context context) {
        if (cached != null) {
            return cached;
        }
        // Passes eight Build fields to EmulatorPolicy, which defines what the resulting mask
        // means.
        int build = EmulatorPolicy.buildMask(
                Build.MANUFACTURER,
                Build.BRAND,
                Build.MODEL,
                Build.HARDWARE,
                Build.PRODUCT,
                Build.DEVICE,
                Build.BOARD,
                Build.FINGERPRINT
        );
        int packages = 0;
        for (Marker marker : PACKAGES) {
            for (String name : marker.names) {
                try {
                    ApplicationInfo info = context.getPackageManager().getApplicationInfo(name, 0);
                    // Only packages flagged as system or updated system apps count, so a
                    // user-installed package with a listed name sets no bit; a missing package or
                    // a refused lookup is skipped.
                    if ((info.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0) {
                        packages |= marker.vendor;
                    }
                } catch (PackageManager.NameNotFoundException | SecurityException ignored) {
                }
            }
        }
        int artifacts = 0;
        for (Marker marker : ARTIFACTS) {
            for (String name : marker.names) {
                try {
                    // A path that exists sets its vendor bit, and a SecurityException counts the
                    // path as absent; if the second and last markers each have one existing path,
                    // artifacts is 2 | 1024 = 1026.
                    if (new File(name).exists()) {
                        artifacts |= marker.vendor;
                    }
                } catch (SecurityException ignored) {
                }
            }
        }
        // Stored before returning; because read is synchronized, only the first caller does the
        // probing and later ones hit the early return.
        cached = new Result(build, packages, artifacts);
        return cached;
    }
}
