/*
 * Measures upload and download throughput over the active validated network by timing HTTPS
 * transfers to a public speed-test endpoint. It keeps per-direction estimates and a daily byte
 * budget with backoff state in two small JSON files. refresh drives a pass: it checks cache
 * freshness, backoff and budget, takes the transfer gate and charges a failure up front. It then
 * alternates directions over the sample sizes, reserving bytes before each transfer and storing
 * the running estimate after each. read only reports the cache with a status, all file access goes
 * through the disk lock, and running, status and current are read by other threads and by cancel.
 */
package com.dalsalin.node.runtime;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.SystemClock;

import com.dalsalin.node.NodeNetworkTransferGate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONObject;

final class NodeBandwidthCapacity {
    /**
     * Source tag written into schema 3 caches; cached returns null for any cache whose source
     * differs.
     */
    private static final String SOURCE = "CLOUDFLARE_HTTPS_PERSISTENT_V6";

    /**
     * One daemon thread fires the per-transfer deadlines by disconnecting the connection, so a
     * connect or read blocked between check calls still ends once the deadline passes.
     */
    private static final ScheduledExecutorService DEADLINES =
            Executors.newSingleThreadScheduledExecutor(
                    runnable -> {
                        final Thread thread = new Thread(runnable, "node-capacity-deadline");
                        thread.setDaemon(true);
                        return thread;
                    });

    /**
     * Progress of one direction within a single refresh pass. samples collects its transfers, and
     * elapsedMs sums the time spent on them against the 45-second allowance per direction.
     */
    private static final class Direction {
        final String name;
        final List<NodeCapacityPolicy.Sample> samples = new ArrayList<>();
        boolean done;
        long elapsedMs;

        Direction(final String name, final JSONObject value, final long now) {
            this.name = name;
            // A direction already fresh in the prior cache starts done and is skipped; a null
            // cache means both directions are measured.
            this.done = value != null && fresh(value.optJSONObject(name), now);
        }
    }

    private final BooleanSupplier foreground;
    private final Consumer<String> diagnostic;
    private final ConnectivityManager connectivity;
    private final File valueFile;
    private final File budgetFile;
    /**
     * Starts 60 seconds in the past so the first diagnose call passes the throttle even at
     * elapsedRealtime 0, since 0 - (-60000) is not below 60000.
     */
    private final AtomicLong diagnosticAt = new AtomicLong(-60_000L);
    /**
     * Guards both JSON files; readJson, writeJson and cached lock it, and the lock is reentrant,
     * so cached can call them while holding it.
     */
    private final Object disk = new Object();
    /**
     * Set by cancel and reset at the start of each refresh; check throws while it is set.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();
    private volatile boolean running;
    /**
     * Last outcome label reported by envelope; refresh sets it at each exit path and keeps
     * DAILY_BUDGET and PROVIDER_BACKOFF over generic failures.
     */
    private volatile String status = "EMPTY";
    /**
     * Connection currently transferring, kept so cancel on another thread can disconnect it.
     */
    private volatile HttpURLConnection current;
    /**
     * Set by refresh to the caller's request predicate for the length of one pass; outside a pass
     * it is false, so check fails.
     */
    private BooleanSupplier requestCurrent = () -> false;

    NodeBandwidthCapacity(
            final Context context,
            final BooleanSupplier foreground) {
        this(context, foreground, value -> { });
    }

