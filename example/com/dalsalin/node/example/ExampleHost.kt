// The example: plays the Expo host under Robolectric. It starts the phone stand-in with both
// modules, then reads calls from standard input, one a line, such as
//   NodeDeviceIdentity.newRequestId []
//   NodeDeviceIdentity.signChallenge ["<base64 frame>"]
// and prints one JSON line a call when its promise settles, with no time limit:
// {"call":"Module.function","value":...} or {"call":"Module.function","code":...,"message":...}.
// It goes on reading while calls are pending; at the end of input it prints the answers still to
// come, as they settle, and ends. Lines starting with # are skipped. Commands:
//   :p2p-server        starts the P2P control server stand-in for this device's key (create the
//                      identity first) and prints its baseUrl and accessToken
//   :recovery-server   plays the recovery server's REGISTER exchange for this phone's card wallet
//                      (create the identity and the card wallet first) and prints the arguments
//                      of a showDeviceRecoveryWindow call within the display grant's 120 s
//   :window            prints what the window on screen shows, top to bottom
//   :type TEXT         sets the shown window's text field to TEXT
//   :press LABEL       presses the shown window's button with that label (any case)
//   :event NAME        posts the lifecycle event NAME (ACTIVITY_ENTERS_FOREGROUND, ...) to both modules
//   :screen off|on     turns the screen off or on
//   :network lost|validated  loses the network or brings it back validated
// Between lines it keeps Android's virtual clock at the wall clock and idles the main looper.
// Start it with example/run.
package com.dalsalin.node.example

import android.util.Base64
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.dalsalin.node.RecoveryServer
import com.dalsalin.node.standin.P2pControlServer
import com.dalsalin.node.standin.Phone
import expo.modules.kotlin.ExpoHost
import expo.modules.kotlin.modules.LifecycleEvent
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
import org.robolectric.shadows.ShadowSystem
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
    System.err.println("ready: type Module.function [arguments as a JSON array], or :window, :press LABEL, ...")
    val pending = mutableListOf<Pair<String, ExpoHost.Call>>()
    var ended = false
    while (!ended || pending.isNotEmpty()) {
      pending.removeAll { (name, call) -> call.settled.also { if (it) emit(answer(name, call)) } }
      val raw = if (ended) null else lines.poll(20, TimeUnit.MILLISECONDS)
      val line = raw?.trim()
      when {
        raw === END -> ended = true
        line == null -> phone.idle().also { if (ended) Thread.sleep(20) }
        line.isEmpty() || line.startsWith("#") -> {}
        line.startsWith(":") -> emit(command(phone, line))
        else -> start(phone, line)?.let { pending += it }
      }
    }
    servers.forEach { it.close() }
  }

  private val servers = mutableListOf<AutoCloseable>()

  private fun emit(line: String) {
    println(line)
    System.out.flush()
  }

  private fun input(message: String) = JSONObject().put("code", "ERR_INPUT").put("message", message).toString()

  private fun command(phone: Phone, line: String): String {
    val name = line.substringBefore(' ')
    val argument = line.substringAfter(' ', "").trim()
    return when (name) {
      ":p2p-server" -> p2pServer(phone)
      ":recovery-server" -> recoveryServer(phone)
      ":window" -> window(phone)
      ":type" -> phone.window()?.children<EditText>()?.firstOrNull()
        ?.let { it.setText(argument); phone.idle(); window(phone) } ?: input("no text field on screen")
      ":press" -> phone.window()?.children<Button>()?.firstOrNull { it.text.toString().equals(argument, ignoreCase = true) }
        ?.let { it.performClick(); phone.idle(); window(phone) } ?: input("no button \"$argument\" on screen")
      ":event" -> LifecycleEvent.entries.firstOrNull { it.name == argument }
        ?.let { phone.post(it); JSONObject().put("event", it.name).toString() } ?: input("unknown event \"$argument\"")
      ":screen" -> switch(name, argument, off = "off", on = "on") { phone.screen(on = it) }
      ":network" -> switch(name, argument, off = "lost", on = "validated") { phone.network(validated = it) }
      else -> input("unknown command $name")
    }
  }

  /** `:name off|on`: sets the state and prints what it did. */
  private fun switch(name: String, argument: String, off: String, on: String, set: (Boolean) -> Unit): String {
    if (argument != off && argument != on) return input("expected $name $off|$on")
    set(argument == on)
    return JSONObject().put(name.removePrefix(":"), argument).toString()
  }

  private inline fun <reified T> android.view.ViewGroup.children(): List<T> = List(childCount, ::getChildAt).filterIsInstance<T>()

  /** The window on screen, top to bottom: its texts, its text field and its buttons. */
  private fun window(phone: Phone): String {
    val views = phone.window()?.children<TextView>() ?: return JSONObject().put("window", JSONObject.NULL).toString()
    val shown = views.filter { it is EditText || it.text.isNotEmpty() }.map { view ->
      val kind = when (view) {
        is EditText -> "field"
        is Button -> "button"
        else -> "text"
      }
      JSONObject().put(kind, view.text.toString())
    }
    return JSONObject().put("window", JSONArray(shown)).toString()
  }

  private fun p2pServer(phone: Phone): String {
    val key = phone.identity("readPublicKey")
    if (key.code != null) return JSONObject().put("code", key.code).put("message", "create the identity first").toString()
    val token = "token-" + UUID.randomUUID()
    val server = P2pControlServer(Base64.decode(key.value as String, Base64.NO_WRAP), token).also { servers += it }
    return JSONObject().put("value", JSONObject().put("baseUrl", server.baseUrl).put("accessToken", token)).toString()
  }

  private fun recoveryServer(phone: Phone): String {
    val wallet = phone.identity("readCardWalletPublicKey")
    if (wallet.code != null) return JSONObject().put("code", wallet.code).put("message", "create the identity and the card wallet first").toString()
    val server = RecoveryServer(phone, wallet.value as String)
    val now = ShadowSystem.currentTimeMillis()
    val (_, requestId, display) = server.registerToShow(now - 1_000, now + 119_000)
    val terms = JSONObject().put("title", "Recovery code").put("warning", "Keep it to yourself").put("copy", "Copy").put("close", "Close")
    val arguments = JSONArray(listOf(server.scope, requestId, display, terms.toString()))
    return JSONObject().put("value", JSONObject().put("showDeviceRecoveryWindow", arguments)).toString()
  }

  /** Starts a call line: the call's name and its pending call, or null after an ERR_INPUT line. */
  private fun start(phone: Phone, line: String): Pair<String, ExpoHost.Call>? {
    val match = Regex("""(\w+)\.(\w+)\s*(\[.*])?""").matchEntire(line) ?: return null.also { emit(input("expected Module.function [arguments]")) }
    val (module, function, rawArgs) = match.destructured
    val args = try {
      JSONArray(rawArgs.ifEmpty { "[]" }).let { array -> List(array.length()) { array.get(it).takeUnless { it == JSONObject.NULL } } }
    } catch (error: Exception) {
      return null.also { emit(input("arguments are not a JSON array")) }
    }
    return "$module.$function" to phone.host.call(module, function, args)
  }

  private fun answer(name: String, call: ExpoHost.Call): String = if (call.code == null) {
    JSONObject().put("call", name).put("value", call.value ?: JSONObject.NULL).toString()
  } else {
    JSONObject().put("call", name).put("code", call.code).put("message", call.message ?: JSONObject.NULL).toString()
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
