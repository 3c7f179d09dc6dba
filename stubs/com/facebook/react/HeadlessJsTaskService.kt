/*
 * Stand-in for React Native's headless task service: the task needs a running JavaScript runtime,
 * which the JVM does not have, so the task handed on is logged with its key and arguments.
 */
package com.facebook.react

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import com.facebook.react.jstasks.HeadlessJsTaskConfig

abstract class HeadlessJsTaskService : Service() {

  protected abstract fun getTaskConfig(intent: Intent?): HeadlessJsTaskConfig?

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    getTaskConfig(intent)?.let { Log.i("HeadlessJsTask", "${it.taskKey}: ${it.data}") }
    return START_NOT_STICKY
  }

  override fun onBind(intent: Intent?): IBinder? = null

  companion object {
    // No JavaScript task ends here to release it, so it times out.
    fun acquireWakeLockNow(context: Context) = context.getSystemService(PowerManager::class.java)
      .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "HeadlessJsTaskService").acquire(60_000L)
  }
}
