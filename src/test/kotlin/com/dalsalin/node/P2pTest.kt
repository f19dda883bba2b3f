package com.dalsalin.node

import android.util.Base64
import com.dalsalin.node.standin.P2pControlServer
import com.dalsalin.node.standin.Phone
import com.dalsalin.node.standin.ShadowNativeP2pPeer
import expo.modules.kotlin.modules.LifecycleEvent
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock

/** The P2P runtime against the control server stand-in on loopback. */
@RunWith(RobolectricTestRunner::class)
class P2pTest {
  private lateinit var phone: Phone
  private lateinit var server: P2pControlServer
  private lateinit var session: JSONObject

  @Before
  fun start() {
    phone = Phone.start()
    val key = Base64.decode(phone.identity("createIdentity").value as String, 0)
    server = P2pControlServer(key, "token-0123456789abcdef")
    session = JSONObject().put("userId", 12).put("deviceId", "8a7b6c5d-4e3f-4a1b-9c8d-7e6f5a4b3c2d")
      .put("sessionId", "1f2e3d4c-5b6a-4978-8695-a4b3c2d1e0f9").put("accessToken", "token-0123456789abcdef").put("baseUrl", server.baseUrl)
  }

  @After
  fun stop() {
    phone.identity("stopP2pRuntime")
    server.close()
  }

  private fun snapshot() = JSONObject(phone.identity("snapshotP2pRuntime").value as String)

  /** Waits for a condition, moving Android's virtual clock on by `stepMs` each round so the runtime's waits pass. */
  private fun until(stepMs: Long = 0, condition: () -> Boolean) {
    // The limit is 20 seconds of wall-clock time, checked between rounds. On timeout the failure
    // lists the requests the server saw.
    val end = System.currentTimeMillis() + 20_000
    while (!condition()) {
      check(System.currentTimeMillis() < end) { "timed out; server saw ${server.received}" }
      if (stepMs > 0) ShadowSystemClock.advanceBy(Duration.ofMillis(stepMs))
      Thread.sleep(20)
    }
  }

  private fun startRuntime(): JSONObject {
    val started = JSONObject(phone.identity("startP2pRuntime", session.toString()).value as String)
    // The value returned is the snapshot from the start call itself. The wait then lasts until the
    // server has a REPORT and the snapshot has a verifiedDay.
    until { "REPORT" in server.received && !snapshot().isNull("verifiedDay") }
    return started
  }

  @Test
  fun runtimePairsExchangesAndReportsItsVerifiedDay() {
    val first = startRuntime()
    assertEquals("CHECKING", first.getString("phase"))
    val paired = snapshot()
    assertEquals("PAIRED", paired.getString("phase"))
    assertEquals(listOf("POLL", "SIGNAL", "REPORT"), server.received.take(3))
    val day = paired.getJSONObject("verifiedDay")
    // utc_day is epoch milliseconds divided by 86_400_000; for example, 1_700_000_000_000 gives
    // 19675.
    assertEquals(System.currentTimeMillis() / 86_400_000L, day.getLong("utc_day"))
    assertEquals(8_000_000L, day.getLong("bytes"))
    // Advancing the virtual clock one second per round must eventually change activityEpoch.
    until(stepMs = 1_000) { snapshot().getString("activityEpoch") != paired.getString("activityEpoch") }

    // The three bad sessions are an uppercase deviceId, a short token and a baseUrl on another
    // host. Each is refused with ERR_NODE_P2P.
    for (bad in listOf(JSONObject(session.toString()).put("deviceId", "8A7B6C5D-4E3F-4A1B-9C8D-7E6F5A4B3C2D"),
        JSONObject(session.toString()).put("accessToken", "short"), JSONObject(session.toString()).put("baseUrl", "http://node.example.test/api"))) {
      assertEquals("ERR_NODE_P2P", phone.identity("startP2pRuntime", bad.toString()).code)
    }
  }

  @Test
  fun backgroundClosesThePeerAndForegroundResumesPolling() {
    startRuntime()
    phone.post(LifecycleEvent.ACTIVITY_ENTERS_BACKGROUND)
    // This is checked right after the post, with no wait, so backgrounding closes the peers
    // immediately.
    assertTrue(ShadowNativeP2pPeer.open().isEmpty())
    until(stepMs = 1_000) { snapshot().getString("phase") == "WAITING_FOR_NETWORK" }
    val polls = server.received.count { it == "POLL" }
    phone.post(LifecycleEvent.ACTIVITY_ENTERS_FOREGROUND)
    until(stepMs = 1_000) { server.received.count { it == "POLL" } > polls && snapshot().getString("phase") != "WAITING_FOR_NETWORK" }
  }

  @Test
  fun rotatedTokenIsResentAfterA401() {
    startRuntime()
    val accepted = server.received.size
    // Rotating the server's token makes the running runtime's next request get a 401.
    server.accessToken = "token-rotated-0123456789"
    until(stepMs = 1_000) { server.unauthorized > 0 }
    // Starting again with the rotated token returns a phase other than CHECKING, and requests then
    // succeed.
    val snapshot = JSONObject(phone.identity("startP2pRuntime", session.put("accessToken", "token-rotated-0123456789").toString()).value as String)
    assertNotEquals("CHECKING", snapshot.getString("phase"))
    until { server.received.size > accepted }
  }

  @Test
  fun stopSendsLeaveAndDestroyStopsTheRuntime() {
    startRuntime()
    assertEquals("STOPPED", JSONObject(phone.identity("stopP2pRuntime").value as String).getString("phase"))
    until { "LEAVE" in server.received }

    // Clearing is needed so that startRuntime waits for a new REPORT instead of matching the
    // earlier one.
    server.received.clear()
    startRuntime()
    phone.post(LifecycleEvent.DESTROY)
    assertEquals("STOPPED", snapshot().getString("phase"))
    val sent = server.received.count { it != "LEAVE" }
    // Five virtual seconds pass with real sleeps. LEAVE requests are left out of both counts.
    repeat(5) {
      ShadowSystemClock.advanceBy(Duration.ofMillis(1_000))
      Thread.sleep(50)
    }
    assertEquals(sent, server.received.count { it != "LEAVE" })
  }
}
