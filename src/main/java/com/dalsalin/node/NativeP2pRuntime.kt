/*
 * Runs one background supervisor per signed-in session that keeps posting signed control commands
 * to a server endpoint and drives a native peer connection from the replies. start checks the
 * session JSON. If only the token changed, the running supervisor keeps going; otherwise start
 * stops it, raises generation and queues supervise on a single worker thread. Every loop and wait
 * checks active(run, owner), so stop or a new start ends an old run by changing generation or
 * session. The peer handle, phase and verifiedTraffic are shared between the worker and callers of
 * snapshot, foreground and stop. Work only goes ahead while the app is in the foreground, the
 * device is unlocked and the active network is validated.
 */
package com.dalsalin.node

import android.app.KeyguardManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import java.io.IOException
import java.net.Inet4Address
import java.net.URI
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.function.BooleanSupplier
import java.util.function.Supplier
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONObject

class NativeP2pRuntime(private val context: Context) {
    /**
     * userId, deviceId, sessionId and baseUrl decide whether a new start is the same run. The
     * token may be replaced under a running supervisor, because send reads session?.token rather
     * than the captured copy.
     */
    private data class Session(val userId: Int, val deviceId: String, val sessionId: String, val token: String, val baseUrl: String)

    /**
     * Single thread, so a new supervise only begins after the previous one returns. stop ends the
     * old loop by raising generation, not by interrupting it.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Redirects are not followed, so a 3xx reply counts as unsuccessful and goes through the
     * rejected-reply path in send. Each call is capped at 6 seconds overall.
     */
    private val http = OkHttpClient.Builder()
        .followRedirects(false).followSslRedirects(false)
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(6, TimeUnit.SECONDS)
        .writeTimeout(6, TimeUnit.SECONDS)
        .callTimeout(6, TimeUnit.SECONDS)
        .build()
    private val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val keyguard = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
    /**
     * Null after stop. Otherwise it is the current session, whose identity (not token) defines
     * which run is active.
     */
    @Volatile private var session: Session? = null
    /**
     * Native peer pointer, or 0 when there is none. supervise assigns it from nativeCreate;
     * closePeer and stop swap it back to 0 before closing.
     */
    @Volatile private var handle = 0L
    @Volatile private var foreground = false
    /**
     * Raised by stop and by start. A supervisor keeps its value as run and stops once they differ.
     */
    @Volatile private var generation = 0L
    /**
     * Raised each time the supervisor confirms a paired state, and reported together with
     * generation in snapshot's activityEpoch.
     */
    @Volatile private var transferEpoch = 0L
    @Volatile private var phase = "STOPPED"
    /**
     * JSON text set only by acceptVerifiedDay and cleared by stop.
     */
    @Volatile private var verifiedTraffic: String? = null

    @Synchronized fun start(json: String) {
        val value = JSONObject(json)
        // getInt and getString throw on a missing key, so a bad payload fails before any state
        // changes.
        val next = Session(value.getInt("userId"), value.getString("deviceId"), value.getString("sessionId"), value.getString("accessToken"), value.getString("baseUrl"))
        // The UUID round trip rejects text that parses but is not canonical. For example,
        // uppercase hex comes back lowercase and so fails the comparison.
        require(next.userId > 0 && next.token.length in 16..4096 &&
            UUID.fromString(next.deviceId).toString() == next.deviceId &&
            UUID.fromString(next.sessionId).toString() == next.sessionId)
        // Called only to validate. A bad baseUrl throws here, before the old run is stopped.
        endpoint(next.baseUrl)
        val current = session
        // Same session identity: only the token may have rotated, keep the running supervisor.
        if (current != null && current.userId == next.userId && current.deviceId == next.deviceId &&
            current.sessionId == next.sessionId && current.baseUrl == next.baseUrl) {
            session = next
            return
        }
        // stop raises generation and clears session, so the old supervisor sees itself as
        // inactive. The new run number then comes from a second increment.
        stop()
        session = next
        val run = ++generation
        phase = "CHECKING"
        // If an old supervise is still finishing, this run waits behind it on the single worker
        // thread.
        worker.execute { supervise(run, next) }
    }

