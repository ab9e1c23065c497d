package com.torveno.ui.chat

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import com.torveno.databinding.ActivityLinkWatchBinding
import com.torveno.ui.base.SecureActivity

/**
 * Plays a video link inside the app in a WebView instead of leaving for the browser. It shows
 * chat content, so the PIN lock covers it like the chat.
 */
class LinkWatchActivity : SecureActivity() {

    private lateinit var binding: ActivityLinkWatchBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing or blank URL finishes before the binding is inflated, so every later lifecycle
        // method checks ::binding.isInitialized before touching the WebView.
        val url = intent.getStringExtra(EXTRA_URL)
        if (url.isNullOrBlank()) {
            finish()
            return
        }
        binding = ActivityLinkWatchBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.toolbarLinkWatch.setNavigationOnClickListener { finish() }

        binding.webLinkWatch.settings.javaScriptEnabled = true
        binding.webLinkWatch.settings.domStorageEnabled = true
        // Lets the page start the video without another tap inside the WebView.
        binding.webLinkWatch.settings.mediaPlaybackRequiresUserGesture = false
        binding.webLinkWatch.webChromeClient = WebChromeClient()
        binding.webLinkWatch.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                binding.progressLinkWatch.visibility = View.GONE
            }
        }
        // A state that cannot be restored loads the link afresh instead of leaving the page blank.
        if (savedInstanceState == null || binding.webLinkWatch.restoreState(savedInstanceState) == null) {
            binding.webLinkWatch.loadUrl(url)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the WebView's history so the restoreState call in onCreate can bring the page
        // back.
        if (::binding.isInitialized) binding.webLinkWatch.saveState(outState)
    }

    override fun onPause() {
        // Pausing the WebView stops the video when the screen leaves the foreground.
        if (::binding.isInitialized) binding.webLinkWatch.onPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (::binding.isInitialized) binding.webLinkWatch.onResume()
    }

    override fun onDestroy() {
        // Destroys the WebView before super, and only when it was ever created.
        if (::binding.isInitialized) binding.webLinkWatch.destroy()
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_URL = "url"
        private val INLINE_HOSTS = listOf("youtube.com", "youtu.be", "vimeo.com")

        /** True for http(s) links on hosts whose pages play in a WebView, e.g. YouTube. */
        fun canWatchInline(url: String): Boolean {
            val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return false
            val scheme = uri.scheme?.lowercase()
            if (scheme != "http" && scheme != "https") return false
            val host = uri.host?.lowercase()?.removePrefix("www.")?.removePrefix("m.") ?: return false
            return INLINE_HOSTS.any { host == it || host.endsWith(".$it") }
        }

        fun open(context: Context, url: String) {
            context.startActivity(Intent(context, LinkWatchActivity::class.java).putExtra(EXTRA_URL, url))
        }
    }
}
