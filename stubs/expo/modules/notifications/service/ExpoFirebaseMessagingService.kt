/*
 * Stand-in for expo-notifications' push service, which is published only as Android source built
 * with Gradle. It logs the push's data as handed on to it.
 */
package expo.modules.notifications.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import com.google.firebase.messaging.RemoteMessage

open class ExpoFirebaseMessagingService : Service() {

  open fun onMessageReceived(remoteMessage: RemoteMessage) {
    Log.i("ExpoNotifications", "push handed on: ${remoteMessage.data}")
  }

  override fun onBind(intent: Intent?): IBinder? = null
}
