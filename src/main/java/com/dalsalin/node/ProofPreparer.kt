/*
 * Parses the actor JSON and passes its five string fields to prepareProof on the rebuild vault for
 * the scope and request.
 */
package com.dalsalin.node

import org.json.JSONObject

internal class ProofPreparer(
  private val actor: String,
  private val module: NodeDeviceIdentityModule,
  private val scope: String,
  private val request: String
) : () -> String {
  override fun invoke(): String {
    // Input over 1024 characters is refused before parsing. A missing proof key then makes
    // getString throw JSONException, even when the key count is five.
    require(actor.length <= 1024)
    val body = JSONObject(actor)
    // The request must carry exactly the five proof fields
    require(body.length() == 5)
    return module.rebuildVault(scope, request)
      .prepareProof(
        body.getString("proofId"),
        body.getString("phase"),
        body.getString("revision"),
        body.getString("sessionId"),
        body.getString("keyVersion")
      )
  }
}
