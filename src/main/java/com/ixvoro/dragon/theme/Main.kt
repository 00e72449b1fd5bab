/*
 * Hosts the main screen, handing each lifecycle step to an AppRepository that builds the views,
 * loads themes and may consume back presses.
 */
package com.ixvoro.dragon.theme

import android.app.Activity
import android.os.Bundle
import com.ixvoro.theme.AppRepository

/** This [Activity] is The main activity of the application. */
class Main : Activity() {

    private val appRepository by lazy { AppRepository(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        appRepository.create()
    }

    override fun onBackPressed() {
        // True means the repository closed the preview pager, so the activity stays open.
        if (appRepository.backPressed()) {
            return
        }
        @Suppress("DEPRECATION")
        super.onBackPressed()
    }

    override fun onDestroy() {
        appRepository.destroy()
        super.onDestroy()
    }
}