    NodeBandwidthCapacity(
            final Context context,
            final BooleanSupplier foreground,
            final Consumer<String> diagnostic) {
        this.foreground = foreground;
        this.diagnostic = diagnostic;
        connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both files live in the no-backup directory, so they are excluded from backup and
        // restore.
        valueFile = new File(context.getNoBackupFilesDir(), "node-capacity-v1.json");
        budgetFile = new File(context.getNoBackupFilesDir(), "node-capacity-budget-v2.json");
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    /**
     * Random jitter of 0 to 30000 milliseconds inclusive, passed to the policy backoff.
     */
    private static long jitter() {
        return ThreadLocalRandom.current().nextLong(30_001);
    }

    /**
     * Throws when the app is not in the foreground or the active network is missing or lacks
     * internet or validated capability; callers treat any exception as no usable network.
     */
    private Network network() throws Exception {
        if (!foreground.getAsBoolean()) {
            throw new Exception();
        }
        final Network selected = connectivity.getActiveNetwork();
        final NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(selected);
        if (selected == null
                || capabilities == null
                || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
            throw new Exception();
        }
        return selected;
    }

    /**
     * Returns null for a missing file and throws for a file over 4096 bytes or one whose length
     * changed while reading.
     */
    private JSONObject readJson(final File file) throws Exception {
        synchronized (disk) {
            if (!file.exists()) {
                return null;
            }
            if (file.length() > 4_096L) {
                throw new Exception();
            }
            final byte[] data = new byte[(int) file.length()];
            try (FileInputStream input = new FileInputStream(file)) {
                int offset = 0;
                while (offset < data.length) {
                    final int read = input.read(data, offset, data.length - offset);
                    if (read <= 0) {
                        break;
                    }
                    offset += read;
                }
                // A short read means the file shrank during the read; any further byte means it
                // grew.
                if (offset != data.length || input.read() != -1) {
                    throw new Exception();
                }
            }
            return new JSONObject(new String(data, StandardCharsets.UTF_8));
        }
    }

    /**
     * Writes a sibling .pending file, syncs it to disk, then renames it over the target, so a
     * reader sees either the old or the new contents; a failed rename throws and leaves the
     * .pending file.
     */
    private void writeJson(final File file, final JSONObject value) throws Exception {
        synchronized (disk) {
            final File temporary = new File(file.getParentFile(), file.getName() + ".pending");
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                output.write(value.toString().getBytes(StandardCharsets.UTF_8));
                output.getFD().sync();
            }
            if (!temporary.renameTo(file)) {
                throw new Exception();
            }
        }
    }

    private static JSONObject directionValue(
            final double value,
            final long measuredAt)
            throws Exception {
        return new JSONObject()
                .put("bytes_per_second", value)
                .put("measured_at_ms", measuredAt);
    }

    /**
     * Returns the same object when the policy accepts its rate and timestamp, else null; missing
     * fields default to -1 so the policy receives invalid values.
     */
    private static JSONObject usable(final JSONObject value, final long now) {
        if (value == null) {
            return null;
        }
        final long measuredAt = value.optLong("measured_at_ms", -1L);
        return NodeCapacityPolicy.usable(
                value.optDouble("bytes_per_second", -1D),
                measuredAt,
                now)
                ? value : null;
    }

    /**
     * Fresh means usable and measured less than REFRESH_MS before now.
     */
    private static boolean fresh(final JSONObject value, final long now) {
        return usable(value, now) != null
                && now - value.optLong("measured_at_ms") < NodeCapacityPolicy.REFRESH_MS;
    }

    /**
     * Reads the cache, migrating older layouts to schema 3 and writing them back, then returns it
     * only if at least one direction is usable.
     */
    private JSONObject cached(final long now) throws Exception {
        synchronized (disk) {
            JSONObject value = readJson(valueFile);
            if (value == null) {
                return null;
            }
            final int version = value.optInt("schema_version");
            // Version 1 stored both rates with one timestamp; it is migrated only when
            // expires_at_ms minus measured_at_ms is exactly DAY_MS, and missing rates become 0.
            if (version == 1 && "CLOUDFLARE_HTTPS_PROGRESSIVE_V4".equals(value.optString("source"))) {
                final long measuredAt = value.optLong("measured_at_ms", -1L);
                if (value.optLong("expires_at_ms", -1L) - measuredAt != NodeCapacityPolicy.DAY_MS) {
                    return null;
                }
                value = new JSONObject()
                        .put("schema_version", 3)
                        .put("source", SOURCE)
                        .put("upload", directionValue(
                                value.optDouble("upload_bytes_per_second", 0D),
                                measuredAt))
                        .put("download", directionValue(
                                value.optDouble("download_bytes_per_second", 0D),
                                measuredAt));
                writeJson(valueFile, value);
            } else if (version == 2 && "CLOUDFLARE_HTTPS_BOUNDED_V5".equals(value.optString("source"))) {
                final JSONObject converted = new JSONObject()
                        .put("schema_version", 3)
                        .put("source", SOURCE);
                for (String direction : new String[] {"upload", "download"}) {
                    final JSONObject entry = value.optJSONObject(direction);
                    if (entry == null || entry.optLong("expires_at_ms", -1L)
                            - entry.optLong("measured_at_ms", -1L)
                            != NodeCapacityPolicy.DAY_MS
                            || usable(entry, now) == null) {
                        continue;
                    }
                    converted.put(
                            direction,
                            directionValue(
                                    entry.getDouble("bytes_per_second"),
                                    entry.getLong("measured_at_ms")));
                }
                value = converted;
                writeJson(valueFile, value);
            }
            // Any other version or source is ignored here without being rewritten.
            if (value.optInt("schema_version") != 3 || !SOURCE.equals(value.optString("source"))) {
                return null;
            }
            final JSONObject upload = usable(value.optJSONObject("upload"), now);
            final JSONObject download = usable(value.optJSONObject("download"), now);
            if (upload == null && download == null) {
                return null;
            }
            // Unusable directions are replaced with JSON null in the returned object only, so
            // callers' optJSONObject yields null for them; the file itself is unchanged by this
            // step.
            return value
                    .put("upload", upload == null ? JSONObject.NULL : upload)
                    .put("download", download == null ? JSONObject.NULL : download);
        }
    }

