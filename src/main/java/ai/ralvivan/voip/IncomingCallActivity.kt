/*
 * Shows a full-screen accept and decline screen for one ringing channel, read by take from each
 * intent's channelId extra on create and on every new intent. An ACCEPT action answers straight
 * away without building the screen. Otherwise the screen shows only while RingCenter lists the
 * channel as active, and it closes itself through the ring-stopped callback. Accepting goes
 * through RingCenter.answer, the keyguard and then the launch activity. The callback is cleared on
 * accept and in onDestroy.
 */
package ai.ralvivan.voip

import android.app.Activity
import android.app.KeyguardManager
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The full-screen incoming-call screen, shown over the lock screen.
 *
 * Accepting answers the call and opens the app. Declining never opens it.
 */
class IncomingCallActivity : Activity() {

  /**
   * Channel id from the latest intent, read at click time by the buttons and by the ring-stopped
   * callback; it is null when the extra is missing.
   */
  private var channel: String? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    showOverLockScreen()
    take(intent)
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    take(intent)
  }

  private fun take(intent: Intent) {
    // Set before any branch, so a new intent retargets the buttons and callback of a screen
    // already showing.
    channel = intent.getStringExtra("channelId")

    if (intent.action == "ai.ralvivan.voip.ACCEPT") {
      accept()
      return
    }

    // Show the screen only while its channel is still ringing.
    if (channel == null || RingCenter.channelOf(channel) !in RingCenter.activeChannels()) {
      finish()
      return
    }

    // Close when this channel stops ringing.
    RingCenter.setOnRingStopped { stopped ->
      if (stopped == RingCenter.channelOf(channel)) {
        // runOnUiThread lets the callback be invoked from any thread.
        runOnUiThread { finish() }
      }
    }

    setContentView(screen())
  }

  private fun accept() {
    // Cleared before answering, so the ring-stopped callback can no longer finish this screen
    // while the answer and keyguard steps run.
    RingCenter.setOnRingStopped(null)

    // A refused answer only closes the screen, and the app is not opened.
    if (!RingCenter.answer(this, channel)) {
      finish()
      return
    }

    // Open the app once the keyguard is dealt with, whatever the outcome.
    val keyguard = getSystemService(KeyguardManager::class.java)
    if (keyguard.isKeyguardLocked) {
      // All three outcomes open the app, so it is started even when unlocking is cancelled or
      // fails.
      keyguard.requestDismissKeyguard(this, object : KeyguardManager.KeyguardDismissCallback() {
        override fun onDismissSucceeded() = openApp()
        override fun onDismissCancelled() = openApp()
        override fun onDismissError() = openApp()
      })
    } else {
      openApp()
    }
  }

  private fun openApp() {
    // With no launch intent nothing is started, but the screen still finishes; REORDER_TO_FRONT
    // brings an existing launch activity forward instead of stacking another.
    packageManager.getLaunchIntentForPackage(packageName)?.apply {
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
      startActivity(this)
    }
    finish()
  }

  override fun onDestroy() {
    RingCenter.setOnRingStopped(null)
    super.onDestroy()
  }

  // --- showing over the lock screen -------------------------------------------------

  private fun showOverLockScreen() {
    // From Android 8.1 the activity methods are used; older versions fall back to the window
    // flags.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(true)
      setTurnScreenOn(true)
    } else {
      @Suppress("DEPRECATION")
      window.addFlags(
        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
          WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
      )
    }
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
  }

  // --- the screen -------------------------------------------------------------------

  // Built in code, without layout files.
  private fun screen(): LinearLayout {
    val call = RingCenter.callFor(channel)
    val density = resources.displayMetrics.density
    fun dp(n: Int) = (n * density).toInt()

    val root = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER_HORIZONTAL
      setBackgroundColor(Color.parseColor("#0C1526"))
      setPadding(dp(24), dp(96), dp(24), dp(72))
    }

    // A null or empty caller name falls back to the title word.
    val who = call?.caller?.ifEmpty { null } ?: Words.get(this, Words.TITLE)
    root.addView(
      TextView(this).apply {
        text = who
        setTextColor(Color.WHITE)
        textSize = 30f
        typeface = Typeface.DEFAULT_BOLD
        gravity = Gravity.CENTER
        // A long name is cut rather than pushing the buttons off the screen.
        maxLines = 2
      },
    )

    root.addView(
      TextView(this).apply {
        // The qualified this is needed because inside apply, this is the TextView.
        text = Words.get(this@IncomingCallActivity, if (call?.video == true) Words.TITLE_VIDEO else Words.TITLE)
        setTextColor(Color.parseColor("#B8C2D6"))
        textSize = 17f
        gravity = Gravity.CENTER
        setPadding(0, dp(12), 0, 0)
      },
    )

    // A zero-height view with weight 1 takes all leftover height, pinning the row to the bottom
    // padding.
    root.addView(View(this), LinearLayout.LayoutParams(1, 0, 1f)) // push the buttons down

    val row = LinearLayout(this).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER
    }
    // Equal 84 dp width and height let the oval background draw circles.
    val size = dp(84)

    row.addView(
      roundButton(Words.get(this, Words.DECLINE), "#E5484D") {
        RingCenter.decline(this, channel)
        finish()
      },
      LinearLayout.LayoutParams(size, size).apply { marginEnd = dp(72) },
    )

    row.addView(
      roundButton(Words.get(this, Words.ACCEPT), "#30A46C") { accept() },
      LinearLayout.LayoutParams(size, size),
    )

    root.addView(
      row,
      ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT,
      ),
    )
    return root
  }

  // A round button with its word in it.
  private fun roundButton(text: String, colorHex: String, action: () -> Unit) = Button(this).apply {
    this.text = text
    setTextColor(Color.WHITE)
    textSize = 16f
    // Keep the word's own casing.
    isAllCaps = false
    contentDescription = text
    background = GradientDrawable().apply {
      shape = GradientDrawable.OVAL
      setColor(Color.parseColor(colorHex))
    }
    setOnClickListener { action() }
  }
}
