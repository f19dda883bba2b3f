// Stand-in for the Expo host program: it registers modules, calls their functions by name with
// JSON-like arguments converted to the declared parameter types, settles each call's promise and
// posts lifecycle events, as the app's JavaScript runtime does through Expo.
package expo.modules.kotlin

import com.facebook.react.bridge.ReactContext
import com.facebook.react.common.LifecycleState
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.LifecycleEvent
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.util.concurrent.Executors
import kotlinx.coroutines.launch

class ExpoHost(val appContext: AppContext) {
  private val modules = LinkedHashMap<String, ModuleDefinitionData>()
  private val modulesQueue = Executors.newSingleThreadExecutor { Thread(it, "expo-modules-queue").apply { isDaemon = true } }

  /** One call's promise: settled once, with a value or a code and message. */
  class Call : Promise {
    @Volatile var settled = false
      private set
    var value: Any? = null
      private set
    var code: String? = null
      private set
    var message: String? = null
      private set

    @Synchronized override fun resolve(value: Any?) {
      if (settled) return
      this.value = value
      settled = true
    }

    @Synchronized override fun reject(code: String, message: String?, cause: Throwable?) {
      if (settled) return
      this.code = code
      this.message = message
      settled = true
    }
  }

  fun register(module: Module) {
    module.appContext = appContext
    val definition = module.definition()
    modules[definition.name] = definition
  }

  /** Starts `module.function(args)`; the returned call settles when the function's promise does. */
  fun call(module: String, function: String, args: List<Any?>): Call {
    val call = Call()
    val component = modules[module]?.functions?.get(function)
    if (component == null) {
      call.reject("ERR_METHOD_NOT_FOUND", "$module.$function is not a function", null)
      return call
    }
    val takesPromise = component.parameters.lastOrNull() == Promise::class
    val declared = if (takesPromise) component.parameters.dropLast(1) else component.parameters
    val converted = try {
      require(args.size == declared.size) { "expected ${declared.size} arguments, got ${args.size}" }
      args.zip(declared) { value, type -> convert(value, type.javaObjectType) }
    } catch (error: Exception) {
      call.reject("ERR_ARGUMENT_CAST", error.message, error)
      return call
    }
    val run = Runnable {
      try {
        val result = component.body((if (takesPromise) converted + call else converted).toTypedArray())
        if (!takesPromise) call.resolve(if (result == Unit) null else result)
      } catch (error: CodedException) {
        call.reject(error.code, error.message, error.cause)
      } catch (error: Throwable) {
        call.reject("ERR_UNEXPECTED", error.message ?: error.toString(), error)
      }
    }
    val queue = component.queue
    if (queue != null) {
      queue.launch { run.run() }.invokeOnCompletion { cause ->
        if (cause != null) call.reject("ERR_UNEXPECTED", "Queue unavailable", cause)
      }
    } else {
      modulesQueue.execute(run)
    }
    return call
  }

  /** Delivers a lifecycle event to every module on the calling (main) thread. */
  fun post(event: LifecycleEvent) {
    val state = when (event) {
      LifecycleEvent.ACTIVITY_ENTERS_FOREGROUND -> LifecycleState.RESUMED
      LifecycleEvent.DESTROY -> LifecycleState.BEFORE_CREATE
      else -> LifecycleState.BEFORE_RESUME
    }
    (appContext.reactContext as? ReactContext)?.lifecycleState = state
    modules.values.forEach { definition -> definition.listeners[event]?.forEach { it() } }
  }

  private fun convert(value: Any?, type: Class<*>): Any? = when {
    // Any null argument is refused here, even for a parameter declared nullable, while Expo passes
    // null through to a nullable parameter.
    value == null -> throw IllegalArgumentException("null argument")
    type == Integer::class.java -> (value as Number).toInt().also { require(it.toDouble() == value.toDouble()) }
    type == java.lang.Long::class.java -> (value as Number).toLong()
    type == java.lang.Double::class.java -> (value as Number).toDouble()
    type.isInstance(value) -> value
    else -> throw IllegalArgumentException("expected ${type.simpleName}, got ${value::class.java.simpleName}")
  }
}
