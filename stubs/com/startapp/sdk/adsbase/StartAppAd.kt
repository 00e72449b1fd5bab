/*
 * Stand-in for the StartApp ad SDK, which no package registry here serves. It shows no ad:
 * it only lets AppRepository's back-press hook run.
 */
package com.startapp.sdk.adsbase

import android.app.Activity

object StartAppAd {
    @JvmStatic
    fun onBackPressed(activity: Activity) {
    }
}
