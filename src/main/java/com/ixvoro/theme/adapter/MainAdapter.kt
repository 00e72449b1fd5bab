/*
 * Shows one list in three kinds of row: a header with the preview thumbnails and action buttons,
 * then either a single loading or error row or one text row per theme. `themes` chooses the row
 * count and each row's type; `failed` only chooses the state row's text. `AppRepository` calls
 * `success` or `error` when a load ends, and both redraw every row. Taps on thumbnails, buttons
 * and theme rows are passed back to `AppRepository`.
 */
package com.ixvoro.theme.adapter

import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixvoro.theme.AppRepository
import com.ixvoro.theme.R
import com.ixvoro.theme.model.App

/**
 * The main list: view type 0 is the header with the small previews and the buttons, type 1 the
 * loading or error state until the themes come, and type 2 one theme a row, which
 * [AppRepository.create] lays out two to a row.
 */
class MainAdapter(private val appRepository: AppRepository) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /** Null until a load succeeds, while the state row shows. */
    private var themes: List<App>? = null
    /**
     * Stays false until `error` runs, and `success` never sets it back.
     */
    private var failed = false

    /**
     * One header row plus either one row per theme or a single state row; for example, 3 themes
     * give 4 rows, and an empty list gives only the header.
     */
    override fun getItemCount() = 1 + (themes?.size ?: 1)

    /**
     * Only position 0 is the header; while `themes` is null, position 1 is the only other row.
     */
    override fun getItemViewType(position: Int) = when {
        position == 0 -> 0
        themes == null -> 1
        else -> 2
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Types 1 and 2 both get a padded `TextView`, so a recycled holder can serve either; the
        // bind step decides what it shows.
        val view = if (viewType == 0) header(parent) else TextView(parent.context).apply { setPadding(32, 32, 32, 32) }
        // No holder subclass is kept: binding reads `itemView` directly.
        return object : RecyclerView.ViewHolder(view) {}
    }

    private fun header(parent: ViewGroup): View {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.header, parent, false)
        val small: LinearLayout = view.findViewById(R.id.previews)
        // Used to turn the 90 by 160 dp thumbnail size into pixels; at density 2 that is 180 by
        // 320 px.
        val density = parent.resources.displayMetrics.density
        AppRepository.previews.forEachIndexed { i, name ->
            val image = ImageView(parent.context)
            // Each thumbnail is decoded from assets on the UI thread when the header is built, and
            // `use` closes the stream.
            image.setImageBitmap(appRepository.activity.assets.open(name).use(BitmapFactory::decodeStream))
            // The click passes the thumbnail's index `i`, not its asset name.
            image.setOnClickListener { appRepository.fromSmall(i) }
            small.addView(image, (90 * density).toInt(), (160 * density).toInt())
        }
        view.findViewById<View>(R.id.btn_apply).setOnClickListener { appRepository.applyTheme() }
        view.findViewById<View>(R.id.btn_rate).setOnClickListener { appRepository.rate() }
        view.findViewById<View>(R.id.btn_share).setOnClickListener { appRepository.share() }
        view.findViewById<View>(R.id.btn_about).setOnClickListener { appRepository.info() }
        return view
    }

    /**
     * Binds only text rows; the header holder is not a `TextView`, so it returns here.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val text = holder.itemView as? TextView ?: return
        // The local copy lets the null check smart-cast, because the field is a `var`.
        val themes = themes
        if (themes == null) {
            text.setText(if (failed) R.string.load_failed else R.string.loading)
        } else {
            // Minus one skips the header, so row 1 shows the first theme.
            val app = themes[position - 1]
            text.text = app.name
            text.setOnClickListener { appRepository.open(app) }
        }
    }

    /** Shows [themes] in place of the state row. */
    fun success(themes: List<App>) {
        this.themes = themes
        // Every row's count and type may change, so all rows are redrawn.
        notifyDataSetChanged()
    }

    /** Shows the error text in the state row. */
    fun error() {
        // Clearing `themes` brings the state row back even after an earlier success.
        themes = null
        failed = true
        notifyDataSetChanged()
    }
}
