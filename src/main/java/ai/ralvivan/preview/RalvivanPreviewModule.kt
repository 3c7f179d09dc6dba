/*
 * Lets JavaScript ask whether an installed app can open a content URI, then open it with read
 * access granted; both async functions build the same view intent.
 */
package ai.ralvivan.preview

import android.content.Context
import android.content.Intent
import android.net.Uri
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class RalvivanPreviewModule : Module() {
  private fun getContext(): Context = appContext.reactContext ?: throw IllegalArgumentException("no React context")

  private fun viewIntent(contentUri: String, mimeType: String?): Intent =
    Intent(Intent.ACTION_VIEW)
      .setDataAndType(Uri.parse(contentUri), mimeType?.ifBlank { null } ?: "*/*")
      .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

  override fun definition() = ModuleDefinition {
    Name("RalvivanPreview")

    AsyncFunction("canView") { contentUri: String, mimeType: String? ->
      return@AsyncFunction viewIntent(contentUri, mimeType).resolveActivity(getContext().packageManager) != null
    }

    AsyncFunction("view") { contentUri: String, mimeType: String? ->
      getContext().startActivity(viewIntent(contentUri, mimeType).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
  }
}
