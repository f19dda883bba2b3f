// Stand-in for a task provider's transfer hosts, over HTTPS on loopback with a self-signed
// certificate (`certificate`, for a client to trust). It serves work bytes at the URLs `work`
// hands out, optionally slowly, and answers POST /receipt by recomputing the receipt body hash from
// the request's fields, refusing a request whose receipt_body_sha256 differs, and replying with its
// key id, that hash and its Ed25519 signature over it.
package com.dalsalin.node.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONObject

class TransferProvider : AutoCloseable {
  val certificate: HeldCertificate = HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build()
  private val key = NativeCrypto.random(32)
  private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
  private val works = ConcurrentHashMap<String, Pair<ByteArray, Long>>()
  private val ids = AtomicInteger()

  /** SHA-256 (hex) of the provider's Ed25519 public key. */
  val keyId = NativeCrypto.hex(NativeCrypto.sha256(NativeCrypto.ed25519Public(key)))
  val publicKey: ByteArray = NativeCrypto.ed25519Public(key)
  val receiptUrl get() = "https://127.0.0.1:${server.address.port}/receipt"

  init {
    server.httpsConfigurator = HttpsConfigurator(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslContext())
    server.createContext("/work/") { exchange -> exchange.use { work(it) } }
    server.createContext("/receipt") { exchange -> exchange.use { receipt(it) } }
    server.executor = java.util.concurrent.Executors.newCachedThreadPool { Thread(it, "transfer-provider").apply { isDaemon = true } }
    server.start()
  }

  /** Serves `bytes` at a new URL, pausing `pauseMs` after each 8 KiB. */
  fun work(bytes: ByteArray, pauseMs: Long = 0): String {
    val id = ids.incrementAndGet().toString()
    works[id] = bytes to pauseMs
    return "https://127.0.0.1:${server.address.port}/work/$id"
  }

  override fun close() = server.stop(0)

  private fun work(exchange: HttpExchange) {
    val (bytes, pauseMs) = works[exchange.requestURI.path.removePrefix("/work/")] ?: return exchange.sendResponseHeaders(404, -1)
    exchange.responseHeaders.add("Content-Type", "application/octet-stream")
    exchange.sendResponseHeaders(200, if (pauseMs > 0) 0 else bytes.size.toLong())
    for (offset in bytes.indices step 8192) {
      exchange.responseBody.write(bytes, offset, minOf(8192, bytes.size - offset))
      exchange.responseBody.flush()
      if (pauseMs > 0) Thread.sleep(pauseMs)
    }
  }

  private fun receipt(exchange: HttpExchange) {
    val request = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
    val fields = listOf("task_order_id", "task_batch_id", "challenge_nonce", "sequence_no", "executor_kind", "window_ended_at",
      "bytes_uploaded", "bytes_downloaded", "result_sha256", "workload_manifest_sha256")
    val body = StringBuilder("nodenet-task-provider-receipt-body-v1\n")
    fields.forEach { name ->
      val value = request.get(name).toString()
      body.append(name).append(':').append(value.toByteArray().size).append(':').append(value).append('\n')
    }
    val hash = NativeCrypto.hex(NativeCrypto.sha256(body.toString().toByteArray()))
    if (hash != request.getString("receipt_body_sha256")) return exchange.sendResponseHeaders(400, -1)
    val reply = JSONObject().put("provider_key_id", keyId).put("receipt_body_sha256", hash)
      .put("provider_signature", NativeCrypto.hex(NativeCrypto.sign(key, hash.toByteArray()))).toString().toByteArray()
    exchange.responseHeaders.add("Content-Type", "application/json")
    exchange.sendResponseHeaders(200, reply.size.toLong())
    exchange.responseBody.write(reply)
  }
}
