/*
 * Keeps the calls that ring now, one per channel, with their notifications. Pushes come on the push
 * thread and answers on the main thread, so the calls are kept under a lock: whichever of answer,
 * decline and call_end takes a call first stops its ring, and the others find none.
 */
package ai.ralvivan.voip

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager

object RingCenter {

  /** A ringing call as its push gave it; the ids go on to CallTask. */
  class Call(val channelId: String, val callId: String, val firmId: String, val caller: String?, val video: Boolean)

  private val calls = mutableMapOf<String, Call>()

  @Volatile
  private var onRingStopped: ((String) -> Unit)? = null

  fun isCallPush(data: Map<String, String>) = data["type"] == "call" || data["type"] == "call_end"

  /** The key a ring is kept under: the id trimmed, null when it is null or blank. */
  fun channelOf(channelId: String?) = channelId?.trim()?.ifEmpty { null }

  @Synchronized
  fun activeChannels() = calls.keys.toSet()

  @Synchronized
  fun callFor(channelId: String?) = calls[channelOf(channelId)]

  fun setOnRingStopped(callback: ((String) -> Unit)?) {
    onRingStopped = callback
  }

  fun handle(context: Context, data: Map<String, String>) {
    // A call push with no channel id has nothing to ring or stop.
    val key = channelOf(data["channelId"]) ?: return
    if (data["type"] == "call_end") {
      stop(context, key, missed = true)
      return
    }
    val call = Call(data.getValue("channelId"), data["callId"].orEmpty(), data["firmId"].orEmpty(), data["caller"]?.ifBlank { null }, data["video"] == "true")
    synchronized(this) { calls[key] = call }

    val channel = NotificationChannel("calls", Words.get(context, Words.TITLE), NotificationManager.IMPORTANCE_HIGH)
    channel.setSound(
      RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
      AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build(),
    )
    val screen = Intent(context, IncomingCallActivity::class.java).putExtra("channelId", key)
    val show = pending(context, key, screen)
    val accept = pending(context, key, Intent(screen).setAction("ai.ralvivan.voip.ACCEPT"))
    val ring = Notification.Builder(context, channel.id)
      .setSmallIcon(android.R.drawable.sym_call_incoming)
      .setCategory(Notification.CATEGORY_CALL)
      .setOngoing(true)
      .setContentTitle(call.caller ?: Words.get(context, Words.TITLE))
      .setContentText(Words.get(context, if (call.video) Words.TITLE_VIDEO else Words.TITLE))
      .setFullScreenIntent(show, true)
      .setContentIntent(show)
      .addAction(Notification.Action.Builder(null, Words.get(context, Words.ACCEPT), accept).build())
      .build()
    // Insistent: the ringtone repeats until the ring is stopped.
    ring.flags = ring.flags or Notification.FLAG_INSISTENT
    post(context, channel, key, ring)
  }

  /** Answers a ringing call; false when it no longer rings or CallTask refused the answer. */
  fun answer(context: Context, channelId: String?): Boolean {
    val call = stop(context, channelId, missed = false) ?: return false
    return CallTask.start(context, CallTask.ACK, call.channelId, call.callId, call.firmId)
  }

  fun decline(context: Context, channelId: String?) {
    val call = stop(context, channelId, missed = false) ?: return
    CallTask.start(context, CallTask.DECLINE, call.channelId, call.callId, call.firmId)
  }

  private fun stop(context: Context, channelId: String?, missed: Boolean): Call? {
    val key = channelOf(channelId) ?: return null
    val call = synchronized(this) { calls.remove(key) } ?: return null
    context.getSystemService(NotificationManager::class.java).cancel(key, RING)
    onRingStopped?.invoke(key)
    if (missed) {
      val noName = Words.get(context, Words.MISSED_NO_NAME)
      val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
      val notification = Notification.Builder(context, "missed")
        .setSmallIcon(android.R.drawable.sym_call_missed)
        .setContentTitle(call.caller?.let { Words.get(context, Words.MISSED).replace("{name}", it) } ?: noName)
        .setContentText(Words.get(context, Words.CALL_BACK))
        .setContentIntent(launch?.let { pending(context, key, it) })
        .setAutoCancel(true)
        .build()
      post(context, NotificationChannel("missed", noName, NotificationManager.IMPORTANCE_DEFAULT), key, notification, MISSED)
    }
    return call
  }

  // Tagged by the channel's key, so each channel has one ring and one missed-call notification.
  private const val RING = 1
  private const val MISSED = 2

  private fun post(context: Context, channel: NotificationChannel, key: String, notification: Notification, id: Int = RING) {
    val manager = context.getSystemService(NotificationManager::class.java)
    manager.createNotificationChannel(channel)
    manager.notify(key, id, notification)
  }

  // The key's hash as request code keeps each channel's PendingIntents apart.
  private fun pending(context: Context, key: String, intent: Intent) =
    PendingIntent.getActivity(context, key.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
}
