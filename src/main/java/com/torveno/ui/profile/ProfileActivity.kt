/*
 * Shows and edits the signed-in user's profile. On creation the profile is fetched on the IO
 * dispatcher and fills the nickname field and avatar. Saving sends the trimmed nickname. Changing
 * the photo opens the system content picker for images; the picked Uri is compressed by
 * ImageCompressor and uploaded, and the returned picture url is stored in PrefsManager and shown.
 * Every failure ends in a toast.
 */
package com.torveno.ui.profile

import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import com.torveno.data.PrefsManager
import com.torveno.data.RondoniaRepository
import com.torveno.databinding.ActivityProfileBinding
import com.torveno.ui.base.SecureActivity
import com.torveno.util.AvatarLoader
import com.torveno.util.ImageCompressor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The user's own profile: nickname and photo, loaded from the server.
 */
class ProfileActivity : SecureActivity() {

    private val repo = RondoniaRepository()
    private lateinit var binding: ActivityProfileBinding

    /**
     * Registered as a field so it exists before the activity is started, which the activity result
     * API requires. A null Uri, from leaving the picker without choosing, does nothing.
     */
    private val pickImage = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) uploadPhoto(uri)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityProfileBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.toolbarProfile.setNavigationOnClickListener { finish() }
        binding.btnSaveProfile.setOnClickListener { saveNickname() }
        binding.btnChangePhoto.setOnClickListener {
            openingPicker = true
            pickImage.launch("image/*")
        }

        // Fetched once per creation. A failure leaves the fields empty and shows a toast.
        lifecycleScope.launch {
            withContext(Dispatchers.IO) { repo.fetchMe() }.onSuccess { user ->
                binding.editNickname.setText(user.nickname)
                AvatarLoader.load(binding.imageProfileAvatar, user.profile_pic)
            }.onFailure { showError(it) }
        }
    }

    /** The repository stores the nickname locally once the server accepts it. */
    private fun saveNickname() {
        val nickname = binding.editNickname.text?.toString()?.trim().orEmpty()
        // A blank nickname is ignored without any message.
        if (nickname.isEmpty()) return
        lifecycleScope.launch {
            withContext(Dispatchers.IO) { repo.updateNickname(nickname) }
                .onSuccess { Toast.makeText(this@ProfileActivity, "Salvo", Toast.LENGTH_SHORT).show() }
                .onFailure { showError(it) }
        }
    }

    private fun uploadPhoto(uri: Uri) {
        lifecycleScope.launch {
            // Passing true asks for downscaling and JPEG re-encoding. A compression error is
            // caught by runCatching, and an upload error is rethrown by getOrThrow inside
            // mapCatching, so both end in the same onFailure.
            runCatching { ImageCompressor.prepareForUpload(this@ProfileActivity, uri, true) }
                .mapCatching { file -> withContext(Dispatchers.IO) { repo.updateProfilePhoto(file) }.getOrThrow() }
                .onSuccess { user ->
                    PrefsManager.setProfilePicUrl(user.profile_pic)
                    // The avatar is reloaded from the url the server returned, not from the local
                    // file.
                    AvatarLoader.load(binding.imageProfileAvatar, user.profile_pic)
                }.onFailure { showError(it) }
        }
    }

    private fun showError(e: Throwable) {
        // Falls back to the fixed text "Erro" when the throwable has no message.
        Toast.makeText(this, e.message ?: "Erro", Toast.LENGTH_SHORT).show()
    }
}
