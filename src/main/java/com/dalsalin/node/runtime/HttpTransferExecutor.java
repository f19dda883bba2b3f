/*
 * Runs one bounded HTTP transfer followed by a receipt exchange. It validates a transfer context,
 * then resolves the work and receipt hosts once and pins each to its checked addresses. It streams
 * the work response while counting and hashing the bytes, and matches the hash against the
 * manifest. It then posts a JSON receipt request and checks the JSON reply against a hash of the
 * receipt body. Each instance serves exactly one execute call, which may be cancelled from another
 * thread. Every step also re-checks one monotonic deadline, every error surfaces as a Failure with
 * a Code, and execute always tears down its DNS thread and OkHttp client.
 */
package com.dalsalin.node.runtime;

import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Call;
import okhttp3.CookieJar;
import okhttp3.Dns;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public final class HttpTransferExecutor {
    /**
     * Supplies host resolution and TLS setup for execute, so the address filtering and TLS
     * configuration can be swapped through the package-private constructor.
     */
    interface NetworkPolicy {
        List<InetAddress> resolve(String host) throws Exception;
        void configureTls(OkHttpClient.Builder builder) throws Exception;
    }

    static final class PublicNetwork implements NetworkPolicy {
        @Override
        public List<InetAddress> resolve(String host) throws Exception {
            // Any failure of the system lookup propagates out of the DNS task and reaches execute
            // wrapped in an ExecutionException, where it becomes TRANSPORT.
            List<InetAddress> values = Dns.SYSTEM.lookup(host);
            if (values.isEmpty()) {
                throw new Failure(Code.ENDPOINT);
            }
            // The whole lookup fails if any one address is not public; a mixed answer is never
            // partly accepted.
            for (InetAddress value : values) {
                if (!isPublic(value)) {
                    throw new Failure(Code.ENDPOINT);
                }
            }
            return values;
        }

        @Override
        public void configureTls(OkHttpClient.Builder builder) {
            // Keeps OkHttp's default TLS settings.
        }
    }

    /**
     * Outcome categories for Failure; execute maps every exception to exactly one of these.
     */
    public enum Code {
        INPUT, ENDPOINT, HTTP, LIMIT, DIGEST, RECEIPT, TIMEOUT, CANCELLED, TRANSPORT
    }

    public static final class Failure extends Exception {
        public final Code code;
        /**
         * The message carries only the code name, so no request data or URLs leak into logs or
         * exception text.
         */
        Failure(Code code) { super("Node transfer " + code.name()); this.code = code; }
    }

    public static final class Context {
        final String challengeId, nonce, orderId, batchId, providerId, deviceId, providerKeyId;
        final long sequence, serverStartMicros, expiresMicros;
        /**
         * Validates every field before assigning any, so a constructed Context is always fully
         * valid and every problem becomes Failure(INPUT).
         */
        public Context(String challengeId, String nonce, String orderId, String batchId,
                       String providerId, String deviceId, String providerKeyId,
                       long sequence, long serverStartMicros, long expiresMicros) throws Failure {
            try {
                for (String value : new String[]{challengeId, nonce, orderId, batchId,
                        providerId, deviceId}) {
                    // Each id must be non-null, must round-trip unchanged through UUID parsing
                    // (lowercase canonical form only), and must not be the nil UUID.
                    if (value == null || !UUID.fromString(value).toString().equals(value)
                            || UUID.fromString(value).equals(new UUID(0, 0))) {
                        throw new Exception();
                    }
                }
                // Called only to validate providerKeyId; its result is discarded, and any
                // exception it throws becomes INPUT.
                TransferManifest.digest(providerKeyId);
                // The window is in microseconds and may span at most 300_000_000 µs, which is 300
                // seconds; its end must be strictly after its start.
                if (sequence <= 0 || serverStartMicros <= 0 || expiresMicros <= serverStartMicros
                        || expiresMicros - serverStartMicros > 300_000_000L) {
                    throw new Exception();
                }
            } catch (Exception cause) {
                throw new Failure(Code.INPUT);
            }
            this.challengeId = challengeId;
            this.nonce = nonce;
            this.orderId = orderId;
            this.batchId = batchId;
            this.providerId = providerId;
            this.deviceId = deviceId;
            this.providerKeyId = providerKeyId;
            this.sequence = sequence;
            this.serverStartMicros = serverStartMicros;
            this.expiresMicros = expiresMicros;
        }
    }

    /**
     * Successful result of execute; startedMicros is the server window start, and endedMicros is
     * that start plus the locally measured elapsed time.
     */
    public static final class Candidate {
        public final long bytesDownloaded, startedMicros, endedMicros;
        public final String resultSha256, manifestSha256;
        private final byte[] receipt;
        Candidate(long bytesDownloaded, long startedMicros, long endedMicros,
                  String resultSha256, String manifestSha256, byte[] receipt) {
            this.bytesDownloaded = bytesDownloaded;
            this.startedMicros = startedMicros;
            this.endedMicros = endedMicros;
            this.resultSha256 = resultSha256;
            this.manifestSha256 = manifestSha256;
            // The receipt array is copied on the way in and again in providerReceipt, so neither
            // the caller nor the Candidate can change the other's bytes.
            this.receipt = receipt.clone();
        }
        public byte[] providerReceipt() { return receipt.clone(); }
    }

    private final NetworkPolicy network;
    /**
     * Makes the executor single-use: a second execute call fails with INPUT, even after the first
     * has finished.
     */
    private final AtomicBoolean used = new AtomicBoolean();
    private final AtomicBoolean cancelled = new AtomicBoolean();
    private final AtomicReference<Call> currentCall = new AtomicReference<>();
    private final AtomicReference<Future<?>> currentDns = new AtomicReference<>();
    /**
     * Guards completed and the cancelled flag together, so cancellation and successful completion
     * cannot both take effect.
     */
    private final Object completionLock = new Object();
    /**
     * Plain field written once at the start of execute, before any guard or remaining call reads
     * it.
     */
    private long deadline;
    private boolean completed;

    public HttpTransferExecutor() { this(new PublicNetwork()); }
    HttpTransferExecutor(NetworkPolicy network) { this.network = network; }

    public void cancel() {
        synchronized (completionLock) {
            // Once execute has committed a result, a late cancel does nothing and cannot disturb
            // the returned Candidate.
            if (completed) { return; }
            cancelled.set(true);
        }
        // Aborts whatever network call or DNS task is in flight; steps not yet started are stopped
        // by the next guard check.
        Call call = currentCall.get();
        if (call != null) { call.cancel(); }
        Future<?> dns = currentDns.get();
        if (dns != null) { dns.cancel(true); }
    }

    public Candidate execute(TransferManifest manifest, Context context) throws Failure {
        if (!used.compareAndSet(false, true) || manifest == null || context == null) {
            throw new Failure(Code.INPUT);
        }
        long startedNanos = SystemClock.elapsedRealtimeNanos();
        // The deadline is the shorter of the manifest timeout and the context window. For example,
        // a 60-second timeout with a 120_000_000 µs window gives min(60e9, 120e9) ns, so the
        // deadline is 60 seconds after start.
        deadline = startedNanos + Math.min(manifest.timeoutSeconds * 1_000_000_000L,
                (context.expiresMicros - context.serverStartMicros) * 1_000L);
        // DNS runs on a separate daemon thread so that the lookup can be bounded by remaining()
        // and interrupted by cancel.
        ExecutorService dnsExecutor = Executors.newSingleThreadExecutor(work -> {
            Thread thread = new Thread(work, "node-dns");
            thread.setDaemon(true);
            return thread;
        });
        OkHttpClient client = null;
        try {
            guard();
            HttpUrl workUrl = HttpUrl.get(manifest.workUrl);
            HttpUrl receiptUrl = HttpUrl.get(manifest.receiptUrl);
            Map<String, List<InetAddress>> pinned = new HashMap<>();
            // Each distinct host is resolved once; if both URLs share a host, the second pass
            // skips the lookup.
            for (HttpUrl url : new HttpUrl[]{workUrl, receiptUrl}) {
                if (pinned.containsKey(url.host())) { continue; }
                Future<List<InetAddress>> future = dnsExecutor.submit(() -> network.resolve(url.host()));
                currentDns.set(future);
                guard();
                // A TimeoutException from this wait reaches the generic catch and maps to TIMEOUT.
                // A Failure thrown by resolve arrives wrapped in an ExecutionException and keeps
                // its own code.
                List<InetAddress> addresses = future.get(remaining(), TimeUnit.NANOSECONDS);
                if (addresses.isEmpty()) { throw new Failure(Code.ENDPOINT); }
                // The addresses are copied into an unmodifiable list, so later client lookups see
                // exactly the addresses that were checked.
                pinned.put(url.host(), Collections.unmodifiableList(new ArrayList<>(addresses)));
            }

            guard();
            // No proxy, redirects, retries, cookies or cache, so every request goes straight to
            // the URL given and is made exactly once.
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .proxy(Proxy.NO_PROXY)
                    .followRedirects(false).followSslRedirects(false)
                    .retryOnConnectionFailure(false).cookieJar(CookieJar.NO_COOKIES)
                    .cache(null)
                    .dns(host -> {
                        // OkHttp's resolver sees only the pinned answers; a host that was not
                        // resolved above fails instead of falling back to a system lookup.
                        List<InetAddress> approved = pinned.get(host);
                        if (approved == null) { throw new UnknownHostException("Unpinned node endpoint"); }
                        return approved;
                    })
                    // Only allow direct connections to the addresses resolved above.
                    .addNetworkInterceptor(chain -> {
                        if (chain.connection() == null) { throw new IOException("Missing node connection"); }
                        // Checks the actual socket peer, not just the resolver output. The remote
                        // address must be one of the pinned addresses, the port must equal the URL
                        // port, and the route must be direct.
                        InetSocketAddress socketAddress = (InetSocketAddress)
                                chain.connection().socket().getRemoteSocketAddress();
                        HttpUrl url = chain.request().url();
                        List<InetAddress> approved = pinned.get(url.host());
                        if (approved == null || !approved.contains(socketAddress.getAddress())
                                || socketAddress.getPort() != url.port()
                                || chain.connection().route().proxy().type()
                                != Proxy.Type.DIRECT) {
                            throw new IOException("Unpinned node connection");
                        }
                        return chain.proceed(chain.request());
                    });
            network.configureTls(builder);
            client = builder.build();

            MessageDigest resultDigest = MessageDigest.getInstance("SHA-256");
            long downloaded;
            // The work request carries the challenge and sequence headers and asks for an
            // uncompressed body, so the bytes hashed are exactly the bytes sent.
            try (Response response = call(client, new Request.Builder().url(workUrl)
                    .header("x-nodenet-task-order", context.orderId)
                    .header("x-nodenet-task-batch", context.batchId)
                    .header("x-nodenet-challenge-id", context.challengeId)
                    .header("x-nodenet-challenge", context.nonce)
                    .header("x-nodenet-sequence", Long.toString(context.sequence))
                    .header("Accept", "application/octet-stream")
                    .header("Accept-Encoding", "identity").build())) {
                checkResponse(response, workUrl, manifest.maxBytes);
                // Streams into the SHA-256 digest without buffering, and stops with LIMIT as soon
                // as the count passes manifest.maxBytes.
                downloaded = read(response.body().byteStream(), manifest.maxBytes, resultDigest, null);
            }
            // An empty body counts as a LIMIT failure, not a success.
            if (downloaded == 0) { throw new Failure(Code.LIMIT); }
            String resultSha = TransferManifest.hex(resultDigest.digest());
            if (!resultSha.equals(manifest.expectedDigest)) { throw new Failure(Code.DIGEST); }
            guard();
            // The end time is the server start plus local monotonic elapsed time. For example,
            // 2_500_000_000 ns elapsed adds 2_500_000 µs.
            long ended = context.serverStartMicros
                    + (SystemClock.elapsedRealtimeNanos() - startedNanos) / 1_000L;
            // body holds the SHA-256 of the canonical receipt body, not the text itself; it is
            // both sent in the request and expected back in the reply.
            String body = receiptBody(context, ended, downloaded, resultSha, manifest.commitment);
            JSONObject payload = receiptRequest(context, ended, downloaded, resultSha, manifest.commitment, body);
            byte[] receipt;
            try (Response receiptResponse = call(client, new Request.Builder()
                    .url(receiptUrl).header("Accept-Encoding", "identity")
                    .post(RequestBody.create(payload.toString(),
                            MediaType.get("application/json; charset=utf-8"))).build())) {
                // The receipt reply is capped at 16 KiB, both by its declared length and while
                // reading.
                checkResponse(receiptResponse, receiptUrl, 16 * 1024);
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                read(receiptResponse.body().byteStream(), 16 * 1024, null, buffer);
                receipt = buffer.toByteArray();
            }
            guard();
            Map<String, Object> valid = TransferManifest.object(new String(receipt, StandardCharsets.UTF_8));
            // The reply must have exactly these keys, plus verified_runtime_seconds only when
            // present; any extra or missing key is a RECEIPT failure.
            Set<String> expectedKeys = new HashSet<>(Arrays.asList("provider_key_id", "receipt_body_sha256", "provider_signature"));
            if (valid.containsKey("verified_runtime_seconds")) {
                // Called only to validate that the optional field is an integer; its value is not
                // otherwise used.
                TransferManifest.integer(valid, "verified_runtime_seconds");
                expectedKeys.add("verified_runtime_seconds");
            }
            if (!valid.keySet().equals(expectedKeys)
                    || !context.providerKeyId.equals(TransferManifest.text(valid, "provider_key_id"))
                    || !body.equals(TransferManifest.text(valid, "receipt_body_sha256"))
                    || !TransferManifest.text(valid, "provider_signature").matches("[0-9a-fA-F]{128}")) {
                throw new Failure(Code.RECEIPT);
            }
            Candidate candidate = new Candidate(downloaded, context.serverStartMicros, ended,
                    resultSha, manifest.commitment, receipt);
            // Re-checking under the lock means a cancel that arrived first wins with CANCELLED;
            // after completed is set, cancel is ignored.
            synchronized (completionLock) {
                guard();
                completed = true;
            }
            return candidate;
        } catch (Failure cause) {
            throw cause;
        } catch (Exception cause) {
            // Any cancellation or expired deadline takes precedence over the underlying error. For
            // example, an IOException caused by call.cancel becomes CANCELLED, not TRANSPORT.
            guard();
            if (cause instanceof java.util.concurrent.TimeoutException) {
                throw new Failure(Code.TIMEOUT);
            }
            if (cause instanceof java.util.concurrent.ExecutionException
                    && cause.getCause() instanceof Failure) {
                throw new Failure(((Failure) cause.getCause()).code);
            }
            throw new Failure(Code.TRANSPORT);
        } finally {
            // Cleanup runs on every exit path: it aborts leftover work, stops the DNS thread, and
            // releases the per-call client's pooled connections and dispatcher threads.
            Call call = currentCall.getAndSet(null);
            if (call != null) { call.cancel(); }
            Future<?> dns = currentDns.getAndSet(null);
            if (dns != null) { dns.cancel(true); }
            dnsExecutor.shutdownNow();
            if (client != null) {
                client.connectionPool().evictAll();
                client.dispatcher().executorService().shutdown();
            }
        }
    }

    private Response call(OkHttpClient client, Request request) throws Exception {
        guard();
        Call call = client.newCall(request);
        // The call is published before its timeout is set, so a concurrent cancel can reach it.
        // The guard after publishing catches a cancel that landed just before the set.
        currentCall.set(call);
        guard();
        // The whole call, including reading the body, is bounded by the time left until the shared
        // deadline.
        call.timeout().timeout(remaining(), TimeUnit.NANOSECONDS);
        return call.execute();
    }

    private void guard() throws Failure {
        if (cancelled.get()) { throw new Failure(Code.CANCELLED); }
        if (SystemClock.elapsedRealtimeNanos() >= deadline) { throw new Failure(Code.TIMEOUT); }
    }

    private long remaining() throws Failure {
        guard();
        // Never returns zero or a negative value, since guard has already rejected an expired
        // deadline; the floor of 1 ns covers the race between the two clock reads.
        return Math.max(1L, deadline - SystemClock.elapsedRealtimeNanos());
    }

    private void checkResponse(Response response, HttpUrl expectedUrl, long maxBytes) throws Failure {
        guard();
        // The final response URL must equal the requested one, and only 2xx statuses pass.
        if (!response.request().url().equals(expectedUrl) || !response.isSuccessful()) {
            throw new Failure(Code.HTTP);
        }
        String encoding = response.header("Content-Encoding");
        if (response.body() == null || (encoding != null && !"identity".equalsIgnoreCase(encoding))) {
            throw new Failure(Code.HTTP);
        }
        // An unknown length (-1) passes here and is enforced while reading instead.
        if (response.body().contentLength() > maxBytes) { throw new Failure(Code.LIMIT); }
    }

    private long read(InputStream input, long maxBytes, MessageDigest digest, ByteArrayOutputStream copy) throws Exception {
        long total = 0;
        byte[] buffer = new byte[8192];
        // The limit check runs before the chunk is digested or copied, so over-limit data is never
        // hashed or kept. The guard also lets cancel or timeout interrupt a long body between
        // reads.
        for (int count = input.read(buffer); count != -1; count = input.read(buffer)) {
            guard();
            total += count;
            if (total > maxBytes) { throw new Failure(Code.LIMIT); }
            if (digest != null) { digest.update(buffer, 0, count); }
            if (copy != null) { copy.write(buffer, 0, count); }
        }
        guard();
        return total;
    }

    /**
     * Formats epoch microseconds as UTC with a six-digit fraction. The whole seconds come from
     * micros/1000 milliseconds, and the fraction is micros % 1_000_000; for example, a value
     * ending in 123456 µs yields ".123456Z".
     */
    static String time(long micros) {
        java.text.SimpleDateFormat formatter = new java.text.SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.ROOT);
        formatter.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return formatter.format(new java.util.Date(micros / 1_000)) + String.format(
                java.util.Locale.ROOT, ".%06dZ", micros % 1_000_000L);
    }

    /**
     * Returns the SHA-256 of a versioned, length-prefixed text body rather than the body itself.
     */
    static String receiptBody(Context context, long ended, long downloaded, String result, String manifest) throws Exception {
        String[][] fields = {
                {"task_order_id", context.orderId}, {"task_batch_id", context.batchId},
                {"challenge_nonce", context.nonce}, {"sequence_no", Long.toString(context.sequence)},
                {"executor_kind", "HTTP_TRANSFER_V1"}, {"window_ended_at", time(ended)},
                {"bytes_uploaded", "0"}, {"bytes_downloaded", Long.toString(downloaded)},
                {"result_sha256", result}, {"workload_manifest_sha256", manifest}
        };
        StringBuilder builder = new StringBuilder("nodenet-task-provider-receipt-body-v1\n");
        for (String[] field : fields) {
            // Each line has the form name:byteLength:value. For example, sequence 7 becomes
            // "sequence_no:1:7", so no value can be confused with the next field.
            byte[] named = field[1].getBytes(StandardCharsets.UTF_8);
            builder.append(field[0]).append(':').append(named.length).append(':').append(field[1]).append('\n');
        }
        return TransferManifest.sha256(builder.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Builds the receipt request JSON; its fields mirror the hashed body and include the window
     * start and a runtime figure.
     */
    private static JSONObject receiptRequest(Context context, long ended, long downloaded,
                                             String result, String manifest, String body) throws Exception {
        return new JSONObject()
                .put("schema_version", 1).put("challenge_id", context.challengeId)
                .put("challenge_nonce", context.nonce).put("task_order_id", context.orderId)
                .put("task_batch_id", context.batchId).put("provider_id", context.providerId)
                .put("device_id", context.deviceId).put("sequence_no", context.sequence)
                .put("executor_kind", "HTTP_TRANSFER_V1")
                .put("window_started_at", time(context.serverStartMicros))
                .put("window_ended_at", time(ended))
                .put("runtime_seconds", Math.max(1L, (ended - context.serverStartMicros + 999_999L) / 1_000_000L))
                .put("bytes_uploaded", 0).put("bytes_downloaded", downloaded).put("bytes_rejected", 0)
                .put("result_sha256", result).put("workload_manifest_sha256", manifest)
                .put("receipt_body_sha256", body);
    }

    static boolean isPublic(InetAddress address) {
        // Rejects wildcard, loopback, link-local, site-local and multicast addresses for both IP
        // families before any byte checks.
        if (address.isAnyLocalAddress() || address.isLoopbackAddress()
                || address.isLinkLocalAddress() || address.isSiteLocalAddress()
                || address.isMulticastAddress()) { return false; }
        byte[] bytes = address.getAddress();
        if (bytes.length == 4) {
            int first = bytes[0] & 0xff, second = bytes[1] & 0xff, third = bytes[2] & 0xff;
            return first != 0 && first != 10 && first != 127 && first < 224
                    && (first != 100 || second < 64 || second > 127)
                    && (first != 169 || second != 254) && (first != 172 || second < 16 || second > 31)
                    && (first != 192 || second != 168)
                    && (first != 192 || second != 0 || (third != 0 && third != 2))
                    && (first != 198 || (second != 18 && second != 19))
                    && (first != 198 || second != 51 || third != 100)
                    && (first != 203 || second != 0 || third != 113);
        }
        // IPv4-mapped IPv6 addresses are checked as IPv4.
        if (bytes.length == 16 && Arrays.equals(Arrays.copyOf(bytes, 10), new byte[10])
                && bytes[10] == (byte) 0xff && bytes[11] == (byte) 0xff) {
            try { return isPublic(InetAddress.getByAddress(Arrays.copyOfRange(bytes, 12, 16))); }
            catch (UnknownHostException cause) { return false; }
        }
        if (bytes.length == 16) {
            // Only the 2000::/3 range can pass, minus 2001:0000–2001:01ff, 2001:db8::/32,
            // 2002::/16 and 3ff0::/12. For example, 2001:db8::1 is rejected, while 2606:4700::1 is
            // accepted.
            if ((bytes[0] & 0xE0) == 0x20
                    && !((bytes[0] & 0xff) == 0x20 && (bytes[1] & 0xff) == 0x01
                    && (bytes[2] & 0xff) < 0x02)
                    && !((bytes[0] & 0xff) == 0x20 && (bytes[1] & 0xff) == 0x01
                    && (bytes[2] & 0xff) == 0x0d && (bytes[3] & 0xff) == 0xb8)
                    && !((bytes[0] & 0xff) == 0x20 && (bytes[1] & 0xff) == 0x02)
                    && !((bytes[0] & 0xff) == 0x3f && (bytes[1] & 0xf0) == 0xf0)) {
                return true;
            }
        }
        // Any other address length or IPv6 range, including unique-local fc00::/7, is treated as
        // non-public.
        return false;
    }
}
