/*
 * Pages through the full-size preview images, one page per asset name in `previews`. Each page is
 * a bare `ImageView` that fills the list, and its bitmap is decoded again from assets every time
 * the page is bound.
 */
package com.ixvoro.theme.adapter

import android.graphics.BitmapFactory
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.ixvoro.theme.AppRepository

/**
 * The full-size preview pager: one page a preview, read from the app's assets by its name.
 */
class PreviewAdapter(
    private val appRepository: AppRepository,
    private val previews: List<String>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount() = previews.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val image = ImageView(parent.context)
        // Both sides fill the parent, so each page takes up the whole list.
        image.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return object : RecyclerView.ViewHolder(image) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // This runs on the UI thread on every bind, and nothing is cached; `use` closes the asset
        // stream after decoding.
        val bitmap = appRepository.activity.assets.open(previews[position]).use(BitmapFactory::decodeStream)
        (holder.itemView as ImageView).setImageBitmap(bitmap)
    }
}
