package com.torveno.ui.profile

import android.os.Bundle
import com.torveno.databinding.ActivityProfileBinding
import com.torveno.ui.base.SecureActivity

/**
 * The user's own profile (nickname and photo). For now only the layout is shown.
 */
class ProfileActivity : SecureActivity() {

    private lateinit var binding: ActivityProfileBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityProfileBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.toolbarProfile.setNavigationOnClickListener { finish() }
    }
}
