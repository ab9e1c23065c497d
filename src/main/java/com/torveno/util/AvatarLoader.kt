package com.torveno.util

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.torveno.R

object AvatarLoader {

    /** A null or blank url shows the default avatar, as does a failed load. */
    fun load(imageView: ImageView, url: String?) {
        if (url.isNullOrBlank()) {
            // Clearing first cancels a pending load, so an earlier url cannot replace the default
            // avatar in a reused view.
            Glide.with(imageView).clear(imageView)
            imageView.setImageResource(R.drawable.ic_avatar_default)
            return
        }
        Glide.with(imageView)
            .load(url)
            .placeholder(R.drawable.ic_avatar_default)
            .error(R.drawable.ic_avatar_default)
            .centerCrop()
            .into(imageView)
    }
}
