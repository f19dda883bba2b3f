// Stand-in for Expo's Module base class: the host sets appContext, then reads definition().
@file:Suppress("FunctionName", "UNCHECKED_CAST")

package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

/**
 * Registers async functions of one to six parameters by name, recording each parameter's reified
 * class and casting each argument array element to that class before calling the body.
 */
abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData


  inline fun <R, reified P0> ModuleDefinitionBuilder.AsyncFunction(name: String, crossinline body: (P0) -> R) =
    function(name, listOf(P0::class)) { body(it[0] as P0) }
  inline fun <R, reified P0, reified P1> ModuleDefinitionBuilder.AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
    function(name, listOf(P0::class, P1::class)) { body(it[0] as P0, it[1] as P1) }
  inline fun <R, reified P0, reified P1, reified P2> ModuleDefinitionBuilder.AsyncFunction(name: String, crossinline body: (P0, P1, P2) -> R) =
    function(name, listOf(P0::class, P1::class, P2::class)) { body(it[0] as P0, it[1] as P1, it[2] as P2) }
  inline fun <R, reified P0, reified P1, reified P2, reified P3> ModuleDefinitionBuilder.AsyncFunction(name: String, crossinline body: (P0, P1, P2, P3) -> R) =
    function(name, listOf(P0::class, P1::class, P2::class, P3::class)) { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3) }
  inline fun <R, reified P0, reified P1, reified P2, reified P3, reified P4> ModuleDefinitionBuilder.AsyncFunction(name: String, crossinline body: (P0, P1, P2, P3, P4) -> R) =
    function(name, listOf(P0::class, P1::class, P2::class, P3::class, P4::class)) { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4) }
  inline fun <R, reified P0, reified P1, reified P2, reified P3, reified P4, reified P5> ModuleDefinitionBuilder.AsyncFunction(name: String, crossinline body: (P0, P1, P2, P3, P4, P5) -> R) =
    function(name, listOf(P0::class, P1::class, P2::class, P3::class, P4::class, P5::class)) { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4, it[5] as P5) }
}
