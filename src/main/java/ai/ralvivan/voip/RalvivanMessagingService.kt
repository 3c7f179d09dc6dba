/*
 * Splits incoming pushes by their data map: those RingCenter.isCallPush accepts ring natively
 * through RingCenter.handle, and all others go unchanged to the parent notifications service.
 */
package ai.ralvivan.voip

import com.google.firebase.messaging.RemoteMessage
import expo.modules.notifications.service.ExpoFirebaseMessagingService

/**
 * Rings natively for a call push; every other push goes to the notifications module's
 * own service.
 */
class RalvivanMessagingService : ExpoFirebaseMessagingService() {

  override fun onMessageReceived(remoteMessage: RemoteMessage) {
    val data = remoteMessage.data

    if (RingCenter.isCallPush(data)) {
      RingCenter.handle(applicationContext, data)
    } else {
      super.onMessageReceived(remoteMessage)
    }
  }
}
