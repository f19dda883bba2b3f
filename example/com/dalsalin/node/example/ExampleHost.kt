// The example: plays the Expo host under Robolectric. It starts the phone stand-in with both
// modules, then reads calls from standard input, one a line, such as
//   NodeDeviceIdentity.newRequestId []
//   NodeDeviceIdentity.signChallenge ["<base64 frame>"]
// and prints one JSON line a call: {"value":...} or {"code":...,"message":...}.
// Lines starting with # are skipped. `:p2p-server` starts the P2P control server stand-in for
// this device's key (create the identity first) and prints its baseUrl and accessToken.
// Between calls it keeps Android's virtual clock at the wall clock and idles the main looper.
// Start it with example/run.
package com.dalsalin.node.example

import android.util.Base64
import com.dalsalin.node.standin.P2pControlServer
import com.dalsalin.node.standin.Phone
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
class ExampleHost {
  @Test
  fun serve() {
    val phone = Phone.start(realTime = true)
    val lines = LinkedBlockingQueue<String>()
    thread(isDaemon = true) {
      generateSequence(::readLine).forEach(lines::put)
      lines.put(END)
    }
    System.err.println("ready: type Module.function [arguments as a JSON array]")
    while (true) {
      val line = lines.poll(20, TimeUnit.MILLISECONDS)?.trim()
      if (line == null) {
        phone.idle()
        continue
      }
      if (line === END) break
      if (line.isEmpty() || line.startsWith("#")) continue
      println(if (line == ":p2p-server") p2pServer(phone) else answer(phone, line))
      System.out.flush()
    }
    servers.forEach { it.close() }
  }

  private val servers = mutableListOf<AutoCloseable>()

  private fun p2pServer(phone: Phone): String {
    val key = phone.identity("readPublicKey")
    if (key.code != null) return JSONObject().put("code", key.code).put("message", "create the identity first").toString()
    val token = "token-" + UUID.randomUUID()
    val server = P2pControlServer(Base64.decode(key.value as String, Base64.NO_WRAP), token).also { servers += it }
    return JSONObject().put("value", JSONObject().put("baseUrl", server.baseUrl).put("accessToken", token)).toString()
  }

  private fun answer(phone: Phone, line: String): String {
    val match = Regex("""(\w+)\.(\w+)\s*(\[.*])?""").matchEntire(line)
      ?: return JSONObject().put("code", "ERR_INPUT").put("message", "expected Module.function [arguments]").toString()
    val (module, function, rawArgs) = match.destructured
    val args = try {
      JSONArray(rawArgs.ifEmpty { "[]" }).let { array -> List(array.length()) { array.get(it) } }
    } catch (error: Exception) {
      return JSONObject().put("code", "ERR_INPUT").put("message", "arguments are not a JSON array").toString()
    }
    val call = phone.call(module, function, *args.toTypedArray())
    return if (call.code == null) {
      JSONObject().put("value", call.value ?: JSONObject.NULL).toString()
    } else {
      JSONObject().put("code", call.code).put("message", call.message ?: JSONObject.NULL).toString()
    }
  }

  companion object {
    private const val END = "\u0000end"

    @JvmStatic
    fun main(args: Array<String>) {
      val result = JUnitCore.runClasses(ExampleHost::class.java)
      result.failures.forEach { System.err.println(it.trace) }
      exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
  }
}
