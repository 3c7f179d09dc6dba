/*
 * Hands a call action such as ACK or DECLINE, with its channel, call and firm ids, to a React
 * Native headless JavaScript task. start packs them as intent extras and starts this service, and
 * getTaskConfig turns those extras back into the task's arguments.
 */
package ai.ralvivan.voip

import android.content.Context
import android.content.Intent
import android.util.Log
import com.facebook.react.HeadlessJsTaskService
import com.facebook.react.bridge.Arguments
import com.facebook.react.jstasks.HeadlessJsTaskConfig

/**
 * Runs the app's headless JavaScript task for a call action.
 *
 * The intent's extras are handed to the task as its arguments.
 */
class CallTask : HeadlessJsTaskService() {

  override fun getTaskConfig(intent: Intent?): HeadlessJsTaskConfig? {
    // An intent with no extras gives a null config, so no task runs for it.
    val extras = intent?.extras ?: return null
    return HeadlessJsTaskConfig(TASK, Arguments.fromBundle(extras), TIMEOUT_MS, true)
  }

  companion object {
    const val TASK = "RalvivanCallTask"
    const val ACK = "ack"
    const val DECLINE = "decline"

    private const val TIMEOUT_MS = 20_000L
    private const val TAG = "RalvivanVoip"

    /**
     * Send the action into the app's background task. Returns whether it was accepted.
     *
     * A refusal is logged and reported back rather than raised at the caller.
     */
    fun start(context: Context, action: String, channelId: String, callId: String, firmId: String): Boolean {
      return try {
        context.startService(
          Intent(context, CallTask::class.java)
            .putExtra("action", action)
            .putExtra("channelId", channelId)
            .putExtra("callId", callId)
            .putExtra("firmId", firmId),
        )
        // The wake lock is taken only after startService returned, so a refused start leaves none
        // held and reports false.
        HeadlessJsTaskService.acquireWakeLockNow(context)
        Log.i(TAG, "$action: sent to the app's background task")
        true
      } catch (e: Exception) {
        Log.w(TAG, "$action: background task refused (${e.javaClass.simpleName})")
        false
      }
    }
  }
}