    @Synchronized fun stop() {
        // This increment is what ends the supervisor loop. The handle is closed below directly
        // instead of waiting for the loop to notice.
        generation += 1
        session = null
        phase = "STOPPED"
        verifiedTraffic = null
        val old = handle
        handle = 0L
        if (old != 0L) {
            Log.i("DalsalinP2P", "close_peer=SESSION_STOP")
            NativeP2pPeer.nativeClose(old)
        }
    }

    /**
     * Not synchronized: the flag is volatile and closePeer takes the lock itself. Going to the
     * background closes the peer at once, and the supervisor then finds network() null and moves
     * to WAITING_FOR_NETWORK.
     */
    fun foreground(value: Boolean) {
        foreground = value
        if (!value) closePeer("FOREGROUND_GATE")
    }

    /**
     * Speed figures come from the native peer only when phase is TRANSFERRING or PAIRED, the gate
     * is open and a handle exists. Otherwise the speed fields fall back to null or 0. The lock
     * stops closePeer from freeing the handle during the read.
     */
    @Synchronized fun snapshot(): String {
        // foregroundReady reports the whole gate: foreground, unlocked and validated internet.
        val network = network() != null
        val speed = if (phase in listOf("TRANSFERRING", "PAIRED") && network && handle != 0L) {
            JSONObject(NativeP2pPeer.nativeSpeedSnapshot(handle))
        } else {
            JSONObject()
        }
        // With nothing verified, deviceId and verifiedDay are put as null. org.json treats that as
        // removing the key, so both are left out of the output.
        val verified = verifiedTraffic?.let(::JSONObject)
        return JSONObject()
            .put("deviceId", verified?.optString("deviceId"))
            .put("verifiedDay", verified?.optJSONObject("verifiedDay"))
            .put("activityEpoch", "$generation:$transferEpoch")
            .put("phase", phase)
            .put("foregroundReady", network)
            .put("uploadActivityAgeMs", speed.opt("uploadActivityAgeMs") ?: JSONObject.NULL)
            .put("downloadActivityAgeMs", speed.opt("downloadActivityAgeMs") ?: JSONObject.NULL)
            .put("uploadMBps", speed.optDouble("uploadMBps", 0.0))
            .put("downloadMBps", speed.optDouble("downloadMBps", 0.0))
            .put("sampleAgeMs", speed.optLong("sampleAgeMs", 0))
            .toString()
    }

    fun destroy() {
        // stop first, so the supervisor sees an inactive run. shutdownNow then interrupts any
        // sleep the worker is in.
        stop()
        worker.shutdownNow()
    }

    /**
     * Stores the server's verified daily byte count only when the reply names this device and
     * utc_day equals the day of server_ms. For example, server_ms 172800000 gives day 2, so
     * utc_day must be 2. bytes must lie in 0 to 2^53 − 1. A reply without verified_day leaves the
     * earlier value in place.
     */
    @Synchronized private fun acceptVerifiedDay(run: Long, owner: Session, body: String) {
        // Checked under the lock, so a stale run cannot write after stop has cleared the value.
        if (!active(run, owner)) return
        // A body that is not JSON throws here, and supervise's inner catch counts it as a CONTROL
        // failure.
        val root = JSONObject(body)
        val day = root.optJSONObject("verified_day") ?: return
        val utcDay = day.optLong("utc_day", -1L)
        val bytes = day.optLong("bytes", -1L)
        if (root.optString("device_id") == owner.deviceId && utcDay >= 0L &&
            utcDay == root.optLong("server_ms", -1L) / 86_400_000L && bytes in 0..9_007_199_254_740_991L) {
            verifiedTraffic = JSONObject()
                .put("deviceId", owner.deviceId)
                .put("verifiedDay", JSONObject().put("utc_day", utcDay).put("bytes", bytes))
                .toString()
        }
    }

