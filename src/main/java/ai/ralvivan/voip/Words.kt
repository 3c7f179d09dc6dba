/*
 * Keeps the native-screen words the app provides in private shared preferences and reads them back
 * by key, falling back to built-in English. set saves only keys that have an English entry.
 */
package ai.ralvivan.voip

import android.content.Context

/**
 * The few words shown on native surfaces, with English fallbacks.
 */
object Words {

  const val TITLE = "title"
  const val TITLE_VIDEO = "titleVideo"
  const val ACCEPT = "accept"
  const val DECLINE = "decline"
  const val MISSED = "missedTitle"
  const val MISSED_NO_NAME = "missedTitleNoName"
  const val CALL_BACK = "missedCallBack"
  const val WEBSITE_VISITOR = "websiteVisitor"

  private val english = mapOf(
    TITLE to "Incoming call",
    TITLE_VIDEO to "Incoming video call",
    ACCEPT to "Accept",
    DECLINE to "Decline",
    MISSED to "Missed call from {name}",
    MISSED_NO_NAME to "Missed call",
    CALL_BACK to "Tap to call back",
    WEBSITE_VISITOR to "Website visitor",
  )

  private const val PREFS = "RalvivanVoip.words"

  /** Read a word, falling back when one was never provided. */
  fun get(context: Context, key: String): String {
    val saved = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, null)
    // A blank saved word counts as absent and yields the English one.
    if (!saved.isNullOrBlank()) return saved
    // getValue throws for a key with no English entry, so callers must pass one of the constants
    // above.
    return english.getValue(key)
  }

  /** Save the words the app provided. Unknown keys, empty words and words over 120 characters are ignored. */
  fun set(context: Context, words: Map<String, Any?>) {
    val edit = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()

    for (key in english.keys) {
      // Missing or non-string values are skipped. For example, a 121-character word or one that
      // trims to empty is dropped, and any earlier saved word stays.
      val value = (words[key] as? String)?.trim() ?: continue
      if (value.isEmpty() || value.length > 120) continue
      edit.putString(key, value)
    }

    // apply writes to disk later, but get sees the new values at once.
    edit.apply()
  }
}
