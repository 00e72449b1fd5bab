/*
 * Fetches the theme catalogue as JSON on a worker thread and hands the result back on the
 * activity's UI thread. The static target fields are written before `success` is called. Two
 * `Context` helpers report whether a network is connected and whether a package is installed.
 */
package com.ixvoro.theme.network

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import com.ixvoro.theme.AppRepository
import com.ixvoro.theme.R
import com.ixvoro.theme.model.App
import org.json.JSONObject
import java.net.URL
import kotlin.concurrent.thread

/**
 * Loads the theme catalogue from the address in the string resource themes_url.
 */
object WebRepository {

    /**
     * Reads the catalogue off the main thread, then on the UI thread sets the target
     * [AppRepository.PACKAGE] and [AppRepository.CLASS] and hands the themes to [appRepository],
     * or tells it the load failed.
     */
    fun load(appRepository: AppRepository) {
        val activity = appRepository.activity
        val url = activity.getString(R.string.themes_url)
        // `thread` starts a new thread at once, so `load` returns before the request completes.
        thread {
            val result = try {
                // The body is read in a single blocking call. A network error, bad JSON, or a
                // theme without "name" or "package" is caught below and fails the whole load.
                val catalogue = JSONObject(URL(url).readText())
                val array = catalogue.getJSONArray("apps")
                val apps = List(array.length()) { i ->
                    val app = array.getJSONObject(i)
                    App(app.getString("name"), app.getString("package"))
                }
                // The work to do is built here but run on the UI thread, so the adapter and the
                // static fields are only changed there.
                Runnable {
                    // `optString` gives an empty string when the key is missing. These fields are
                    // written before `success`, so they are already set when it runs.
                    AppRepository.PACKAGE = catalogue.optString("package")
                    AppRepository.CLASS = catalogue.optString("class")
                    appRepository.success(apps)
                }
            } catch (e: Exception) {
                Runnable { appRepository.failed() }
            }
            // Exactly one of the two `Runnable`s gets posted.
            activity.runOnUiThread(result)
        }
    }
}

/** True when the active network is connected. */
@Suppress("DEPRECATION")
fun Context.isNetworkConnected(): Boolean {
    val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // A null `activeNetworkInfo` counts as not connected.
    return manager.activeNetworkInfo?.isConnected == true
}

/** True when the package manager knows [packageName]. */
fun Context.isInstalled(packageName: String): Boolean = try {
    // Flags 0 asks for no extra info; only whether the lookup throws matters.
    packageManager.getPackageInfo(packageName, 0)
    true
} catch (e: PackageManager.NameNotFoundException) {
    false
}
