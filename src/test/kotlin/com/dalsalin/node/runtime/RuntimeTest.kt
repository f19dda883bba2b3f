/*
 * Exercises the task runtime through the phone host as a state machine. open reports the gate;
 * prepareCheck or prepareRuntimeCheck issue a ticket; applyGrant or applyRuntimeGrant run an epoch
 * only for the latest ticket. Observations extend the lease, and pause, server stop, screen off,
 * background, lost network and destroy each take the session out of RUNNING. Time is moved with
 * the shadow system clock, runtime asserts a successful JSON reply, and refused expects
 * ERR_NODE_RUNTIME.
 */
package com.dalsalin.node.runtime

import com.dalsalin.node.standin.Phone
import expo.modules.kotlin.modules.LifecycleEvent
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock

/** NodeTaskRuntime through the host: the session's checks, grants, observations, gates and teardown. */
@RunWith(RobolectricTestRunner::class)
class RuntimeTest {
  private lateinit var phone: Phone
  private val device = "6c5b4a39-2817-4f6e-8d5c-4b3a29180f7e"

  @Before
  fun start() {
    phone = Phone.start()
  }

  private fun runtime(function: String, vararg args: Any?): JSONObject {
    val call = phone.runtime(function, *args)
    assertEquals(call.message, null, call.code)
    return JSONObject(call.value as String)
  }

  private fun refused(function: String, vararg args: Any?) = assertEquals("ERR_NODE_RUNTIME", phone.runtime(function, *args).code)

  /**
   * Numbers are sent as strings, and a runtime grant leaves out nextWorkSequence. The lease
   * defaults to 30 000 ms.
   */
  private fun grant(ticket: String, epoch: Long, lease: Long = 30_000, runtime: Boolean = false) = JSONObject().put("ticket", ticket)
    .put("epoch", "$epoch").put("keyVersion", "2").put("observationSequence", "0").put("leaseMillis", "$lease")
    .put("deviceId", device).put("schemaVersion", "1").apply { if (!runtime) put("nextWorkSequence", "1") }.toString()

  /** Opens the session and runs a granted epoch. */
  private fun running(epoch: Long = 5): JSONObject {
    // Opens on a READY gate, then grants; the epoch defaults to 5.
    assertEquals("READY", runtime("open").getString("gate"))
    val ticket = runtime("prepareCheck", "START").getString("ticket")
    return runtime("applyGrant", grant(ticket, epoch))
  }

  @Test
  fun grantForTheTicketRunsItsEpochAndBadGrantsAreRefused() {
    assertEquals("PAUSED", runtime("open").getString("state"))
    // Preparing a second ticket makes this first one stale, so its grant is refused.
    val stale = runtime("prepareCheck", "START").getString("ticket")
    val ticket = runtime("prepareCheck", "START").getString("ticket")
    refused("applyGrant", grant(stale, 5))
    // An unknown extra field is refused, and so is a lease of 60 001 ms on the next line.
    refused("applyGrant", JSONObject(grant(ticket, 5)).put("extra", "1").toString())
    refused("applyGrant", grant(ticket, 5, lease = 60_001))
    val granted = runtime("applyGrant", grant(ticket, 5))
    assertEquals("RUNNING", granted.getString("state"))
    assertEquals("5", granted.getString("epoch"))
    assertEquals("RUNNING", runtime("snapshot").getString("state"))

    runtime("pause")
    // While paused, even a fresh ticket's grant is refused.
    refused("applyGrant", grant(runtime("prepareCheck", "START").getString("ticket"), 5))
  }

  @Test
  fun runtimeGrantRenewalKeepsTheEpoch() {
    runtime("open")
    val first = runtime("prepareRuntimeCheck", "START").getString("ticket")
    assertEquals("7", runtime("applyRuntimeGrant", grant(first, 7, runtime = true)).getString("epoch"))
    // A REFRESH ticket renews the runtime grant, and the epoch stays 7.
    val renewal = runtime("prepareRuntimeCheck", "REFRESH").getString("ticket")
    val renewed = runtime("applyRuntimeGrant", grant(renewal, 7, runtime = true))
    assertEquals("RUNNING", renewed.getString("state"))
    assertEquals("7", renewed.getString("epoch"))
  }

