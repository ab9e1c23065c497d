package com.torveno.data

import java.net.URI

data class LinkPreviewDto(
    val url: String,
    val title: String? = null,
    val description: String? = null,
    val image_url: String? = null,
    val site_name: String? = null,
    val is_video: Boolean = false,
    val caption: String? = null
) {
    /** Domínio legível: o nome do site ou, se faltar, o host da URL sem "www." */
    fun displayDomain(): String {
        if (!site_name.isNullOrBlank()) return site_name
        return runCatching {
            URI(url).host?.removePrefix("www.") ?: url
        }.getOrDefault(url)
    }
}