    /**
     * Compares identity but not the token, so a token rotation keeps the run alive. The generation
     * check catches stop and restart even when the identity is the same.
     */
    private fun active(run: Long, owner: Session): Boolean {
        val current = session
        return generation == run && current != null && current.userId == owner.userId &&
            current.deviceId == owner.deviceId && current.sessionId == owner.sessionId
    }

    private fun network(): Network? {
        // Returns null in the background, while locked, or when the active network lacks validated
        // internet. Callers compare the result with an earlier Network to detect a switch.
        if (!foreground || keyguard.isDeviceLocked) return null
        val network = connectivity.activeNetwork ?: return null
        val capabilities = connectivity.getNetworkCapabilities(network) ?: return null
        return network.takeIf {
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
    }

    private fun networkScope(network: Network): String {
        val properties = connectivity.getLinkProperties(network)
        val interfaces = JSONArray()
        properties?.linkAddresses?.take(16)?.forEach { address ->
            val value = address.address
            if (value is Inet4Address && value.isSiteLocalAddress && address.prefixLength in 16..30) {
                interfaces.put(JSONObject().put("address", value.hostAddress).put("prefix", address.prefixLength))
            }
        }
        val blocked = JSONArray()
        properties?.routes?.mapNotNull { route -> route.gateway as? Inet4Address }
            ?.distinct()
            ?.take(32)
            ?.forEach { gateway -> blocked.put(gateway.hostAddress) }
        return JSONObject().put("interfaces", interfaces).put("blocked", blocked).toString()
    }

    /**
     * The handle is zeroed before the native close so later readers see 0 rather than a closing
     * peer. The lock keeps two closers from taking the same handle and snapshot from reading it
     * while it closes.
     */
    @Synchronized private fun closePeer(reason: String?) {
        val old = handle
        handle = 0L
        if (old != 0L) {
            // Only known reasons are logged verbatim.
            val safe = reason?.takeIf {
                it in setOf(
                    "FOREGROUND_GATE", "NETWORK_GATE", "NETWORK_CHANGED", "DISABLED", "NO_PAIR",
                    "PAIR_CHANGED", "SESSION_GATE", "CONTROL_FAILED", "CREATE_FAILED", "UPDATE_FAILED",
                    "LOCAL_SIGNAL_FAILED", "EXCHANGE_FAILED", "SUPERVISOR_END",
                )
            }
            // Any other reason, including null, is logged as UNKNOWN.
            Log.i("DalsalinP2P", "close_peer=${safe ?: "UNKNOWN"}")
            NativeP2pPeer.nativeClose(old)
        }
    }

    private fun waitFor(run: Long, owner: Session, ms: Long) {
        // ms is clamped to 0..900000, so a pollAfterMs of 0 or less returns at once and a huge
        // value waits at most 15 minutes.
        val deadline = SystemClock.elapsedRealtime() + ms.coerceIn(0L, 900_000L)
        while (active(run, owner) && SystemClock.elapsedRealtime() < deadline) {
            // Each sleep lasts 1 to 1000 ms, so stop is noticed within about a second.
            Thread.sleep((deadline - SystemClock.elapsedRealtime()).coerceIn(1L, 1_000L))
        }
    }

    private fun endpoint(base: String): String {
        val url = URI(base)
        val loopback = url.host == "127.0.0.1" || url.host == "localhost" || url.host == "::1"
        require((url.scheme == "https" || url.scheme == "http" && loopback) &&
            url.userInfo == null && url.rawQuery == null && url.rawFragment == null &&
            url.path == "/api" && url.host != null
        )
        return "$base/node/mobile/v1/auth/p2p/control"
    }

    /**
     * Each call gets a fresh nonce and wall-clock issued_ms. send builds the command once, so its
     * retries resend the identical signed command.
     */
    private fun command(owner: Session, keyId: String, instance: String, sequence: Long, epoch: Long, action: JSONObject): String =
        JSONObject()
            .put("version", 2)
            .put("actor", JSONObject().put("user_id", owner.userId).put("device_id", owner.deviceId).put("key_id", keyId))
            .put("instance", instance)
            .put("sequence", sequence)
            .put("nonce", UUID.randomUUID().toString())
            .put("issued_ms", System.currentTimeMillis())
            .put("epoch", epoch)
            .put("action", action)
            .toString()

    private fun readBody(body: ResponseBody): String {
        body.byteStream().use { input ->
            val output = java.io.ByteArrayOutputStream()
            val buffer = ByteArray(4096)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                // The check runs before each write, so a body of exactly 32768 bytes is accepted
                // and one byte more throws IllegalStateException.
                check(output.size() + read <= 32768) { "P2P response too large" }
                output.write(buffer, 0, read)
            }
            return output.toString(Charsets.UTF_8.name())
        }
    }

