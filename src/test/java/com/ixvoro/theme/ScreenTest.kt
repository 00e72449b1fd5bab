/*
 * Gives every screen test a local HTTP server that answers the catalogue request, plus helpers
 * that launch `Main`, wait for the catalogue load, and read rows and preferences. `catalogue` and
 * `gate` are read on each request, so a test can change the reply or hold it back after launch.
 */
package com.ixvoro.theme

import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.ixvoro.dragon.theme.Main
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch

/** Launches Main against the stand-in catalogue, served on the address of themes_url. */
@RunWith(RobolectricTestRunner::class)
abstract class ScreenTest {
    /**
     * The path is resolved against the test's working directory.
     */
    val stub = File("stubs/themes.json").readText()
    /** What the server answers, read at each request. */
    var catalogue = stub
    /** The server answers once this is open. */
    var gate = CountDownLatch(0)
    lateinit var server: HttpServer

    @Before
    fun serve() {
        // These are static fields, so a value set in one test would otherwise carry into the next.
        AppRepository.PACKAGE = ""
        AppRepository.CLASS = ""
        // The fixed port must match `themes_url`, or the load fails.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 8089), 0)
        server.createContext("/themes.json") { exchange ->
            gate.await()
            val body = catalogue.toByteArray()
            // The length is known up front, so the response is sent with a fixed length.
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    @After
    fun stop() = server.stop(0)

    /**
     * `setup` takes the activity through create, start, resume and visible.
     */
    fun launch() = Robolectric.buildActivity(Main::class.java).setup()

    /** Waits for the load's worker thread, which kotlin.concurrent starts, then runs what it handed on. */
    fun awaitLoad() {
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        // Each thread is joined for up to 10 s. The second idle then runs the `Runnable` that
        // `runOnUiThread` posted.
        Thread.getAllStackTraces().keys.filter { it.javaClass.name.startsWith("kotlin.concurrent.") }.forEach { it.join(10_000) }
        looper.idle()
    }

    /**
     * The `!!` throws if that position has not been laid out.
     */
    fun row(main: Main, position: Int): View =
        main.findViewById<RecyclerView>(R.id.recycler_main).findViewHolderForAdapterPosition(position)!!.itemView

    /**
     * Mode 0 is private mode.
     */
    fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("main_pref", 0)
}
