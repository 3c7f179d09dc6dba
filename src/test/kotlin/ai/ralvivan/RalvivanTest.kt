/*
 * Robolectric tests that drive the voip and preview modules through the same helpers as the
 * example. A call push enters through RalvivanMessagingService, rings through RingCenter, and is
 * then stopped by the screen's buttons, by the notification's action or by a call_end push. Each
 * answer is checked through the service and activity it starts. The expected strings are the
 * default English words.
 */
package ai.ralvivan

import ai.ralvivan.voip.CallTask
import ai.ralvivan.voip.RingCenter
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

// RingCenter's calls outlive a test, so each test rings channels of its own.
@RunWith(RobolectricTestRunner::class)
class RalvivanTest {
  /**
   * The launcher is installed so that an accepted call has an app to open; assertAnswered expects
   * MainActivity.
   */
  private val app = RuntimeEnvironment.getApplication().also { installLauncher(it) }

  /**
   * callId and firmId are built from the id, so "d1" gives "kd1" and "fd1", the values
   * assertAnswered checks. Entries in more are added last, so they can also replace the defaults.
   */
  private fun call(id: String, vararg more: Pair<String, String>) =
    push(mapOf("type" to "call", "channelId" to id, "callId" to "k$id", "firmId" to "f$id") + more)

  private fun shown() = notifications(app).map(::describe)

  /**
   * Assumes the ring is the last notification posted, which holds right after call() in these
   * tests.
   */
  private fun ringScreen() = screen(shadowOf(notifications(app).last().fullScreenIntent).savedIntent)

  // Accepting opens the app; declining doesn't.
  private fun assertAnswered(action: String, id: String) {
    // nextStartedService takes the service off Robolectric's queue, so each answer is checked
    // once; the !! fails the test when no service started.
    val extras = shadowOf(app).nextStartedService.extras!!
    assertEquals(listOf(action, id, "k$id", "f$id"), listOf("action", "channelId", "callId", "firmId").map { extras.getString(it) })
    val opened = if (action == CallTask.ACK) "ai.ralvivan.MainActivity" else null
    assertEquals(opened, shadowOf(app).nextStartedActivity?.component?.className)
  }

  @Test
  fun previewOpensAFileInAnInstalledApp() {
    val preview = modules(app).getValue("RalvivanPreview")
    install(app, "viewer.app.ViewActivity", Intent.ACTION_VIEW, Intent.CATEGORY_DEFAULT, "application/pdf")
    assertEquals(true, preview.call("canView", "content://files/a.pdf", "application/pdf"))
    assertEquals(false, preview.call("canView", "content://files/a.txt", "text/plain"))

    // toUri leaves out ACTION_VIEW, the default; the flags are NEW_TASK and GRANT_READ_URI_PERMISSION.
    preview.call("view", "content://files/a", " ")
    val view = "content://files/a#Intent;type=*/*;launchFlags=0x10000001;end"
    assertEquals(view, shadowOf(app).nextStartedActivity.toUri(0))
  }

  @Test
  fun callTaskHandsItsExtrasToTheHeadlessTask() {
    assertTrue(CallTask.start(app, CallTask.ACK, "g1", "kg1", "fg1"))
    // Only this start carries extras; the bare intent below logs nothing, so exactly one task line
    // is expected.
    startCallTask(shadowOf(app).nextStartedService)
    startCallTask(Intent(app, CallTask::class.java))
    val task = "RalvivanCallTask: {action=ack, callId=kg1, firmId=fg1, channelId=g1}"
    assertEquals(listOf(task), ShadowLog.getLogsForTag("HeadlessJsTask").map { it.msg })
  }

  @Test
  fun callPushRingsAndOtherPushesGoOn() {
    call("a1", "caller" to "Ann")
    assertEquals(listOf("Ann | Incoming call | Accept"), shown())
    assertTrue("a1" in RingCenter.activeChannels())

    // A non-call push is handed on to the notifications service and logged, and a call push with
    // no channelId is dropped, so only a1's ring remains.
    push(mapOf("type" to "message", "channelId" to "a2"))
    push(mapOf("type" to "call"))
    assertEquals(1, notifications(app).size)
    assertTrue(ShadowLog.getLogsForTag("ExpoNotifications").single().msg.contains("type=message"))
  }

  @Test
  fun screenShowsTheCallWhileItRings() {
    call("b1", "caller" to "Bo", "video" to "true")
    assertEquals(listOf("Bo", "Incoming video call", "Decline", "Accept"), texts(ringScreen()))
    // The screen closes itself when its channel is not ringing or when it is given no channel at
    // all.
    assertTrue(screen(Intent().putExtra("channelId", "b2")).isFinishing)
    assertTrue(screen(Intent()).isFinishing)
  }

  @Test
  fun callEndClosesTheScreenAsMissed() {
    // The padded id is trimmed to "c1", so the call_end for "c1" finds this ring and closes its
    // screen.
    call(" c1 ", "caller" to "Cy")
    val screen = ringScreen()
    push(mapOf("type" to "call_end", "channelId" to "c1"))
    assertTrue(screen.isFinishing)

    call("c2")
    push(mapOf("type" to "call_end", "channelId" to "c2"))
    // c3 never rang, so its call_end finds no call and posts no missed-call notification.
    push(mapOf("type" to "call_end", "channelId" to "c3"))
    // The rings were cancelled, so only the missed-call notifications remain: one names the
    // caller, and c2 had none.
    assertEquals(listOf("Missed call from Cy | Tap to call back", "Missed call | Tap to call back"), shown())
  }

  @Test
  fun acceptHandsTheAnswerOnAndOpensTheApp() {
    call("d1")
    press(ringScreen(), "Accept")
    assertAnswered(CallTask.ACK, "d1")

    call("d2")
    val action = shadowOf(notifications(app).last().actions[0].actionIntent).savedIntent
    // The action intent answers d2 and the screen finishes at once, without showing the call.
    assertTrue(screen(action).isFinishing)
    assertAnswered(CallTask.ACK, "d2")

    // d2 no longer rings.
    assertTrue(screen(action).isFinishing)
    // The second open found no ring, so nothing new was started and both queues are empty.
    assertNull(shadowOf(app).nextStartedService)
    assertNull(shadowOf(app).nextStartedActivity)
  }

  @Test
  fun declineHandsTheAnswerOnAndCloses() {
    call("e1")
    val screen = ringScreen()
    press(screen, "Decline")
    assertAnswered(CallTask.DECLINE, "e1")
    assertTrue(screen.isFinishing)
  }

  @Test
  fun setWordsChangesTheScreensWords() {
    // Only "accept" changes what the screen shows; the blank decline word and the 121-character
    // title leave the defaults, as the expected texts show.
    val words = mapOf("accept" to "Take", "decline" to " ", "title" to "x".repeat(121), "other" to "y")
    modules(app).getValue("RalvivanVoip").call("setWords", words)
    call("f1")
    assertEquals(listOf("Incoming call", "Incoming call", "Decline", "Take"), texts(ringScreen()))
  }
}
