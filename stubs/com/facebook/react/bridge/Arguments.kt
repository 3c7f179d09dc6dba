/*
 * Stand-in for React Native's Arguments, whose maps are native (JNI) code that does not load on the
 * JVM: a bundle's entries as a plain map.
 */
package com.facebook.react.bridge

import android.os.Bundle

object Arguments {
  @Suppress("DEPRECATION")
  fun fromBundle(bundle: Bundle): Map<String, Any?> = bundle.keySet().associateWith { bundle.get(it) }
}
