/*
 * The start: plays the hosts of the two modules on the command line's input (see the README).
 * The tests use the same hosts.
 */
package ai.ralvivan

import ai.ralvivan.voip.CallTask
import ai.ralvivan.voip.IncomingCallActivity
import ai.ralvivan.voip.RalvivanMessagingService
import ai.ralvivan.voip.Words
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Expo: each module that expo-module.config.json lists, with context as its React context. */
fun modules(context: Context): Map<String, ModuleDefinitionData> {
  // The module class names come from the config's android.modules array, read relative to the
  // working directory; a missing file or key throws and fails the run.
  val names = JSONObject(File("expo-module.config.json").readText()).getJSONObject("android").getJSONArray("modules")
  return (0 until names.length()).map {
    val module = Class.forName(names.getString(it)).getDeclaredConstructor().newInstance() as Module
    // The React context is set before definition() runs, so the definition and its functions find
    // the app in appContext.
    module.appContext.reactContext = context
    // associateBy keeps the last module when two share a name.
    module.definition()
  }.associateBy { it.name }
}

/** The device: an installed activity, in its own package, and what it opens. */
fun install(context: Context, activity: String, action: String, category: String, type: String? = null) {
  // The package is everything before the last dot, so "viewer.app.ViewActivity" is installed in
  // package "viewer.app".
  val component = ComponentName(activity.substringBeforeLast('.'), activity)
  val filter = IntentFilter(action).apply { addCategory(category) }
  // With a type, the filter only matches intents that carry that MIME type.
  type?.let { filter.addDataType(it) }
  shadowOf(context.packageManager).addActivityIfNotPresent(component)
  shadowOf(context.packageManager).addIntentFilterForActivity(component, filter)
}

/** The host app's launch activity, as its manifest registers it. */
fun installLauncher(context: Context) = install(context, "ai.ralvivan.MainActivity", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER)

/** Firebase: a push with this data. */
fun push(data: Map<String, String>) =
  Robolectric.buildService(RalvivanMessagingService::class.java).create().get().onMessageReceived(RemoteMessage(data))

/**
 * Only notifications still posted are listed; a ring cancelled by call_end, answer or decline is
 * gone.
 */
fun notifications(context: Context) = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications

/**
 * Title, text, then each action's title, joined by " | "; a missing extra prints as "null".
 */
fun describe(n: Notification) = listOf(Notification.EXTRA_TITLE, Notification.EXTRA_TEXT).map { n.extras.getCharSequence(it) }
  .plus(n.actions.orEmpty().map { it.title }).joinToString(" | ")

/** Android: the screen that intent opens. */
fun screen(intent: Intent): Activity = Robolectric.buildActivity(IncomingCallActivity::class.java, intent).setup().get()

/** Android: the service that CallTask.start asked for. */
fun startCallTask(intent: Intent) = Robolectric.buildService(CallTask::class.java, intent).create().startCommand(0, 1)

/**
 * Depth-first, so texts come in view-tree order; buttons are TextViews and are found too.
 */
fun textViews(view: View): List<TextView> = when (view) {
  is ViewGroup -> (0 until view.childCount).flatMap { textViews(view.getChildAt(it)) }
  is TextView -> listOf(view)
  else -> listOf()
}

fun texts(screen: Activity) = textViews(screen.window.decorView).map { it.text.toString() }

/** The person: taps the button that shows word. */
fun press(screen: Activity, word: String) = textViews(screen.window.decorView).first { it.text == word }.performClick()

/**
 * "a=1&b=2" gives {a=1, b=2}; a part without '=' maps to itself, a repeated key keeps its last
 * value, and nothing is URL-decoded.
 */
fun pairs(text: String) = text.split('&').associate { it.substringBefore('=') to it.substringAfter('=') }

@RunWith(RobolectricTestRunner::class)
class RalvivanExample {
  @Test
  fun run() {
    // Sends Log output to stdout, so the stubs' logged tasks and handed-on pushes show in the run.
    ShadowLog.stream = System.out
    val app = RuntimeEnvironment.getApplication()
    System.getProperty("viewer")?.let { install(app, "viewer.app.ViewActivity", Intent.ACTION_VIEW, Intent.CATEGORY_DEFAULT, it) }
    installLauncher(app)
    val modules = modules(app)
    System.getProperty("words")?.let { modules.getValue("RalvivanVoip").call("setWords", pairs(it)) }

    System.getProperty("view")?.let {
      // Appending "" lets a value with no space destructure, with "" as its type.
      val (uri, type) = it.split(' ', limit = 2) + ""
      val preview = modules.getValue("RalvivanPreview")
      val canView = preview.call("canView", uri, type)
      println("canView: $canView")
      if (canView == true) {
        preview.call("view", uri, type)
        println("view started: ${shadowOf(app).nextStartedActivity}")
      }
    }

    // Pushes are separated by ';', so "type=call&channelId=c1;type=call_end&channelId=c1" rings,
    // then cancels the ring and posts a missed-call notification.
    System.getProperty("push")?.split(';')?.forEach { push(pairs(it)) }
    notifications(app).forEach { println("notification: ${describe(it)}") }

    // The latest ring is the last notification with a full-screen intent; it is null when none is
    // ringing, and ring!! then throws.
    val ring = notifications(app).lastOrNull { it.fullScreenIntent != null }
    when (val press = System.getProperty("press")) {
      "accept", "decline" -> screen(shadowOf(ring!!.fullScreenIntent).savedIntent).let {
        println("screen: ${texts(it)}")
        // The button is found by its shown text, the word Words.get gives for the pressed key;
        // first throws when no view shows it.
        press(it, Words.get(app, press))
      }
      "action" -> screen(shadowOf(ring!!.actions[0].actionIntent).savedIntent)
    }
    // nextStartedService takes the first queued start, so only one started service is run.
    shadowOf(app).nextStartedService?.let {
      println("CallTask started: ${it.extras}")
      startCallTask(it)
    }
    shadowOf(app).nextStartedActivity?.let { println("opened: ${it.component?.className}") }
  }
}