    /**
     * command is the exact JSON that was signed and sent. ageMs runs from the first attempt, and
     * summary is what nativeReplySummary extracts from command and body.
     */
    private data class Reply(
        val command: String,
        val body: String,
        val ageMs: Long,
        val summary: JSONObject,
    )

    /**
     * Posts one signed command until a 2xx reply arrives. A non-2xx reply waits via P2pAuthRetry
     * for the session token to change, then resends with the new token. Across the whole call, one
     * IOException is retried after a 1 s wait and a second one propagates. Leaving the loop
     * because the run ended or the gate closed throws, so callers only receive a Reply for a 2xx
     * response.
     */
    private fun send(
        owner: Session,
        run: Long,
        keyId: String,
        instance: String,
        sequence: Long,
        epoch: Long,
        action: JSONObject,
    ): Reply {
        val command = command(owner, keyId, instance, sequence, epoch, action)
        val payload = NativeP2pPeer.nativeSigningPayload(command)
        val signature = DeviceIdentity.signP2pControl(payload)
        val body = JSONObject()
            .put("command", JSONObject(command))
            .put("signature", Base64.encodeToString(signature, Base64.NO_WRAP))
            .toString()
        /**
         * Reads the live session rather than owner, since start may have rotated the token. A null
         * session means stop has already run.
         */
        var token = session?.token ?: throw IllegalStateException("P2P session ended")
        var request = Request.Builder()
            .url(endpoint(owner.baseUrl))
            .header("x-mobile-environment", DeviceEnvironment.read(context).report)
            .header("Authorization", "Bearer $token")
            .header("Content-Type", "application/json")
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()
        val started = SystemClock.elapsedRealtime()
        val retry = P2pAuthRetry()
        /**
         * The network at the start of send. The auth wait is abandoned if the gate network moves
         * away from it.
         */
        val observedNetwork = network() ?: throw IllegalStateException("P2P gate closed")
        var failures = 0
        while (active(run, owner) && network() != null) {
            try {
                http.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        val bytes = response.body ?: throw IllegalStateException("P2P response empty")
                        val responseText = readBody(bytes)
                        return Reply(
                            command = command,
                            body = responseText,
                            ageMs = SystemClock.elapsedRealtime() - started,
                            summary = JSONObject(NativeP2pPeer.nativeReplySummary(command, responseText)),
                        )
                    }
                    // Only known kinds are logged; anything else shows as UNKNOWN.
                    val kind = action.optString("kind")
                        .takeIf { it in setOf("POLL", "SIGNAL", "REPORT") } ?: "UNKNOWN"
                    val code = response.code
                    Log.i("DalsalinP2P", "control_http=$code action=$kind")
                    // Releases the connection before the possibly long token wait; the enclosing
                    // use closes it again afterwards.
                    response.close()
                    // Rejected: wait for a rotated access token, then resend with it.
                    val replacement = retry.awaitChanged(
                        code,
                        token,
                        Supplier { session?.token },
                        BooleanSupplier { active(run, owner) && network() == observedNetwork },
                        { SystemClock.elapsedRealtime() },
                        { Thread.sleep(100L) },
                    )
                    if (replacement == null || !active(run, owner) || network() != observedNetwork) {
                        throw IllegalStateException("P2P control rejected")
                    }
                    request = request.newBuilder().header("Authorization", "Bearer $replacement").build()
                    Log.i("DalsalinP2P", "control_auth_retry=ROTATED action=$kind")
                    token = replacement
                }
            } catch (error: IOException) {
                // failures is never reset, so the retry budget covers the whole send.
                if (failures >= 1) throw error
                failures += 1
                waitFor(run, owner, 1_000L)
            }
        }
        throw IllegalStateException("P2P gate closed")
    }

    /**
     * Best-effort LEAVE when a supervisor ends. It is skipped if a different session now owns the
     * runtime or the gate is closed, and every error is swallowed. A null session after stop still
     * counts as the same session, so the old owner's token is used.
     */
    private fun leave(owner: Session, keyId: String, instance: String, sequence: Long, epoch: Long) {
        val current = session
        val sameSession = current == null ||
            current.userId == owner.userId &&
            current.deviceId == owner.deviceId &&
            current.sessionId == owner.sessionId
        if (!sameSession || network() == null) return
        try {
            val action = JSONObject().put("kind", "LEAVE")
            val command = command(owner, keyId, instance, sequence, epoch, action)
            val signature = DeviceIdentity.signP2pControl(NativeP2pPeer.nativeSigningPayload(command))
            val body = JSONObject()
                .put("command", JSONObject(command))
                .put("signature", Base64.encodeToString(signature, Base64.NO_WRAP))
                .toString()
            val request = Request.Builder()
                .url(endpoint(owner.baseUrl))
                .header("x-mobile-environment", DeviceEnvironment.read(context).report)
                .header("Authorization", "Bearer ${current?.token ?: owner.token}")
                .post(body.toRequestBody("application/json".toMediaType()))
                .build()
            http.newCall(request).execute().close()
        } catch (_: Exception) {
        }
    }

    /**
     * Each pass checks the gate, sends pendingAction (POLL by default), then acts on the reply
     * summary. It may close the peer, create it for a new pair, update it, queue the local SIGNAL,
     * or run one exchange and queue a REPORT. epoch rises on network loss or change and on
     * entering DISABLED. A failed step closes the peer, resets pair state and backs off 60 s, or 1
     * s if the network changed.
     */
    private fun supervise(run: Long, owner: Session) {
        val instance = UUID.randomUUID().toString()
        var sequence = 0L
        var epoch = 1L
        // Stays null if readP2pKeyId throws, and in that case no LEAVE is sent.
        var keyId: String? = null
        var network: Network? = null
        var pairId: String? = null
        // roundId is the last round exchanged, so the same round is not exchanged twice.
        var roundId: String? = null
        // Whether the local signal for the current pair has already been queued.
        var localSent = false
        var pendingAction = JSONObject().put("kind", "POLL")
        try {
            // A failure here reaches the outer catch and marks the run UNAVAILABLE.
            keyId = DeviceIdentity.readP2pKeyId()
            while (active(run, owner)) {
                val current = network()
                if (current == null) {
                    closePeer("NETWORK_GATE")
                    // Raised only when a network was held before, so repeated passes without a
                    // network do not keep raising it.
                    if (network != null) epoch += 1
                    network = null
                    pairId = null
                    roundId = null
                    localSent = false
                    pendingAction = JSONObject().put("kind", "POLL")
                    phase = "WAITING_FOR_NETWORK"
                    waitFor(run, owner, 1_000L)
                    continue
                }
                if (network != current) {
                    if (network != null) epoch += 1
                    closePeer("NETWORK_CHANGED")
                    network = current
                    pairId = null
                    roundId = null
                    localSent = false
                    pendingAction = JSONObject().put("kind", "POLL")
                }
                var operation = "CONTROL"
                try {
                    val authenticated = keyId!!
                    // Raised before send, even when the send fails, so a sequence number is never
                    // reused within this instance.
                    sequence += 1
                    val reply = send(owner, run, authenticated, instance, sequence, epoch, pendingAction)
                    if (!active(run, owner)) break
                    // The network changed during send: the reply is dropped, and the next pass
                    // sees the change and resets the pair.
                    if (network() != current) continue
                    // The pending action was delivered, so the next pass polls unless a step below
                    // queues another.
                    pendingAction = JSONObject().put("kind", "POLL")
                    acceptVerifiedDay(run, owner, reply.body)
                    val response = reply.summary
                    // optString turns a JSON null into the text "null", so both that and blank
                    // mean no pair.
                    val nextPair = response.optString("pairId").takeIf { it.isNotBlank() && it != "null" }
                    // getBoolean throws on a missing key, which ends up as a CONTROL failure.
                    val enabled = response.getBoolean("enabled")
                    if (!enabled || nextPair == null) {
                        // Raised only on entering DISABLED, not on every disabled poll.
                        if (!response.getBoolean("enabled") && phase != "DISABLED") epoch += 1
                        closePeer(if (response.getBoolean("enabled")) "NO_PAIR" else "DISABLED")
                        pairId = null
                        roundId = null
                        localSent = false
                        phase = if (response.getBoolean("enabled")) "WAITING_FOR_PEER" else "DISABLED"
                        waitFor(run, owner, response.getLong("pollAfterMs"))
                        continue
                    }
                    val remoteReady = response.getBoolean("remoteReady")

                    if (pairId != nextPair) {
                        closePeer("PAIR_CHANGED")
                        // No peer is created if the pair is already reported, or if this side is
                        // not the offerer and the remote is not ready yet. The pair is looked at
                        // again on the next poll.
                        if (response.getBoolean("reported") ||
                            !response.getBoolean("offerer") && !remoteReady) {
                            waitFor(run, owner, response.getLong("pollAfterMs"))
                            pairId = null
                            roundId = null
                            localSent = false
                            continue
                        }
                        operation = "CREATE"
                        handle = NativeP2pPeer.nativeCreate(
                            reply.command,
                            reply.body,
                            reply.ageMs,
                            networkScope(current),
                        )
                        pairId = nextPair
                        roundId = null
                        localSent = false
                    } else {
                        operation = "UPDATE"
                        // Same pair as last pass: the new reply is fed into the existing peer.
                        NativeP2pPeer.nativeUpdate(handle, reply.command, reply.body, reply.ageMs)
                    }

                    if (!active(run, owner) || network() != current) {
                        closePeer("SESSION_GATE")
                        continue
                    }
                    transferEpoch += 1
                    phase = "PAIRED"
                    // The first paired pass queues the local signal and loops straight back to
                    // send it, without waiting.
                    if (!localSent) {
                        operation = "LOCAL_SIGNAL"
                        val local = JSONObject(NativeP2pPeer.nativeLocal(handle))
                        pendingAction = JSONObject().put("kind", "SIGNAL")
                            .put("pair_id", nextPair).put("signal", local)
                        localSent = true
                        continue
                    }

                    val nextRound = response.getString("roundId")
                    // Exchanges at most once per round: the remote must be ready, the round not
                    // yet reported, and its id different from the last one handled.
                    val shouldExchange = remoteReady && !response.getBoolean("reported") && nextRound != roundId
                    if (!shouldExchange) {
                        transferEpoch += 1
                        phase = "PAIRED"
                        waitFor(run, owner, response.getLong("pollAfterMs"))
                        continue
                    }

                    // Waits up to 15 s for the transfer gate, polling beginPeer every 50 ms. The
                    // throw lands in the catch below under the last operation name that was set.
                    val deadline = SystemClock.elapsedRealtime() + 15_000L
                    try {
                        while (!NodeNetworkTransferGate.beginPeer()) {
                            if (!active(run, owner) || network() != current ||
                                SystemClock.elapsedRealtime() >= deadline) {
                                throw IllegalStateException("TRANSFER_DEFERRED")
                            }
                            Thread.sleep(50)
                        }
                        if (!active(run, owner) || network() != current) {
                            throw IllegalStateException("TRANSFER_DEFERRED")
                        }
                        phase = "TRANSFERRING"
                        operation = "EXCHANGE"
                        val startedAt = SystemClock.elapsedRealtime()
                        val result = JSONObject(NativeP2pPeer.nativeExchange(handle))
                        val reason = result.optString("reason").takeIf {
                            it in setOf(
                                "COMPLETE", "DEADLINE", "CANCELLED", "PEER_DISCONNECTED",
                                "CHANNEL_CLOSED", "TRANSPORT_ERROR", "INCOMPLETE",
                            )
                        } ?: "UNKNOWN"
                        Log.i(
                            "DalsalinP2P",
                            "exchange=$reason connected=${result.optBoolean("connected")} " +
                                "durationMs=${SystemClock.elapsedRealtime() - startedAt}",
                        )
                        result.optJSONObject("progress")?.let { progress ->
                            val values = listOf(
                                "prepared_bytes", "acknowledged_bytes", "received_bytes",
                                "sent_messages", "received_messages",
                            ).joinToString(" ") { key ->
                                "$key=${progress.optLong(key).coerceIn(0L, 100_000_000L)}"
                            }
                            val flags = listOf(
                                "channel_open", "send_pending", "finish_prepared",
                                "upload_verified", "download_verified",
                            ).joinToString(" ") { key -> "$key=${progress.optBoolean(key)}" }
                            Log.i("DalsalinP2P", "progress $values $flags")
                        }
                        // The outcome is reported only if the run and network are unchanged;
                        // otherwise it is dropped.
                        if (active(run, owner) && network() == current) {
                            pendingAction = JSONObject()
                                .put("kind", "REPORT")
                                .put("pair_id", nextPair)
                                .put("round_id", nextRound)
                                .put("uploaded", result.getLong("uploaded"))
                                .put("downloaded", result.getLong("downloaded"))
                                .put("complete", result.getBoolean("complete"))
                        }
                        // Marks the round handled, so a later poll with the same roundId waits
                        // instead of exchanging again.
                        roundId = nextRound
                    } finally {
                        NodeNetworkTransferGate.endPeer()
                    }
                } catch (error: Exception) {
                    Log.i("DalsalinP2P", "operation_failed=$operation")
                    closePeer("${operation}_FAILED")
                    pendingAction = JSONObject().put("kind", "POLL")
                    // A step that failed because stop ended the run leaves stop's STOPPED.
                    if (active(run, owner)) phase = "RETRYING"
                    // Backs off 1 s if the network moved, else 60 s. waitFor returns early once
                    // the run ends.
                    waitFor(run, owner, if (network() != current) 1_000L else 60_000L)
                    pairId = null
                    roundId = null
                    localSent = false
                }
            }
        } catch (_: Exception) {
            phase = "UNAVAILABLE"
        } finally {
            closePeer("SUPERVISOR_END")
            // LEAVE takes the next sequence number after the last send.
            keyId?.let { leave(owner, it, instance, sequence + 1, epoch) }
            // Only a run that is still current may reset phase. A newer start has already set
            // CHECKING, and that must not be overwritten; UNAVAILABLE stays for callers to see.
            if (generation == run && phase != "UNAVAILABLE") phase = "STOPPED"
        }
    }
}
