/*
 * Stand-in for Firebase's push message: Firebase delivers pushes through Google Play services,
 * which no machine here has.
 */
package com.google.firebase.messaging

class RemoteMessage(val data: Map<String, String>)