    /**
     * While a pass runs, REFRESHING is reported regardless of the stored status.
     */
    private String envelope(final JSONObject capacity) throws Exception {
        return new JSONObject()
                .put("capacity", capacity == null ? JSONObject.NULL : capacity)
                .put("status", running ? "REFRESHING" : status)
                .toString();
    }

    /**
     * Without a usable network the file is not read and capacity is reported as null with
     * NETWORK_UNAVAILABLE.
     */
    String read() throws Exception {
        try {
            network();
        } catch (Exception ignored) {
            return new JSONObject()
                    .put("capacity", JSONObject.NULL)
                    .put("status", "NETWORK_UNAVAILABLE")
                    .toString();
        }
        final long readNow = now();
        final JSONObject value = cached(readNow);
        diagnose(value, readNow);
        return envelope(value);
    }

    /**
     * Emits at most one diagnostic line per 60 seconds of elapsedRealtime; the compare-and-set
     * lets only one of several concurrent callers that pass the time test emit.
     */
    private void diagnose(final JSONObject value, final long now) {
        final long elapsed = SystemClock.elapsedRealtime();
        final long lastAt = diagnosticAt.get();
        if (elapsed - lastAt < 60_000L || !diagnosticAt.compareAndSet(lastAt, elapsed)) {
            return;
        }
        try {
            final JSONObject budget = readJson(budgetFile);
            final JSONObject cache = readJson(valueFile);
            final JSONObject upload = cache == null ? null : cache.optJSONObject("upload");
            // The budget counts as today's when its stored utc_day equals now divided by DAY_MS.
            final boolean budgetCurrent = budget != null
                    && budget.optLong("utc_day", -1L) == now / NodeCapacityPolicy.DAY_MS;
            final long reservedBytes = budget == null
                    ? 0L : budget.optLong("reserved_bytes", -1L);
            final long failures = budget == null
                    ? 0L : budget.optLong("failures", -1L);
            // Counters outside their expected range print as -1 through bounded, and the upload
            // age is capped at seven days, so 8 days prints -1.
            diagnostic.accept(
                    "mobile_capacity:upload="
                            + (value != null && value.optJSONObject("upload") != null
                            ? 1 : 0)
                            + " download="
                            + (value != null && value.optJSONObject("download") != null
                                    ? 1 : 0)
                            + " running=" + (running ? 1 : 0)
                            + " budget_today=" + (budgetCurrent ? 1 : 0)
                            + " reserved_bytes="
                            + bounded(
                                    reservedBytes,
                                    NodeCapacityPolicy.DAILY_BYTES)
                            + " failures=" + bounded(
                                    failures, 10L)
                            + " retry_seconds=" + remainingSeconds(
                                    budget, "retry_at_ms", now)
                            + " provider_seconds=" + remainingSeconds(
                                    budget, "blocked_until_ms", now)
                            + " provider_status=" + providerStatus(budget)
                            + " provider_upload=" + (
                                    budget == null
                                            ? -1L
                                            : bounded(
                                                    budget.optLong(
                                                            "provider_upload", -1L),
                                                    1))
                            + " stored_upload=" + (upload == null ? 0 : 1)
                            + " upload_age_seconds=" + (
                                    upload == null
                                            ? -1L
                                            : bounded(
                                                    (now - upload.optLong(
                                                            "measured_at_ms",
                                                            -1L))
                                                            / 1000L,
                                                    7L * 86_400L))
                            + " cache_persistent="
                            + (cache != null
                            && cache.optInt("schema_version") == 3 ? 1 : 0));
        } catch (Exception ignored) {
            // Diagnostics are best effort.
        }
    }

