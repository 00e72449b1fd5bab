/*
 * Drives the main screen. create inflates the layout, builds a two-column theme grid and a
 * horizontal preview pager, then asks WebRepository to load themes, while success and failed
 * update the grid. Shared preferences keep the last apply, rate and prompt times plus a rate
 * count. shouldShowRate reads them once at start to decide whether success should also show the
 * rate dialog. The companion's PACKAGE and CLASS name the app and activity that applyTheme
 * launches, and the destroyed flag keeps dialogs from appearing after destroy.
 */
package com.ixvoro.theme

import android.animation.Animator
import android.animation.ObjectAnimator
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.text.format.DateUtils
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.RatingBar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixvoro.theme.adapter.MainAdapter
import com.ixvoro.theme.adapter.PreviewAdapter
import com.ixvoro.theme.model.App
import com.ixvoro.theme.network.WebRepository
import com.ixvoro.theme.network.isInstalled
import com.ixvoro.theme.network.isNetworkConnected
import com.ixvoro.theme.snaprecycler.RVPagerSnapHelperListenable
import com.startapp.sdk.adsbase.StartAppAd
import kotlin.random.Random

/**
 * Holds the logic of the main screen shown by [Main].
 */
class AppRepository(
    val activity: Activity
) {

    companion object {
        /**
         * Preview image names handed to PreviewAdapter; their order sets the pager positions that
         * fromSmall scrolls to.
         */
        val previews = listOf(
            "scr_1.webp", "scr_2.webp", "scr_3.webp", "scr_4.webp", "scr_5.webp"
        )
        /**
         * Preference keys: the times are epoch milliseconds from System.currentTimeMillis, and the
         * count is how many times rate ran.
         */
        const val KEY_RATE_SHOW_TIME = "show_epochtime"
        const val KEY_RATE_TIME = "rate_epochtime"
        const val KEY_APPLY_TIME = "apply_epochtime"
        const val KEY_RATE_COUNT = "count"
        /**
         * Read by applyTheme as the target package and activity; a null or blank package makes
         * applyTheme show an error instead of launching.
         */
        internal var PACKAGE: String? = ""
        internal var CLASS: String? = ""
    }

    /**
     * Set by destroy; showRateAlert and info return early when it is true, so no dialog is shown
     * for a finished activity.
     */
    private var destroyed = false
    /**
     * Computed once in create and cleared when the rate dialog appears, so later success calls do
     * not show it again.
     */
    private var isRate = false
    private val pref: SharedPreferences by lazy {
        activity.getSharedPreferences("main_pref", Context.MODE_PRIVATE)
    }
    /**
     * Resolved on first use, which must come after setContentView in create, since these views
     * exist only once the layout is inflated.
     */
    private val recyclerView: RecyclerView by lazy { activity.findViewById(R.id.recycler_main) }
    private val recyclerViewScreen: RecyclerView by lazy { activity.findViewById(R.id.recycler_screen) }
    private val mainAdapter: MainAdapter by lazy { MainAdapter(this) }


    /**
     * Call Initially from [Main.onCreate].
     */
    fun create() {
        activity.setContentView(R.layout.main)
        val layoutManager = GridLayoutManager(activity, 2)
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // Items of view type 2 take one of the two spans, so two sit side by side; every
                // other type fills the whole row.
                return if (mainAdapter.getItemViewType(position) == 2) 1 else 2
            }
        }
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = mainAdapter
        screenPager()
        // Decided before loading starts, so success already knows whether to follow with the rate
        // dialog.
        isRate = shouldShowRate()
        WebRepository.load(this)
    }

    /**
     * Called Finally from [Main.onDestroy]
     */
    fun destroy() {
        destroyed = true
    }

    /**
     * Called from [Main.onBackPressed]. If returns true, the default onBackPressed of [Activity]
     * will not be called, and if false, the default behavior will occur.
     */
    internal fun backPressed(): Boolean {
        // While the full-size preview pager is open, back closes it instead of leaving.
        // Random.nextInt(3) yields 0, 1 or 2, so the ad SDK's back handler runs on about one in
        // three such presses.
        if (recyclerViewScreen.visibility == View.VISIBLE) {
            recyclerViewScreen.visibility = View.GONE
            if (Random.nextInt(3) == 1) {
                StartAppAd.onBackPressed(activity)
            }
            return true
        }
        return false
    }


    private fun screenPager() {
        recyclerViewScreen.layoutManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
        recyclerViewScreen.adapter = PreviewAdapter(this, previews)
        val snapHelper = RVPagerSnapHelperListenable()
        snapHelper.attachToRecyclerView(recyclerViewScreen)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Sets 6 dp converted to pixels by screen density, e.g. 18 px at density 3; elevation
            // exists only from API 21, hence the version check.
            recyclerViewScreen.elevation = activity.resources.displayMetrics.density * 6
        }
    }

    /**
     * Shows the error state of the theme list.
     */
    internal fun failed() {
        mainAdapter.error()
    }

    /**
     * Shows the loaded themes and, when due, the rate dialog.
     */
    internal fun success(themes: List<App>) {
        mainAdapter.success(themes)
        if (isRate) {
            showRateAlert()
        }
    }

    private fun showRateAlert() {
        // Cleared, with the show time saved, before anything else, so the hourly limit in
        // shouldShowRate counts from this display even if the user ignores the dialog.
        isRate = false
        pref.edit().putLong(KEY_RATE_SHOW_TIME, System.currentTimeMillis()).apply()
        val dialogView = activity.layoutInflater.inflate(R.layout.rate, null)
        val dialog = AlertDialog.Builder(activity).setView(dialogView).create()
        val ratingBar: RatingBar = dialogView.findViewById(R.id.rating)
        val later: Button = dialogView.findViewById(R.id.tv_later)
        val rate: Button = dialogView.findViewById(R.id.tv_now)
        // Both buttons start disabled: later unlocks when the demo animation ends, and rate only
        // when the user picks a star.
        later.isEnabled = false
        rate.isEnabled = false

        ratingBar.onRatingBarChangeListener = RatingBar.OnRatingBarChangeListener { _, rating, fromUser ->
            rate.isEnabled = fromUser && rating > 0
            rate.setText(if (rating > 3) R.string.btn_rate_now else R.string.btn_send_feedback)
        }

        later.setOnClickListener { dialog.dismiss() }
        rate.setOnClickListener {
            if (ratingBar.rating > 3f) {
                rate()
            } else {
                feedback()
            }
        }

        // Sweeps the bar from 1 to 5 stars over one second after a half-second delay.
        val objectAnimator = ObjectAnimator.ofFloat(ratingBar, "rating", 1f, 2f, 3f, 4f, 5f)
        objectAnimator.interpolator = AccelerateDecelerateInterpolator()
        objectAnimator.duration = 1000L
        objectAnimator.startDelay = 500
        // After the demo animation, clear the stars and let the user close the dialog
        objectAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                ratingBar.rating = 0f
                later.isEnabled = true
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }
        })
        if (destroyed) return
        // runOnUiThread runs the block at once if already on the UI thread, otherwise posts it
        // there.
        activity.runOnUiThread {
            dialog.show()
            objectAnimator.start()
        }
    }

    /**
     * Opens the store page of [app].
     */
    internal fun open(app: App) {
        openGooglePlay(app.appPackage)
    }

    private fun openGooglePlay(appPackageName: String) {
        try {
            // The market scheme targets the store app; if nothing handles it, startActivity throws
            // and the web URL is tried instead, and that second call is not guarded.
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
        } catch (e: Exception) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
        }
    }

    /**
     * Shows the full-size preview pager at [position].
     */
    internal fun fromSmall(position: Int) {
        recyclerViewScreen.visibility = View.VISIBLE
        recyclerViewScreen.scrollToPosition(position)
    }

    /**
     * Opens the theme in the target app, or tells the user why it can't be applied.
     */
    internal fun applyTheme() {
        // No known target package: the message depends on connectivity, and only the offline case
        // offers a retry that reloads the theme list.
        if (PACKAGE.isNullOrBlank()) {
            if (activity.applicationContext.isNetworkConnected()) {
                AlertDialog.Builder(activity)
                    .setTitle(R.string.error_alert)
                    .setMessage(R.string.error_alert_msg2)
                    .setPositiveButton(android.R.string.ok, null)
                    .create()
                    .show()
            } else {
                AlertDialog.Builder(activity)
                    .setTitle(R.string.error_alert)
                    .setMessage(R.string.error_alert_msg)
                    .setPositiveButton(R.string.retry) { _, _ -> WebRepository.load(this) }
                    .setNegativeButton(R.string.cancel, null)
                    .create()
                    .show()
            }
        } else {
            val packageName = PACKAGE!!
            // Before Android 11 a missing target app is reported up front with an offer to install
            // it. From Android 11 the check is skipped, and a failed launch lands in the catch
            // below, which shows the same offer.
            if (!activity.applicationContext.isInstalled(packageName) && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                AlertDialog.Builder(activity)
                    .setTitle(R.string.error_noapp)
                    .setMessage(R.string.error_noapp_msg)
                    .setPositiveButton(R.string.yes) { _, _ -> openGooglePlay(packageName) }
                    .setNegativeButton(R.string.no, null)
                    .create()
                    .show()
            } else {
                try {
                    // Explicit intent to the target activity, carrying this app's package name
                    // under the extra "package".
                    val intent = Intent(Intent.ACTION_VIEW).apply {
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        setClassName(packageName, CLASS!!)
                        putExtra("package", activity.packageName)
                    }
                    activity.startActivity(intent)
                    // Recorded only after the launch did not throw; this time is what lets
                    // shouldShowRate return true on later starts.
                    pref.edit().putLong(KEY_APPLY_TIME, System.currentTimeMillis()).apply()
                } catch (e: Exception) {
                    AlertDialog.Builder(activity)
                        .setTitle(R.string.error_noapp)
                        .setMessage(R.string.error_noapp_msg)
                        .setPositiveButton(R.string.yes) { _, _ -> openGooglePlay(packageName) }
                        .setNegativeButton(R.string.no, null)
                        .create()
                        .show()
                }
            }
        }
    }

    private fun feedback() {
        try {
            val to = "feedback@theme.example"
            // ACTION_SENDTO with a mailto URI is answered only by mail apps; the subject names
            // this app and the body starts empty.
            val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$to")).apply {
                putExtra(Intent.EXTRA_SUBJECT, "Feedback of ${activity.getString(R.string.app_name)}")
                putExtra(Intent.EXTRA_TEXT, "")
            }
            activity.startActivity(Intent.createChooser(intent, "Send Feedback via"))
        } catch (e: Exception) {
        }
    }

    internal fun rate() {
        // Bumping the count and stamping the rate time makes the rate time at least the apply
        // time, so shouldShowRate stays false until the next apply; once the count reaches 4 it
        // exceeds 3 and prompts stop.
        pref.edit()
            .putInt(KEY_RATE_COUNT, pref.getInt(KEY_RATE_COUNT, 0) + 1)
            .putLong(KEY_RATE_TIME, System.currentTimeMillis())
            .apply()
        openGooglePlay(activity.packageName)
    }

    internal fun share() {
        // Failures such as no app able to share are swallowed silently, as in feedback and delete.
        try {
            val playStoreLink = "https://play.google.com/store/apps/details?id=${activity.packageName}"
            val txt = activity.getString(R.string.text_template, playStoreLink)
            val sendIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, txt)
            }
            activity.startActivity(Intent.createChooser(sendIntent, "Share..."))
        } catch (e: Exception) {
        }
    }

    private fun delete() {
        try {
            activity.startActivity(Intent(Intent.ACTION_DELETE, Uri.parse("package:" + activity.packageName)))
        } catch (e: Exception) {
        }
    }

    internal fun info() {
        // About dialog: the privacy entry dismisses it and opens a web page, and the delete entry
        // dismisses it and asks the system to uninstall this app.
        val dialogView: View = activity.layoutInflater.inflate(R.layout.about, null)
        val dialog = AlertDialog.Builder(activity).setView(dialogView).create()
        dialogView.findViewById<View>(R.id.tv_privacy_policy).setOnClickListener {
            try {
                dialog.dismiss()
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://203.0.113.24/")))
            } catch (e: Exception) {
            }
        }
        dialogView.findViewById<View>(R.id.tv_delete).setOnClickListener {
            dialog.dismiss()
            delete()
        }
        if (destroyed) return
        activity.runOnUiThread { dialog.show() }
    }


    private fun shouldShowRate(): Boolean {
        // Example: apply at t=1000, last rate at 500, count 2 and last prompt over an hour ago
        // gives true; a rate at 1500, a count of 4, or no recorded apply (0) gives false.
        val applyTime = pref.getLong(KEY_APPLY_TIME, 0)
        if (applyTime == 0L) {
            return false
        }
        if (applyTime > pref.getLong(KEY_RATE_TIME, 0)) {
            if (pref.getInt(KEY_RATE_COUNT, 0) > 3) {
                return false
            }
            // At most once an hour
            return System.currentTimeMillis() - pref.getLong(KEY_RATE_SHOW_TIME, 0) > DateUtils.HOUR_IN_MILLIS
        }
        return false
    }

}
