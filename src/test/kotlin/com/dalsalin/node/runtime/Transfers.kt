/*
 * Builds task-server transfer fixtures. commitment hashes a manifest's five fields, rebuilt as
 * key-sorted compact JSON with schema_version fixed at 1. context builds a transfer context of
 * random UUID ids that stays valid for 120 seconds.
 */
package com.dalsalin.node.runtime

import com.dalsalin.node.standin.NativeCrypto
import java.util.UUID
import org.json.JSONObject

/** Transfer manifests and contexts as the task server hands them out. */
object Transfers {
  fun sha256(bytes: ByteArray): String = NativeCrypto.hex(NativeCrypto.sha256(bytes))

  /** The manifest commitment: SHA-256 of its keys, sorted, with no white space. */
  fun commitment(manifest: JSONObject) = sha256(("{\"expected_content_sha256\":\"${manifest.getString("expected_content_sha256")}\"," +
    "\"max_response_bytes\":${manifest.getLong("max_response_bytes")},\"receipt_url\":\"${manifest.getString("receipt_url")}\"," +
    "\"request_timeout_seconds\":${manifest.getLong("request_timeout_seconds")},\"schema_version\":1," +
    "\"work_url\":\"${manifest.getString("work_url")}\"}").toByteArray())

  fun context(device: String, sequence: Long, providerKeyId: String): JSONObject {
    // Milliseconds times 1,000 gives microseconds. expiresMicros adds 120,000,000 µs (120 s), so a
    // start of 5,000,000 expires at 125,000,000.
    val start = System.currentTimeMillis() * 1_000
    // Sequence and both times are put in as decimal strings, not JSON numbers.
    return JSONObject().put("challengeId", "${UUID.randomUUID()}").put("nonce", "${UUID.randomUUID()}").put("orderId", "${UUID.randomUUID()}")
      .put("batchId", "${UUID.randomUUID()}").put("providerId", "${UUID.randomUUID()}").put("deviceId", device)
      .put("providerKeyId", providerKeyId).put("sequence", "$sequence").put("serverStartMicros", "$start")
      .put("expiresMicros", "${start + 120_000_000}")
  }
}