  @Test
  fun rejectedCheckAwaitsTheServerAndPauseAndServerStopEndTheEpoch() {
    runtime("open")
    val ticket = runtime("prepareCheck", "START").getString("ticket")
    assertEquals("AWAITING_SERVER", runtime("rejectCheck", ticket).getString("state"))
    // A ticket that was already rejected cannot be rejected a second time.
    refused("rejectCheck", ticket)
    running(6)
    assertEquals("AWAITING_SERVER", runtime("serverStopped").getString("state"))
    running(7)
    val paused = runtime("pause")
    assertEquals("PAUSED", paused.getString("state"))
    assertEquals(false, paused.getBoolean("requested"))
  }

  @Test
  fun observationExtendsTheLeaseUntilItRunsOut() {
    running()
    ShadowSystemClock.advanceBy(Duration.ofMillis(20_000))
    val observation = runtime("prepareObservation")
    // The first observation after a grant with observationSequence 0 is numbered 1.
    assertEquals("1", observation.getString("sequence"))
    val result = JSONObject().put("ticket", observation.getString("ticket")).put("epoch", "5").put("keyVersion", "2")
      .put("sequence", "1").put("leaseMillis", "30000")
    assertEquals("1", runtime("applyObservation", result.toString()).getString("observationSequence"))
    // The observation at 20 s applied a 30 000 ms lease, so the session runs until 50 s. It is
    // still RUNNING at 40 s and expired at 50.001 s, with the epoch reset to 0; the original lease
    // would have ended at 30 s.
    ShadowSystemClock.advanceBy(Duration.ofMillis(20_000))
    assertEquals("RUNNING", runtime("snapshot").getString("state"))
    ShadowSystemClock.advanceBy(Duration.ofMillis(10_001))
    val expired = runtime("snapshot")
    assertEquals("LEASE_EXPIRED", expired.getString("state"))
    assertEquals("0", expired.getString("epoch"))
  }

  @Test
  fun screenOffLocksBackgroundAndLostNetworkStopTheEpoch() {
    running()
    phone.screen(on = false)
    // Screen off is reported as LOCKED.
    assertEquals("LOCKED", runtime("snapshot").getString("state"))

    phone.screen(on = true)
    running(6)
    phone.post(LifecycleEvent.ACTIVITY_ENTERS_BACKGROUND)
    // Entering the background is reported with state FOREGROUND.
    assertEquals("FOREGROUND", runtime("snapshot").getString("state"))

    phone.post(LifecycleEvent.ACTIVITY_ENTERS_FOREGROUND)
    running(7)
    phone.network(validated = false)
    val lost = runtime("snapshot")
    assertEquals("NETWORK", lost.getString("state"))
    // Losing network validation drops the epoch to 0.
    assertEquals("0", lost.getString("epoch"))
  }

  @Test
  fun destroyClosesTheSessionAndALaterOpenRejects() {
    running()
    phone.post(LifecycleEvent.DESTROY)
    // After DESTROY, open returns an error code.
    assertNotNull(phone.runtime("open").code)
  }

  @Test
  fun loopbackTransferIsRefusedAndTheSessionKeepsRunning() {
    running()
    val manifest = JSONObject().put("schema_version", 1).put("work_url", "https://127.0.0.1:8443/work/1")
      .put("receipt_url", "https://127.0.0.1:8443/receipt").put("expected_content_sha256", "ab".repeat(32))
      .put("max_response_bytes", 1024).put("request_timeout_seconds", 30)
    // Epoch 5 and key version 2 match the running grant. The host's executor refuses the loopback
    // work URL, and the session stays RUNNING after the failure.
    val context = Transfers.context(device, sequence = 1, providerKeyId = "cd".repeat(32)).put("epoch", "5").put("keyVersion", "2")
    assertEquals("ERR_NODE_RUNTIME", phone.runtime("execute", manifest.toString(), Transfers.commitment(manifest), context.toString()).code)
    assertEquals("RUNNING", runtime("snapshot").getString("state"))
  }
}