    /**
     * Returns 0 with no budget, -1 for a missing or negative key, else whole seconds until the
     * timestamp clamped to 0..86400; a value 90500 ms ahead gives 90, one in the past gives 0.
     */
    private static long remainingSeconds(
            final JSONObject budget,
            final String key,
            final long now) {
        if (budget == null) {
            return 0L;
        }
        final long value = budget.optLong(key, -1L);
        if (value < 0L) {
            return -1L;
        }
        return Math.min(86_400L, Math.max(0L, value - now) / 1_000L);
    }

    /**
     * Only 403 and 429 are reported; any other stored code prints as 0.
     */
    private static int providerStatus(final JSONObject budget) {
        final int value = budget == null ? 0 : budget.optInt("provider_status", 0);
        return value == HttpURLConnection.HTTP_FORBIDDEN
                || value == 429
                ? value : 0;
    }

    /**
     * Out-of-range values become -1, for example bounded(11, 10) is -1 and bounded(3, 10) is 3.
     */
    private static long bounded(final long value, final long maximum) {
        return value < 0L || value > maximum ? -1L : value;
    }

    /**
     * The flag stops later check calls, and disconnecting the in-flight connection makes blocked
     * I/O throw; current is copied once so the null test and disconnect see the same object.
     */
    void cancel() {
        cancelled.set(true);
        final HttpURLConnection connection = current;
        if (connection != null) {
            connection.disconnect();
        }
    }

    /**
     * Throws when cancelled, when the request is no longer wanted, when elapsedRealtime reaches
     * the deadline, or when the active network changed or became unavailable; Long.MAX_VALUE
     * disables the deadline test.
     */
    private void check(final Network selected, final long deadline) throws Exception {
        if (cancelled.get()
                || !requestCurrent.getAsBoolean()
                || SystemClock.elapsedRealtime() >= deadline
                || !selected.equals(network())) {
            throw new Exception();
        }
    }

    /**
     * Creates a zeroed budget on first use, then validates every field and throws on any
     * out-of-range value, including a stored day later than today.
     */
    private JSONObject budget(final long now) throws Exception {
        JSONObject value = readJson(budgetFile);
        final long day = now / NodeCapacityPolicy.DAY_MS;
        if (value == null) {
            value = new JSONObject()
                    .put("schema_version", 2)
                    .put("utc_day", day)
                    .put("reserved_bytes", 0)
                    .put("failures", 0)
                    .put("retry_at_ms", 0)
                    .put("blocked_until_ms", 0);
            writeJson(budgetFile, value);
        }
        final long storedDay = value.optLong("utc_day", -1L);
        final long reservedBytes = value.optLong("reserved_bytes", -1L);
        if (value.optInt("schema_version") != 2
                || storedDay < 0L
                || storedDay > day
                || reservedBytes < 0L
                || reservedBytes > NodeCapacityPolicy.DAILY_BYTES
                || value.optInt("failures", -1) < 0
                || value.optInt("failures") > 10
                || value.optLong("retry_at_ms", -1L) < 0L
                || value.optInt("provider_failures", 0) < 0
                || value.optInt("provider_failures", 0) > 10
                || value.optLong("blocked_until_ms", -1L) < 0L) {
            throw new Exception();
        }
        // On a new day only reserved_bytes resets, so with stored day 100 and today 101 the bytes
        // go to 0 while failures and backoff timestamps carry over.
        if (storedDay < day) {
            value.put("utc_day", day).put("reserved_bytes", 0);
            writeJson(budgetFile, value);
        }
        return value;
    }

