/*
 * Checks the main list against the local catalogue: a two-column grid, the header and theme rows,
 * and the error row. It also checks that tapping a theme opens its store page, and that tapping a
 * thumbnail opens the preview pager and Back closes it. It relies on `ScreenTest` for launching,
 * waiting for the load and finding rows.
 */
package com.ixvoro.theme

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MainTest : ScreenTest() {

    @Test
    fun mainScreenShowsTheCatalogue() {
        val main = launch().get()
        val list = main.findViewById<RecyclerView>(R.id.recycler_main)
        val grid = list.layoutManager as GridLayoutManager
        // The header takes both columns and each theme takes one, which the span sizes below
        // confirm.
        assertEquals(2, grid.spanCount)
        awaitLoad()
        assertEquals("com.ixvoro.launcher", AppRepository.PACKAGE)
        assertEquals("com.ixvoro.launcher.ApplyThemeActivity", AppRepository.CLASS)
        val positions = 0 until list.adapter!!.itemCount
        // Three themes give three type-2 rows after the header; no state row is left.
        assertEquals(listOf(0, 2, 2, 2), positions.map { list.adapter!!.getItemViewType(it) })
        assertEquals(listOf(2, 1, 1, 1), positions.map { grid.spanSizeLookup.getSpanSize(it) })
        assertEquals("Ice Dragon", (row(main, 2) as TextView).text)
    }

    @Test
    fun failedLoadShowsTheError() {
        // With the server stopped, the request fails, so the state row shows the error text.
        server.stop(0)
        val main = launch().get()
        awaitLoad()
        assertEquals(main.getString(R.string.load_failed), (row(main, 1) as TextView).text)
        // A fresh server on the same port; `@After` stops this one.
        serve()
        // One entry without "package" fails the whole load, not just that entry.
        catalogue = "{\"apps\": [{\"name\": \"No package\"}]}"
        val second = launch().get()
        awaitLoad()
        assertEquals(main.getString(R.string.load_failed), (row(second, 1) as TextView).text)
    }

    @Test
    fun themeTapOpensItsStorePage() {
        val main = launch().get()
        awaitLoad()
        row(main, 2).performClick()
        assertEquals("market://details?id=com.ixvoro.ice.theme", shadowOf(main).nextStartedActivity.dataString)
    }

    @Test
    fun previewTapOpensThePagerAndBackClosesIt() {
        val main = launch().get()
        // The fourth thumbnail opens the pager at page 3, before the catalogue has even loaded.
        row(main, 0).findViewById<LinearLayout>(R.id.previews).getChildAt(3).performClick()
        val pager = main.findViewById<RecyclerView>(R.id.recycler_screen)
        assertEquals(View.VISIBLE, pager.visibility)
        awaitLoad()
        assertEquals(3, (pager.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition())
        assertNotNull((pager.findViewHolderForAdapterPosition(3)!!.itemView as ImageView).drawable)
        // The first Back only hides the pager; the second finishes the activity.
        main.onBackPressed()
        assertEquals(View.GONE, pager.visibility)
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }
}
