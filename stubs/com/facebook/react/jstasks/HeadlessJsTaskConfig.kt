/* Stand-in for React Native's headless task config: what the task runs with. */
package com.facebook.react.jstasks

class HeadlessJsTaskConfig(
  val taskKey: String,
  val data: Map<String, Any?>,
  val timeout: Long,
  val isAllowedInForeground: Boolean,
)