    /**
     * Charges the budget before the transfer and persists it, so bytes stay spent even if the
     * transfer fails.
     */
    private void reserve(final int bytes, final boolean upload) throws Exception {
        final JSONObject value = budget(now());
        // Uploads also reserve 65,536 bytes, the amount transfer allows for the upload response
        // body; a 1,000,000-byte upload reserves 1,065,536.
        final long bytesToReserve = bytes + (upload ? 65_536L : 0L);
        if (!NodeCapacityPolicy.canReserve(value.getLong("reserved_bytes"), bytesToReserve)) {
            status = "DAILY_BUDGET";
            throw new Exception();
        }
        value.put("reserved_bytes", value.getLong("reserved_bytes") + bytesToReserve);
        writeJson(budgetFile, value);
    }

    /**
     * Records a 403 or 429 from the endpoint: 429 raises provider_failures up to 10 and uses the
     * policy backoff, while 403 keeps the count and blocks for 30 minutes.
     */
    private void blockProvider(
            final HttpURLConnection connection,
            final boolean upload,
            final int code)
            throws Exception {
        final long now = now();
        final JSONObject value = budget(now);
        final int failures = code == 429
                ? Math.min(10, value.optInt("provider_failures", 0) + 1)
                : value.optInt("provider_failures", 0);
        long blockedUntil = now + (code == 429
                ? NodeCapacityPolicy.providerBackoff(failures)
                : 1_800_000L);
        final String retryAfter = connection.getHeaderField("Retry-After");
        // A Retry-After of 1 to 9 digits overrides the computed block, so "120" blocks until now
        // plus 120000 ms; nine digits keep the multiplication within a long.
        if (retryAfter != null && retryAfter.matches("[0-9]{1,9}")) {
            blockedUntil = now + Long.parseLong(retryAfter) * 1_000L;
        } else {
            // Otherwise an HTTP-date Retry-After is used, and a date already past clamps to now.
            final long retryDate = connection.getHeaderFieldDate("Retry-After", -1L);
            if (retryDate > 0L) {
                blockedUntil = Math.max(now, retryDate);
            }
        }
        // max keeps an existing longer block, and retry_at_ms is cleared because blocked_until_ms
        // now governs when to try again.
        value.put(
                "blocked_until_ms",
                Math.max(value.getLong("blocked_until_ms"), blockedUntil))
                .put("provider_failures", failures)
                .put("retry_at_ms", 0)
                .put("provider_status", code)
                .put("provider_upload", upload ? 1 : 0);
        writeJson(budgetFile, value);
        status = "PROVIDER_BACKOFF";
    }

