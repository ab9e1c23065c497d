/*
 * Fills a message item's link preview card from a preview object, and hide clears it again. bind
 * stores a key made of url, image url, title and video flag as a tag on the card. A recycled view
 * already showing the same key only gets its click handler and play icon refreshed. The thumbnail
 * keeps its own image-url tag, so Glide only restarts when the image changes. hide clears both
 * tags, so the next bind redraws everything.
 */
package com.torveno.util

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.torveno.R
import com.torveno.data.LinkPreviewDto

/** Mostra o cartão de prévia de link num item de mensagem. */
object LinkPreviewBinder {

    private fun previewKey(preview: LinkPreviewDto): String =
        "${preview.url}|${preview.image_url.orEmpty()}|${preview.title.orEmpty()}|${preview.is_video}"

    fun bind(root: View, preview: LinkPreviewDto, onOpen: () -> Unit) {
        // Items whose layout lacks the card are left untouched.
        val card = root.findViewById<LinearLayout>(R.id.layoutLinkPreview) ?: return

        val thumb = root.findViewById<ImageView>(R.id.imageLinkThumb)
        val iconPlay = root.findViewById<ImageView>(R.id.iconLinkPlay)
        val textDomain = root.findViewById<TextView>(R.id.textLinkDomain)
        val textTitle = root.findViewById<TextView>(R.id.textLinkTitle)
        val textDesc = root.findViewById<TextView>(R.id.textLinkDescription)

        val key = previewKey(preview)
        val sameContent = card.getTag(R.id.tag_link_preview_key) == key

        // onOpen is a new lambda on each call, so the listener is rebound even when the content
        // matches.
        if (sameContent) {
            card.setOnClickListener { onOpen() }
            updatePlayIcon(iconPlay, preview)
            return
        }

        card.setTag(R.id.tag_link_preview_key, key)
        card.visibility = View.VISIBLE
        card.setOnClickListener { onOpen() }

        textDomain.text = preview.displayDomain()
        // A blank or missing title falls back to the raw url.
        textTitle.text = preview.title?.takeIf { it.isNotBlank() } ?: preview.url

        preview.description?.takeIf { it.isNotBlank() }?.let {
            textDesc.visibility = View.VISIBLE
            textDesc.text = it
        } ?: run {
            textDesc.visibility = View.GONE
        }

        val imageUrl = preview.image_url?.takeIf { it.isNotBlank() }
        if (imageUrl != null && thumb != null) {
            thumb.visibility = View.VISIBLE
            val current = thumb.getTag(R.id.tag_link_image_url) as? String
            // Skipping an equal url avoids reloading and flicker when only the text fields
            // changed.
            if (current != imageUrl) {
                thumb.setTag(R.id.tag_link_image_url, imageUrl)
                Glide.with(thumb)
                    .load(imageUrl)
                    .centerCrop()
                    .dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.ic_avatar_default)
                    .error(R.drawable.ic_avatar_default)
                    .into(thumb)
            }
        } else {
            // Clearing the tag and the Glide request keeps an earlier image from loading into a
            // reused thumbnail.
            thumb?.setTag(R.id.tag_link_image_url, null)
            thumb?.let { Glide.with(it).clear(it) }
            thumb?.visibility = View.GONE
        }

        updatePlayIcon(iconPlay, preview)
    }

    /**
     * A missing icon view is ignored; the icon shows, tinted white, only for video previews.
     */
    private fun updatePlayIcon(iconPlay: ImageView?, preview: LinkPreviewDto) {
        if (preview.is_video && iconPlay != null) {
            iconPlay.visibility = View.VISIBLE
            iconPlay.setColorFilter(Color.WHITE)
        } else {
            iconPlay?.visibility = View.GONE
        }
    }

    fun hide(root: View) {
        root.findViewById<ImageView>(R.id.imageLinkThumb)?.let { thumb ->
            Glide.with(thumb).clear(thumb)
            thumb.setTag(R.id.tag_link_image_url, null)
        }
        root.findViewById<View>(R.id.layoutLinkPreview)?.let { card ->
            card.visibility = View.GONE
            card.setTag(R.id.tag_link_preview_key, null)
        }
    }
}
