package ai.ralvivan.voip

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