    synchronized String refresh(final BooleanSupplier requested) throws Exception {
        if (running) {
            return read();
        }
        // check consults this predicate throughout the pass, so the caller can withdraw the
        // request mid-pass.
        requestCurrent = requested;
        cancelled.set(false);
        boolean attempted = false;
        boolean gateHeld = false;
        try {
            if (!requested.getAsBoolean()) {
                return read();
            }
            final Network selected = network();
            long now = now();
            final JSONObject value = cached(now);
            // When both directions are fresh no transfer happens and the budget file is left
            // untouched.
            if (value != null && fresh(value.optJSONObject("upload"), now)
                    && fresh(value.optJSONObject("download"), now)) {
                status = "CACHED";
                return envelope(value);
            }

            final JSONObject pre = budget(now);
            // Either an endpoint block or a failure backoff still in the future stops the pass
            // before any transfer.
            if (now < pre.getLong("blocked_until_ms") || now < pre.getLong("retry_at_ms")) {
                status = "BACKOFF";
                return envelope(value);
            }
            // There must be room for at least the first sample size plus the upload allowance.
            if (!NodeCapacityPolicy.canReserve(
                    pre.getLong("reserved_bytes"),
                    NodeCapacityPolicy.SAMPLES[0] + 65_536L)) {
                status = "DAILY_BUDGET";
                return envelope(value);
            }
            // Waits a random 0 to 5 seconds, then rechecks because cancellation, the request or
            // the network may have changed while sleeping.
            Thread.sleep(ThreadLocalRandom.current().nextLong(5_001));
            check(selected, Long.MAX_VALUE);

            // The transfer gate is held for the whole measurement pass.
            gateHeld = NodeNetworkTransferGate.beginCapacity(this::cancel);
            // When the gate is not granted the pass ends with P2P_BUSY and nothing is charged.
            if (!gateHeld) {
                status = "P2P_BUSY";
                return envelope(value);
            }
            now = now();
            final JSONObject counted = budget(now);
            // A failure and its retry time are recorded before any transfer, so a pass that is
            // killed midway still leaves backoff in place; success clears them afterwards. With
            // failures at 2, this stores 3.
            counted.put("failures", Math.min(10, counted.getInt("failures") + 1));
            counted.put(
                    "retry_at_ms",
                    now + NodeCapacityPolicy.backoff(counted.getInt("failures"), jitter()));
            writeJson(budgetFile, counted);
            // attempted marks that the budget must be settled after the pass, whatever its
            // outcome.
            attempted = true;
            running = true;
            status = "REFRESHING";

            // Download is listed first, so each sample size measures download and then upload.
            final Direction[] directions = new Direction[] {
                    new Direction("download", value, now()),
                    new Direction("upload", value, now())
            };
            // Walks the sample sizes in order, alternating directions; a direction stops once the
            // policy finds its samples sufficient or a sample fails.
            samples:
            for (final int bytes : NodeCapacityPolicy.SAMPLES) {
                for (final Direction direction : directions) {
                    if (!direction.done) {
                        check(selected, Long.MAX_VALUE);
                        // A provider block from this pass or stored by another one stops all
                        // remaining sampling.
                        if ("PROVIDER_BACKOFF".equals(status)
                                || now() < budget(now()).getLong("blocked_until_ms")) {
                            break samples;
                        }
                        final long started = SystemClock.elapsedRealtime();
                        try {
                            // Each direction gets 45 seconds in total; after 30 seconds spent the
                            // next sample has 15, and at 45 or more the deadline equals the start,
                            // so check throws and the direction ends.
                            final long deadline = started + Math.max(
                                    0L,
                                    45_000L - direction.elapsedMs);
                            check(selected, deadline);
                            final boolean upload = "upload".equals(direction.name);
                            reserve(bytes, upload);
                            direction.samples.add(
                                    transfer(selected, deadline, upload, bytes));
                            direction.done = NodeCapacityPolicy.sufficient(direction.samples);
                        } catch (Exception ignored) {
                            // A failed sample ends this direction; its reservation stays spent.
                            direction.done = true;
                        } finally {
                            // Time is added even for failed samples, so failures consume the
                            // allowance too.
                            direction.elapsedMs += Math.max(
                                    0L, SystemClock.elapsedRealtime() - started);
                        }
                        // The estimate is written after every sample and merged into the current
                        // cache, so the other direction's stored value is kept and progress
                        // survives a later failure.
                        final double estimate = NodeCapacityPolicy.estimate(direction.samples);
                        if (estimate > 0D) {
                            check(selected, Long.MAX_VALUE);
                            // A direction that cached reported as unusable is written back as JSON
                            // null.
                            final JSONObject stored = cached(now());
                            final JSONObject replacement = stored == null
                                    ? new JSONObject()
                                            .put("schema_version", 3)
                                            .put("source", SOURCE)
                                    : stored;
                            replacement.put(
                                    direction.name,
                                    directionValue(estimate, now()));
                            writeJson(valueFile, replacement);
                        }
                    }
                }
            }
        } catch (Exception ignored) {
            // A budget or endpoint stop keeps its own status instead of UNAVAILABLE.
            if (!"DAILY_BUDGET".equals(status) && !"PROVIDER_BACKOFF".equals(status)) {
                status = "UNAVAILABLE";
            }
        } finally {
            // The gate is released only if it was acquired, while the pass state is reset in every
            // case.
            if (gateHeld) {
                NodeNetworkTransferGate.endCapacity();
            }
            running = false;
            current = null;
            requestCurrent = () -> false;
        }
        // The cache is reread for the reply; without a usable network, capacity is reported as
        // null.
        JSONObject value = null;
        try {
            network();
            value = cached(now());
        } catch (Exception ignored) {
            // No usable network or cache; report without capacity.
        }
        // After a counted pass: both directions fresh clears failures and retry time, and also
        // provider_failures unless this pass was blocked, giving READY. A block clears only retry
        // time. Otherwise retry time extends and the status becomes BACKOFF without a cache or
        // CACHED_PARTIAL with one.
        if (attempted) {
            final JSONObject latest = budget(now());
            if (value != null
                    && fresh(value.optJSONObject("upload"), now())
                    && fresh(value.optJSONObject("download"), now())) {
                latest.put("failures", 0).put("retry_at_ms", 0);
                if (!"PROVIDER_BACKOFF".equals(status)) {
                    latest.put("provider_failures", 0);
                }
                status = "READY";
            } else if ("PROVIDER_BACKOFF".equals(status)) {
                latest.put("retry_at_ms", 0);
            } else {
                latest.put(
                        "retry_at_ms",
                        Math.max(
                                latest.getLong("retry_at_ms"),
                                now() + NodeCapacityPolicy.backoff(
                                        latest.getInt("failures"),
                                        jitter())));
                if (!"DAILY_BUDGET".equals(status) && !"PROVIDER_BACKOFF".equals(status)) {
                    status = value == null ? "BACKOFF" : "CACHED_PARTIAL";
                }
            }
            writeJson(budgetFile, latest);
        }
        return envelope(value);
    }

