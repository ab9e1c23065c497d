/*
 * Shows chats in a RecyclerView, one row per ChatItemDto, with an avatar, nickname, last message
 * and unread marker. submitList replaces the whole list. onBindViewHolder passes each row's item
 * and both callbacks to the holder, which fills the views and wires the clicks.
 */
package com.torveno.ui.adapter

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.torveno.R
import com.torveno.data.ChatItemDto
import com.torveno.util.AvatarLoader
import com.google.android.material.imageview.ShapeableImageView

class ChatListAdapter(
    private var items: List<ChatItemDto> = emptyList(),
    private val onClick: (ChatItemDto) -> Unit,
    private val onLongClick: (ChatItemDto) -> Unit
) : RecyclerView.Adapter<ChatListAdapter.VH>() {

    val currentList: List<ChatItemDto> get() = items

    /**
     * Redraws every row because no diff is computed. The list is kept by reference, so later
     * changes to the caller's list show up only after another notify.
     */
    fun submitList(list: List<ChatItemDto>) {
        items = list
        notifyDataSetChanged()
    }

    class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val avatar = itemView.findViewById<ShapeableImageView>(R.id.imageAvatar)
        private val nickname = itemView.findViewById<TextView>(R.id.textNickname)
        private val lastMessage = itemView.findViewById<TextView>(R.id.textLastMessage)
        private val badge = itemView.findViewById<View>(R.id.badgeUnread)

        fun bind(item: ChatItemDto, onClick: (ChatItemDto) -> Unit, onLongClick: (ChatItemDto) -> Unit) {
            nickname.text = item.nickname
            // Null and blank messages both fall back to the placeholder; for example, "  " shows
            // the no-messages text.
            lastMessage.text = item.last_message?.takeIf { it.isNotBlank() }
                ?: itemView.context.getString(R.string.no_messages_yet)
            AvatarLoader.load(avatar, item.profile_pic)

            // A count of zero or less hides the badge and uses normal weight. Because views are
            // recycled, both branches must set every attribute.
            val hasUnread = item.unread_count > 0
            badge.visibility = if (hasUnread) View.VISIBLE else View.GONE
            nickname.setTypeface(null, if (hasUnread) Typeface.BOLD else Typeface.NORMAL)
            lastMessage.setTypeface(null, if (hasUnread) Typeface.BOLD else Typeface.NORMAL)
            itemView.setOnClickListener { onClick(item) }
            itemView.setOnLongClickListener {
                onLongClick(item)
                // Returning true marks the long press as consumed, so no click follows it.
                true
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_chat, parent, false)
        return VH(view)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bind(items[position], onClick, onLongClick)
    }

    override fun getItemCount(): Int = items.size
}
