// Stand-in for the P2P peer natives of the native library dalsalin_node_p2p_android (a WebRTC-style
// peer the project does not hold): Robolectric runs these in place of NativeP2pPeer's native
// methods. It keeps a peer per handle built from the control server's replies, gives a local
// signal for the pair, and "exchanges" the round the server assigned by reporting that round's
// bytes both ways; there is no remote peer. The signing payload commits to the command's SHA-256
// in the form MobileP2pProof.requirePayload accepts, and a reply must name its command's hash.
package com.dalsalin.node.standin;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.dalsalin.node.NativeP2pPeer", isInAndroidSdk = false)
public class ShadowNativeP2pPeer {
    private static final String PREFIX = "DALSALIN_NODE_P2P_SIGNATURE_V1\0POST /api/node/mobile/v1/auth/p2p/control\0";
    private static final AtomicLong HANDLES = new AtomicLong();
    private static final Map<Long, Peer> PEERS = new ConcurrentHashMap<>();

    private static final class Peer {
        final String pairId;
        final boolean offerer;
        final JSONArray interfaces;
        JSONObject round;
        boolean remoteReady;
        long lastBytes;
        long lastDurationNanos;
        long lastAtNanos;

        Peer(String pairId, boolean offerer, JSONArray interfaces) {
            this.pairId = pairId;
            this.offerer = offerer;
            this.interfaces = interfaces;
        }
    }

    /** The handles of the peers open now. */
    public static java.util.Set<Long> open() {
        return PEERS.keySet();
    }

    /** The payload the device signs for a command, as the control server derives it too. */
    public static byte[] payload(String command) throws GeneralSecurityException {
        byte[] hash = NativeCrypto.sha256(("DALSALIN_NODE_P2P_CONTROL_V1\0" + command).getBytes(StandardCharsets.UTF_8));
        return (PREFIX + NativeCrypto.hex(hash)).getBytes(StandardCharsets.US_ASCII);
    }

    @Implementation
    protected static byte[] nativeSigningPayload(String command) throws GeneralSecurityException {
        return payload(command);
    }

    @Implementation
    protected static String nativeReplySummary(String command, String response) throws GeneralSecurityException {
        try {
            JSONObject reply = reply(command, response);
            JSONObject pair = reply.optJSONObject("pair");
            JSONObject round = pair == null ? null : pair.optJSONObject("round");
            return new JSONObject().put("enabled", reply.getBoolean("enabled"))
                    .put("pairId", pair == null ? "" : pair.getString("pair_id"))
                    .put("offerer", pair != null && pair.getBoolean("offerer"))
                    .put("remoteReady", pair != null && pair.getBoolean("remote_ready"))
                    .put("reported", pair != null && pair.getBoolean("reported"))
                    .put("roundId", round == null ? "" : round.getString("round_id"))
                    .put("pollAfterMs", reply.getLong("poll_after_ms")).toString();
        } catch (JSONException error) {
            throw new GeneralSecurityException("P2P reply invalid");
        }
    }

    @Implementation
    protected static long nativeCreate(String command, String response, long ageMs, String networkScope) throws GeneralSecurityException {
        try {
            JSONObject pair = reply(command, response).getJSONObject("pair");
            Peer peer = new Peer(pair.getString("pair_id"), pair.getBoolean("offerer"),
                    new JSONObject(networkScope).getJSONArray("interfaces"));
            update(peer, pair);
            long handle = HANDLES.incrementAndGet();
            PEERS.put(handle, peer);
            return handle;
        } catch (JSONException error) {
            throw new GeneralSecurityException("P2P pair invalid");
        }
    }

    @Implementation
    protected static void nativeUpdate(long handle, String command, String response, long ageMs) throws GeneralSecurityException {
        try {
            Peer peer = peer(handle);
            JSONObject pair = reply(command, response).getJSONObject("pair");
            if (!peer.pairId.equals(pair.getString("pair_id"))) throw new GeneralSecurityException("P2P pair changed");
            update(peer, pair);
        } catch (JSONException error) {
            throw new GeneralSecurityException("P2P pair invalid");
        }
    }

    @Implementation
    protected static String nativeLocal(long handle) throws GeneralSecurityException, JSONException {
        Peer peer = peer(handle);
        return new JSONObject().put("pair_id", peer.pairId).put("role", peer.offerer ? "OFFER" : "ANSWER")
                .put("fingerprint", NativeCrypto.hex(NativeCrypto.sha256((peer.pairId + ":" + handle).getBytes(StandardCharsets.UTF_8))))
                .put("candidates", peer.interfaces).toString();
    }

    @Implementation
    protected static String nativeExchange(long handle) throws GeneralSecurityException, JSONException {
        Peer peer = peer(handle);
        long started = System.nanoTime();
        boolean ready = peer.remoteReady && peer.round != null;
        long bytes = ready ? peer.round.getLong("bytes") : 0L;
        peer.lastBytes = bytes;
        peer.lastAtNanos = System.nanoTime();
        peer.lastDurationNanos = Math.max(1_000_000L, peer.lastAtNanos - started);
        return new JSONObject().put("reason", ready ? "COMPLETE" : "INCOMPLETE").put("connected", ready)
                .put("uploaded", bytes).put("downloaded", bytes).put("complete", ready)
                .put("progress", new JSONObject().put("prepared_bytes", bytes).put("acknowledged_bytes", bytes)
                        .put("received_bytes", bytes).put("sent_messages", ready ? 1 : 0).put("received_messages", ready ? 1 : 0)
                        .put("channel_open", ready).put("send_pending", false).put("finish_prepared", ready)
                        .put("upload_verified", ready).put("download_verified", ready)).toString();
    }

    @Implementation
    protected static String nativeSpeedSnapshot(long handle) throws GeneralSecurityException, JSONException {
        Peer peer = peer(handle);
        if (peer.lastAtNanos == 0L) return new JSONObject().put("sampleAgeMs", 0).toString();
        long ageMs = (System.nanoTime() - peer.lastAtNanos) / 1_000_000L;
        double megabytesPerSecond = peer.lastBytes / 1_000_000.0 / (peer.lastDurationNanos / 1e9);
        return new JSONObject().put("uploadActivityAgeMs", ageMs).put("downloadActivityAgeMs", ageMs)
                .put("uploadMBps", megabytesPerSecond).put("downloadMBps", megabytesPerSecond).put("sampleAgeMs", ageMs).toString();
    }

    @Implementation
    protected static void nativeClose(long handle) {
        PEERS.remove(handle);
    }

    private static Peer peer(long handle) throws GeneralSecurityException {
        Peer peer = PEERS.get(handle);
        if (peer == null) throw new GeneralSecurityException("P2P peer closed");
        return peer;
    }

    private static void update(Peer peer, JSONObject pair) throws JSONException {
        peer.remoteReady = pair.getBoolean("remote_ready");
        peer.round = pair.optJSONObject("round");
    }

    private static JSONObject reply(String command, String response) throws GeneralSecurityException, JSONException {
        JSONObject reply = new JSONObject(response);
        String hash = NativeCrypto.hex(NativeCrypto.sha256(command.getBytes(StandardCharsets.UTF_8)));
        if (!hash.equals(reply.getString("command_sha256"))) throw new GeneralSecurityException("P2P reply to another command");
        return reply;
    }
}
