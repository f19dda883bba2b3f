// Stand-in for Expo's module definition DSL: the functions a module registers by name, with their
// declared parameter types, and its lifecycle listeners. ExpoHost calls them. A function with no
// parameters is a builder member, so `AsyncFunction("name") { ... }` picks it; the others are
// Module's member extensions.
@file:Suppress("FunctionName", "UNCHECKED_CAST")

package expo.modules.kotlin.modules

import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineScope

class AsyncFunctionComponent(val parameters: List<KClass<*>>, val body: (Array<Any?>) -> Any?) {
  /** Runs the body on this scope instead of the host's modules queue. */
  var queue: CoroutineScope? = null
    private set

  fun runOnQueue(scope: CoroutineScope): AsyncFunctionComponent = apply { queue = scope }
}

enum class LifecycleEvent { ACTIVITY_ENTERS_FOREGROUND, ACTIVITY_ENTERS_BACKGROUND, USER_LEAVES_ACTIVITY, ACTIVITY_DESTROYS, DESTROY }

class ModuleDefinitionData(
  val name: String,
  val functions: Map<String, AsyncFunctionComponent>,
  val listeners: Map<LifecycleEvent, List<() -> Unit>>,
)

class ModuleDefinitionBuilder {
  private var name: String? = null
  private val functions = LinkedHashMap<String, AsyncFunctionComponent>()
  private val listeners = HashMap<LifecycleEvent, MutableList<() -> Unit>>()

  fun Name(name: String) {
    this.name = name
  }

  fun function(name: String, parameters: List<KClass<*>>, body: (Array<Any?>) -> Any?) =
    AsyncFunctionComponent(parameters, body).also { functions[name] = it }

  fun <R> AsyncFunction(name: String, body: () -> R) =
    function(name, listOf()) { body() }

  fun OnActivityEntersForeground(body: () -> Unit) = listen(LifecycleEvent.ACTIVITY_ENTERS_FOREGROUND, body)

  fun OnActivityEntersBackground(body: () -> Unit) = listen(LifecycleEvent.ACTIVITY_ENTERS_BACKGROUND, body)

  fun OnUserLeavesActivity(body: () -> Unit) = listen(LifecycleEvent.USER_LEAVES_ACTIVITY, body)

  fun OnActivityDestroys(body: () -> Unit) = listen(LifecycleEvent.ACTIVITY_DESTROYS, body)

  fun OnDestroy(body: () -> Unit) = listen(LifecycleEvent.DESTROY, body)

  private fun listen(event: LifecycleEvent, body: () -> Unit) {
    listeners.getOrPut(event) { mutableListOf() }.add(body)
  }

  fun build() = ModuleDefinitionData(requireNotNull(name), functions, listeners)
}

fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()
