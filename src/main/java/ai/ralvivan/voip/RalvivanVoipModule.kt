package ai.ralvivan.voip

import android.content.Context
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

// Names of the events the module sends to JavaScript.
private val EVENTS = arrayOf(
  "token",
  "incoming",
  "refused",
  "ignored",
  "answer",
  "end",
  "mute",
  "ended",
  "reset",
  "audio",
  "released",
)

/** Takes the words that the app's native screens show. */
class RalvivanVoipModule : Module() {
  private fun getContext(): Context = appContext.reactContext ?: throw IllegalArgumentException("no React context")

  override fun definition() = ModuleDefinition {
    Name("RalvivanVoip")
    Events(*EVENTS)

    AsyncFunction("setWords") { words: Map<String, Any?> ->
      Words.set(getContext(), words)
    }
  }
}
