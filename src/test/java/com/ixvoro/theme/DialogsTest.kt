/*
 * Checks, under Robolectric, the dialogs and launched intents behind the header buttons and the
 * rate prompt. Each test launches `Main` against `ScreenTest`'s local server, waits for the
 * catalogue, then taps views and reads the latest alert dialog and the next started activity from
 * shadows. Preference values written before launch decide whether the rate prompt appears.
 */
package com.ixvoro.theme

import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.RatingBar
import com.ixvoro.dragon.theme.Main
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration
import java.util.concurrent.CountDownLatch

class DialogsTest : ScreenTest() {
    private val ownStore = "market://details?id=com.ixvoro.dragon.theme"

    private fun tap(main: Main, button: Int) = row(main, 0).findViewById<View>(button).performClick()

    /**
     * Returns null when no alert dialog has been shown.
     */
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()

    private fun answer(which: Int) {
        dialog().getButton(which).performClick()
        // Idling the main looper runs the work the click posted before the test checks the result.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Each call takes the next started intent off the shadow's queue, so consecutive calls see
     * successive launches.
     */
    private fun launched(main: Main) = shadowOf(main).nextStartedActivity

    @Test
    fun applyWithoutTargetExplainsOrRetries() {
        // A catalogue with no "package" key leaves the target empty, so apply has no target.
        catalogue = "{\"apps\": []}"
        val main = launch().get()
        awaitLoad()
        tap(main, R.id.btn_apply)
        assertEquals(main.getString(R.string.error_alert_msg2), shadowOf(dialog()).message)
        // With no active network, apply shows the other message, whose positive button reloads the
        // catalogue.
        shadowOf(main.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        tap(main, R.id.btn_apply)
        assertEquals(main.getString(R.string.error_alert_msg), shadowOf(dialog()).message)
        // The full catalogue is restored before the retry, so the reload sets the target.
        catalogue = stub
        answer(DialogInterface.BUTTON_POSITIVE)
        awaitLoad()
        assertEquals("com.ixvoro.launcher", AppRepository.PACKAGE)
    }

    @Test
    fun applyStartsTheTargetOrOffersItsStorePage() {
        val main = launch().get()
        awaitLoad()
        tap(main, R.id.btn_apply)
        val intent = launched(main)
        assertEquals(ComponentName("com.ixvoro.launcher", "com.ixvoro.launcher.ApplyThemeActivity"), intent.component)
        // The flags must be exactly NEW_TASK, not merely include it.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.flags)
        assertEquals("com.ixvoro.dragon.theme", intent.getStringExtra("package"))
        assertTrue(prefs().getLong(AppRepository.KEY_APPLY_TIME, 0) > 0)
        // Robolectric now checks that the target activity can be resolved, and here it cannot, so
        // the next apply takes the no-app path.
        shadowOf(main.application).checkActivities(true)
        tap(main, R.id.btn_apply)
        assertEquals(main.getString(R.string.error_noapp_msg), shadowOf(dialog()).message)
        // Turned off again so the store intent can start without being resolved.
        shadowOf(main.application).checkActivities(false)
        answer(DialogInterface.BUTTON_POSITIVE)
        assertEquals("market://details?id=com.ixvoro.launcher", launched(main).dataString)
    }

    @Test
    fun ratePromptAfterApplyRatesOrSendsFeedback() {
        // A nonzero apply time with no rating recorded makes the prompt due at launch.
        prefs().edit().putLong(AppRepository.KEY_APPLY_TIME, 1).commit()
        // Frames, and so the star sweep, then advance one each time the test moves the clock.
        ShadowChoreographer.setPaused(true)
        val main = launch().get()
        awaitLoad()
        val dialog = dialog()
        assertTrue(dialog.isShowing)
        val later = dialog.findViewById<Button>(R.id.tv_later)
        val now = dialog.findViewById<Button>(R.id.tv_now)
        assertFalse(later.isEnabled)
        // 50 steps of 20 ms move the clock one second.
        repeat(50) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }
        // Mid-sweep the stars are the animation's, not the user's, so Rate stays disabled.
        assertFalse(now.isEnabled)
        // After two seconds the sweep has ended and Later is enabled.
        repeat(50) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }
        assertTrue(later.isEnabled)
        val rating = dialog.findViewById<RatingBar>(R.id.rating)
        rating.rating = 5f
        now.performClick()
        assertEquals(ownStore, launched(main).dataString)
        assertEquals(1, prefs().getInt(AppRepository.KEY_RATE_COUNT, 0))
        // Low ratings send a chooser that wraps an email intent instead of opening the store.
        rating.rating = 2f
        now.performClick()
        val mail = launched(main).getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
    }

    @Test
    fun noRatePromptUnlessDue() {
        val cases = listOf(
            { prefs().edit().putLong(AppRepository.KEY_APPLY_TIME, 0) },
            { prefs().edit().putLong(AppRepository.KEY_APPLY_TIME, 2).putLong(AppRepository.KEY_RATE_TIME, 3) },
            { prefs().edit().putLong(AppRepository.KEY_RATE_TIME, 1).putInt(AppRepository.KEY_RATE_COUNT, 4) },
            { prefs().edit().putInt(AppRepository.KEY_RATE_COUNT, 0).putLong(AppRepository.KEY_RATE_SHOW_TIME, System.currentTimeMillis()) }
        )
        // Preferences persist across launches within one test, so each case adds to the keys set
        // by the cases before it.
        for (case in cases) {
            case().commit()
            launch()
            awaitLoad()
            assertNull(dialog())
        }
    }

    @Test
    fun headerButtonsRateShareAndAbout() {
        val main = launch().get()
        awaitLoad()
        tap(main, R.id.btn_rate)
        assertEquals(ownStore, launched(main).dataString)
        assertEquals(1, prefs().getInt(AppRepository.KEY_RATE_COUNT, 0))
        tap(main, R.id.btn_share)
        val share = launched(main).getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("Try this theme: https://play.google.com/store/apps/details?id=com.ixvoro.dragon.theme",
            share.getStringExtra(Intent.EXTRA_TEXT))
        tap(main, R.id.btn_about)
        val about = dialog()
        about.findViewById<View>(R.id.tv_privacy_policy).performClick()
        assertEquals(Intent.ACTION_VIEW, launched(main).action)
        tap(main, R.id.btn_about)
        dialog().findViewById<View>(R.id.tv_delete).performClick()
        assertEquals("package:com.ixvoro.dragon.theme", launched(main).dataString)
    }

    @Test
    fun lateSuccessAfterDestroyShowsNoDialog() {
        prefs().edit().putLong(AppRepository.KEY_APPLY_TIME, 1).commit()
        // With the gate closed, the server holds its reply, so the load is still pending when the
        // activity is destroyed.
        gate = CountDownLatch(1)
        launch().pause().stop().destroy()
        // Opening the gate lets the load finish after destruction; its success must not show the
        // rate prompt.
        gate.countDown()
        awaitLoad()
        assertNull(dialog())
    }
}
