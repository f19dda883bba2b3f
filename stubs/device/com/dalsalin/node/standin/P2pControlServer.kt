// Stand-in for the P2P control server the runtime talks to, on loopback
// (http://127.0.0.1:PORT/api). POST /api/node/mobile/v1/auth/p2p/control takes
// {"command":{...},"signature":base64}: it answers 401 unless the bearer token is the current
// access token, refuses a command whose signature does not verify under the device's public key
// over the signing payload, and answers per action kind: POLL with this device's pair (a new one
// once the last round was reported), SIGNAL marking the remote side ready with a round to
// exchange, REPORT recording the round and the device's verified bytes for the UTC day, LEAVE
// ending the pair. Each reply names its command's SHA-256.
package com.dalsalin.node.standin

import android.util.Base64
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class P2pControlServer(devicePublicKey: ByteArray, @Volatile var accessToken: String) : AutoCloseable {
  private val deviceKey = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(devicePublicKey))
  private val keyId = NativeCrypto.hex(NativeCrypto.sha256(devicePublicKey))
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

  /** The action kinds of the commands accepted so far, in order. */
  val received = CopyOnWriteArrayList<String>()

  /** How many requests were answered 401. */
  @Volatile var unauthorized = 0
    private set

  private var pair: JSONObject? = null
  private var verifiedDay = -1L
  private var verifiedBytes = 0L

  val baseUrl get() = "http://127.0.0.1:${server.address.port}/api"

  init {
    server.createContext("/api/node/mobile/v1/auth/p2p/control") { exchange -> exchange.use { handle(it) } }
    server.start()
  }

  override fun close() = server.stop(0)

  @Synchronized
  private fun handle(exchange: HttpExchange) {
    if (exchange.requestMethod != "POST") return answer(exchange, 405, "{}")
    if (exchange.requestHeaders.getFirst("Authorization") != "Bearer $accessToken") {
      unauthorized += 1
      return answer(exchange, 401, "{}")
    }
    val body = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
    val text = body.getJSONObject("command").toString()
    val command = JSONObject(text)
    val verified = Signature.getInstance("SHA256withECDSA").run {
      initVerify(deviceKey)
      update(ShadowNativeP2pPeer.payload(text))
      verify(Base64.decode(body.getString("signature"), Base64.NO_WRAP))
    }
    if (!verified || command.getJSONObject("actor").getString("key_id") != keyId) return answer(exchange, 403, "{}")
    val action = command.getJSONObject("action")
    val kind = action.getString("kind")
    received += kind
    val now = System.currentTimeMillis()
    when (kind) {
      "POLL" -> if (pair == null || pair!!.getBoolean("reported")) {
        pair = JSONObject().put("pair_id", UUID.randomUUID().toString()).put("offerer", true).put("remote_ready", false)
          .put("round", JSONObject.NULL).put("reported", false)
      }
      "SIGNAL" -> pair?.takeIf { it.getString("pair_id") == action.getString("pair_id") }?.put("remote_ready", true)
        ?.put("round", JSONObject().put("round_id", UUID.randomUUID().toString()).put("bytes", 4_000_000))
      "REPORT" -> pair?.takeIf {
        it.getString("pair_id") == action.getString("pair_id") && it.optJSONObject("round")?.getString("round_id") == action.getString("round_id")
      }?.let {
        it.put("reported", true)
        val day = now / 86_400_000L
        if (day != verifiedDay) verifiedBytes = 0
        verifiedDay = day
        verifiedBytes += action.getLong("uploaded") + action.getLong("downloaded")
      }
      "LEAVE" -> pair = null
    }
    val reply = JSONObject()
      .put("command_sha256", NativeCrypto.hex(NativeCrypto.sha256(text.toByteArray())))
      .put("device_id", command.getJSONObject("actor").getString("device_id"))
      .put("server_ms", now).put("enabled", true).put("poll_after_ms", 1_000).put("pair", pair ?: JSONObject.NULL)
    if (verifiedDay == now / 86_400_000L) reply.put("verified_day", JSONObject().put("utc_day", verifiedDay).put("bytes", verifiedBytes))
    answer(exchange, 200, reply.toString())
  }

  private fun answer(exchange: HttpExchange, status: Int, body: String) {
    val bytes = body.toByteArray()
    exchange.responseHeaders.add("Content-Type", "application/json")
    exchange.sendResponseHeaders(status, bytes.size.toLong())
    exchange.responseBody.write(bytes)
  }
}
