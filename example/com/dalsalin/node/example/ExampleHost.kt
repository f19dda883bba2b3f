// The example: plays the Expo host under Robolectric. It starts the phone stand-in with both
// modules, then reads calls from standard input, one a line, such as
//   NodeDeviceIdentity.newRequestId []
//   NodeDeviceIdentity.signChallenge ["<base64 frame>"]
// and prints one JSON line a call: {"value":...} or {"code":...,"message":...}.
// Lines starting with # are skipped. Start it with example/run.
package com.dalsalin.node.example

import com.dalsalin.node.standin.Phone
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
    System.err.println("ready: type Module.function [arguments as a JSON array]")
    while (true) {
      val line = readLine()?.trim() ?: break
      if (line.isEmpty() || line.startsWith("#")) continue
      println(answer(phone, line))
      System.out.flush()
    }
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
    @JvmStatic
    fun main(args: Array<String>) {
      val result = JUnitCore.runClasses(ExampleHost::class.java)
      result.failures.forEach { System.err.println(it.trace) }
      exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
  }
}
