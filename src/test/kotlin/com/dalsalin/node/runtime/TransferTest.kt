/*
 * Runs RuntimeSession.execute end to end against a local TransferProvider over TLS. The network
 * policy resolves hosts only to loopback addresses and trusts the provider's certificate. Each
 * test starts from a session whose gate is always READY, whose clock reads 1000, and which holds a
 * grant for epoch 5 at key version 2. execute builds the manifest and context for one transfer at
 * the next work sequence, and failure captures the executor's error code.
 */
package com.dalsalin.node.runtime

import com.dalsalin.node.standin.NativeCrypto
import com.dalsalin.node.standin.TransferProvider
import java.net.InetAddress
import okhttp3.OkHttpClient
import okhttp3.tls.HandshakeCertificates
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.concurrent.thread

/** RuntimeSession.execute against the provider stand-in, with a network policy that admits loopback. */
@RunWith(RobolectricTestRunner::class)
class TransferTest {
  private val device = "6c5b4a39-2817-4f6e-8d5c-4b3a29180f7e"
  private lateinit var provider: TransferProvider
  private lateinit var session: RuntimeSession
  /**
   * Pre-incremented in execute, so the first transfer uses sequence 1, matching the grant's
   * nextWorkSequence.
   */
  private var sequence = 0L

  private val loopback = object : HttpTransferExecutor.NetworkPolicy {
    // check throws when a resolved address is not loopback, so any other host fails resolution.
    override fun resolve(host: String): List<InetAddress> = listOf(InetAddress.getByName(host)).onEach { check(it.isLoopbackAddress) }
    override fun configureTls(builder: OkHttpClient.Builder) {
      // The provider's certificate is the one trust anchor added to this builder.
      val trusted = HandshakeCertificates.Builder().addTrustedCertificate(provider.certificate.certificate).build()
      builder.sslSocketFactory(trusted.sslSocketFactory(), trusted.trustManager)
    }
  }

  @Before
  fun start() {
    provider = TransferProvider()
    // The gate stays READY and the clock reads 1000 throughout.
    session = RuntimeSession({ RuntimeSession.Gate.READY }, { 1_000L }) { HttpTransferExecutor(loopback) }
    val ticket = JSONObject(session.prepareCheck("START")).getString("ticket")
    session.applyGrant(JSONObject().put("ticket", ticket).put("epoch", "5").put("keyVersion", "2").put("observationSequence", "0")
      .put("nextWorkSequence", "1").put("leaseMillis", "30000").put("deviceId", device).put("schemaVersion", "1").toString())
  }

  @After
  fun stop() = provider.close()

  /**
   * The digest and size limit default to the body's own values; tests override one of them to
   * force a failure.
   */
  private fun execute(bytes: ByteArray, digest: String = Transfers.sha256(bytes), max: Int = bytes.size, pauseMs: Long = 0): HttpTransferExecutor.Candidate {
    val manifest = JSONObject().put("schema_version", 1).put("work_url", provider.work(bytes, pauseMs)).put("receipt_url", provider.receiptUrl)
      .put("expected_content_sha256", digest).put("max_response_bytes", max).put("request_timeout_seconds", 30)
    val context = Transfers.context(device, ++sequence, provider.keyId)
    return session.execute(TransferManifest(manifest.toString(), Transfers.commitment(manifest)), HttpTransferExecutor.Context(
      context.getString("challengeId"), context.getString("nonce"), context.getString("orderId"), context.getString("batchId"),
      context.getString("providerId"), device, provider.keyId, sequence, context.getString("serverStartMicros").toLong(),
      context.getString("expiresMicros").toLong()), 5, 2)
  }

  private fun failure(block: () -> Unit): HttpTransferExecutor.Code {
    try {
      block()
    } catch (error: HttpTransferExecutor.Failure) {
      return error.code
    }
    // JUnit's fail is declared to return, so this throw satisfies the HttpTransferExecutor.Code
    // return type.
    fail("the transfer succeeded")
    throw AssertionError()
  }

  @Test
  fun transferDownloadsChecksAndGetsTheProvidersReceipt() {
    val bytes = NativeCrypto.random(100_000)
    val candidate = execute(bytes)
    // The candidate reports the full body and its digest, and the receipt signature is checked
    // over the hash text as bytes.
    assertEquals(100_000L, candidate.bytesDownloaded)
    assertEquals(Transfers.sha256(bytes), candidate.resultSha256)
    val receipt = JSONObject(String(candidate.providerReceipt()))
    val hash = receipt.getString("receipt_body_sha256")
    assertTrue(NativeCrypto.verify(provider.publicKey, hash.toByteArray(), NativeCrypto.unhex(receipt.getString("provider_signature"))))
  }

  @Test
  fun wrongDigestOversizedBodyAndCancelFailWithTheirCodes() {
    // A digest of zeros mismatches the body and gives DIGEST; a limit of 999 on the 1 000-byte
    // body gives LIMIT.
    assertEquals(HttpTransferExecutor.Code.DIGEST, failure { execute(ByteArray(1_000) { 1 }, digest = "00".repeat(32)) })
    assertEquals(HttpTransferExecutor.Code.LIMIT, failure { execute(ByteArray(1_000) { 2 }, max = 999) })
    // serverStopped, called from another thread after 300 ms, cancels the slowed 1 MB transfer
    // while it is in flight.
    val stopper = thread {
      Thread.sleep(300)
      session.serverStopped()
    }
    assertEquals(HttpTransferExecutor.Code.CANCELLED, failure { execute(ByteArray(1_000_000) { 3 }, pauseMs = 20) })
    stopper.join()
  }

  @Test
  fun transferFinishedUnderAReplacedEpochIsStale() {
    val granter = thread {
      // Waits until the transfer is in flight, then renews the grant under epoch 6.
      while (!JSONObject(session.snapshot()).getBoolean("inFlight")) Thread.sleep(10)
      val ticket = JSONObject(session.prepareRuntimeCheck("REFRESH")).getString("ticket")
      session.applyRuntimeGrant(JSONObject().put("ticket", ticket).put("epoch", "6").put("keyVersion", "2").put("observationSequence", "0")
        .put("leaseMillis", "30000").put("deviceId", device).put("schemaVersion", "1").toString())
    }
    // If execute returns normally, stale is null and the assertion fails; a RuntimeSession.Failure
    // yields its code.
    val stale = try {
      execute(ByteArray(400_000) { 4 }, pauseMs = 20)
      null
    } catch (error: RuntimeSession.Failure) {
      error.code
    }
    granter.join()
    assertEquals("STALE", stale)
  }
}
