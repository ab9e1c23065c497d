package com.torveno.ui.main

import android.os.Bundle
import com.torveno.databinding.ActivityChatListBinding
import com.torveno.ui.base.SecureActivity

/**
 * Home screen with the conversations. For now only the layout is shown.
 */
class ChatListActivity : SecureActivity() {

    private lateinit var binding: ActivityChatListBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityChatListBinding.inflate(layoutInflater)
        setContentView(binding.root)
    }
}