    /**
     * Sends or receives the expected number of bytes on the chosen network and returns that count
     * with the elapsed seconds. A timer disconnects at the deadline, at least 1 ms away, and the
     * finally block cancels it, disconnects and clears current.
     */
    private NodeCapacityPolicy.Sample transfer(
            final Network selected,
            final long deadline,
            final boolean upload,
            final int expected)
            throws Exception {
        check(selected, deadline);
        // The download asks for exactly the expected bytes, and the nonce makes each request URL
        // distinct.
        final URL url = new URL(upload
                ? "https://speed.cloudflare.com/__up"
                : "https://speed.cloudflare.com/__down?bytes="
                + expected
                + "&nonce="
                + SystemClock.elapsedRealtimeNanos());
        final HttpURLConnection connection =
                (HttpURLConnection) selected.openConnection(url);
        current = connection;
        final ScheduledFuture<?> timeout = DEADLINES.schedule(
                connection::disconnect,
                Math.max(1L, deadline - SystemClock.elapsedRealtime()),
                TimeUnit.MILLISECONDS);
        try {
            // Redirects are not followed, so a redirect arrives as a non-200 code and fails the
            // sample.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(15_000);
            connection.setRequestProperty(
                    "User-Agent",
                    "NodeNet-Android-Capacity-Probe/5.0");
            // Identity encoding keeps the bytes read equal to the body length, which the download
            // size test depends on.
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("Cache-Control", "no-cache");
            long measurementStarted = SystemClock.elapsedRealtimeNanos();
            if (upload) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/octet-stream");
                // Fixed-length streaming sends the body in chunks, so it is not first buffered
                // whole; the chunk is all zeros.
                connection.setFixedLengthStreamingMode(expected);
                final byte[] chunk = new byte[65_536];
                try (OutputStream output = connection.getOutputStream()) {
                    int remaining = expected;
                    while (remaining > 0) {
                        check(selected, deadline);
                        final int count = Math.min(remaining, chunk.length);
                        output.write(chunk, 0, count);
                        remaining -= count;
                    }
                }
            }
            final int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_FORBIDDEN
                    || code == 429) {
                // After recording the block, the non-200 test below still throws, ending the
                // sample.
                blockProvider(connection, upload, code);
            }
            if (code != HttpURLConnection.HTTP_OK) {
                throw new Exception();
            }
            if (!upload) {
                // Download timing restarts once the response status arrives, excluding connect and
                // request time; upload timing includes them and the response.
                measurementStarted = SystemClock.elapsedRealtimeNanos();
            }
            // Reading more than the limit throws: 65,536 bytes for an upload reply, the expected
            // size for a download.
            final long limit = upload ? 65_536L : expected;
            long total = 0L;
            try (InputStream input = connection.getInputStream()) {
                final byte[] buffer = new byte[65_536];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    check(selected, deadline);
                    total += read;
                    if (total > limit) {
                        throw new Exception();
                    }
                }
            }
            check(selected, deadline);
            if (!upload && total != expected) {
                throw new Exception();
            }
            // Seconds come from nanoseconds, so 2,500,000,000 ns gives 2.5 seconds for the
            // expected bytes.
            return new NodeCapacityPolicy.Sample(
                    expected,
                    (SystemClock.elapsedRealtimeNanos() - measurementStarted) / 1_000_000_000D);
        } finally {
            timeout.cancel(false);
            connection.disconnect();
            current = null;
        }
    }
}
