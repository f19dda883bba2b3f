/*
 * Checks that a host call reaches the identity module: newRequestId returns a lowercase hyphenated
 * UUID. Failures reject with the module's own code, ERR_NODE_IDENTITY for a malformed challenge
 * and ERR_NODE_RUNTIME for a runtime snapshot.
 */
package com.dalsalin.node

import com.dalsalin.node.standin.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HostTest {
  @Test
  fun callReachesItsModuleAndFailuresRejectWithTheModuleCode() {
    val phone = Phone.start()
    val id = phone.identity("newRequestId").value as String
    assertTrue(id, Regex("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}").matches(id))
    val rejected = phone.identity("signChallenge", "AAAA")
    assertEquals("ERR_NODE_IDENTITY", rejected.code)
    assertEquals("ERR_NODE_RUNTIME", phone.runtime("snapshot").code)
  }
}
