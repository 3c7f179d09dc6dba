/*
 * Stand-in for expo-modules-core's Module and ModuleDefinition, which are published only as Android
 * source built with Gradle. The definition keeps each function under its name, so that the host
 * calls it by name with its arguments and gets its result, as JavaScript does.
 */
// The host hands the arguments over as JavaScript gave them, unchecked.
@file:Suppress("UNCHECKED_CAST")

package expo.modules.kotlin.modules

import android.content.Context

/** Its reactContext is null until the host gives one. */
class AppContext(var reactContext: Context? = null)

abstract class Module {
  val appContext = AppContext()

  abstract fun definition(): ModuleDefinitionData
}

class ModuleDefinitionData {
  var name = ""
  private val functions = mutableMapOf<String, (List<Any?>) -> Any?>()

  fun Name(name: String) {
    this.name = name
  }

  // No events are sent here: nothing listens.
  fun Events(vararg names: String) {}

  fun <A> AsyncFunction(name: String, body: (A) -> Any?) {
    functions[name] = { args -> body(args[0] as A) }
  }

  fun <A, B> AsyncFunction(name: String, body: (A, B) -> Any?) {
    functions[name] = { args -> body(args[0] as A, args[1] as B) }
  }

  fun call(name: String, vararg args: Any?): Any? = functions.getValue(name)(args.toList())
}

fun ModuleDefinition(block: ModuleDefinitionData.() -> Unit) = ModuleDefinitionData().apply(block)
