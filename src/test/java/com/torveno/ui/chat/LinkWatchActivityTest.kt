/*
 * Checks that tapping the preview of a video link in a message row opens LinkWatchActivity, which
 * loads that link into its WebView. The adapter is driven by hand inside a plain Activity: a
 * "link" message whose content is the preview JSON is bound to a holder made for its view type.
 * The intent this starts is then built into a real LinkWatchActivity.
 */
package com.torveno.ui.chat

import android.app.Activity
import android.view.View
import android.webkit.WebView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.torveno.R
import com.torveno.data.LinkPreviewDto
import com.torveno.data.MessageDto
import com.torveno.ui.adapter.MessageAdapter
import com.torveno.util.LinkPreviewParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LinkWatchActivityTest {

    @Test
    fun tappedVideoLinkPlaysInItsWebView() {
        val url = "https://www.youtube.com/watch?v=abc123"
        val chat = Robolectric.buildActivity(Activity::class.java).setup().get()
        val list = RecyclerView(chat).apply { layoutManager = LinearLayoutManager(chat) }
        // Viewer id 1, with the message sent from 2 to 1, so the row is an incoming one.
        val adapter = MessageAdapter(1, "Ana", onSingleViewClick = {})
        val json = LinkPreviewParser.toJson(LinkPreviewDto(url, title = "Vídeo", is_video = true))
        adapter.setMessages(listOf(MessageDto(9, 2, 1, json, message_type = "link", timestamp = "")))
        val row = adapter.onCreateViewHolder(list, adapter.getItemViewType(0))
        adapter.onBindViewHolder(row, 0)
        row.itemView.findViewById<View>(R.id.layoutLinkPreview).performClick()

        val watch = Robolectric.buildActivity(LinkWatchActivity::class.java, shadowOf(chat).nextStartedActivity)
            .setup().get()
        assertEquals(url, shadowOf(watch.findViewById<WebView>(R.id.webLinkWatch)).lastLoadedUrl)
        // The host matters as well as the path: the same watch path and query on another host
        // cannot be watched inline.
        assertFalse(LinkWatchActivity.canWatchInline("https://example.com/watch?v=abc123"))
    }
}
