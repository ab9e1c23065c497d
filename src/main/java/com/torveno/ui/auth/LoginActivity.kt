/*
 * Login screen that skips straight ahead when a session already exists, or otherwise collects a
 * nickname and password to log in or register. Both actions check the input locally, run the
 * repository call on the IO dispatcher inside lifecycleScope, and on success save the session,
 * start message sync, navigate onward and finish. Failures show their message in the error view.
 */
package com.torveno.ui.auth

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.torveno.data.PrefsManager
import com.torveno.data.RondoniaRepository
import com.torveno.databinding.ActivityLoginBinding
import com.torveno.sync.MessageSyncService
import com.torveno.ui.NavigationHelper
import com.torveno.util.AppUpdateChecker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoginActivity : AppCompatActivity() {

    val repo = RondoniaRepository()
    private lateinit var binding: ActivityLoginBinding
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This returns before the layout is inflated, so binding stays uninitialized on this path
        // and the click listeners that use it are never attached.
        if (PrefsManager.isLoggedIn()) {
            NavigationHelper.openWhenResuming(this)
            finish()
            return
        }
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.btnLogin.setOnClickListener { doLogin() }
        binding.btnRegister.setOnClickListener { doRegister() }
        AppUpdateChecker.check(this, this)
    }


    private fun doLogin() {
        val nickname = binding.editNickname.text?.toString()?.trim() ?: ""
        val password = binding.editPassword.text?.toString() ?: ""
        // The nickname is trimmed but the password is not, so a password made only of spaces
        // passes this check.
        if (nickname.isEmpty() || password.isEmpty()) {
            showError("Preencha apelido e senha")
            return
        }
        lifecycleScope.launch {
            // Only the repository call runs on IO; the onSuccess and onFailure blocks run back on
            // the main thread, where the UI and navigation calls are made.
            withContext(Dispatchers.IO) { repo.login(nickname, password) }.onSuccess { auth ->
                PrefsManager.saveSession(auth.id, auth.nickname, auth.token ?: "", auth.profile_pic)
                MessageSyncService.start(this@LoginActivity)
                NavigationHelper.openAfterAuth(this@LoginActivity)
                finish()
            }.onFailure { showError(it.message ?: "Erro") }
        }
    }

    private fun doRegister() {
        val nickname = binding.editNickname.text?.toString()?.trim() ?: ""
        val password = binding.editPassword.text?.toString() ?: ""
        // This is stricter than login: a nickname of "ab" or a password of "123" is rejected
        // before any network call.
        if (nickname.length < 3 || password.length < 4) {
            showError("Apelido min 3, senha min 4")
            return
        }
        lifecycleScope.launch {
            withContext(Dispatchers.IO) { repo.register(nickname, password) }.onSuccess { auth ->
                PrefsManager.saveSession(auth.id, auth.nickname, auth.token ?: "", auth.profile_pic)
                MessageSyncService.start(this@LoginActivity)
                NavigationHelper.openAfterAuth(this@LoginActivity)
                finish()
            }.onFailure { showError(it.message ?: "Erro") }
        }
    }

    /**
     * The error view is never hidden again, so a later message replaces the earlier one but the
     * view stays visible.
     */
    private fun showError(msg: String) {
        binding.textError.text = msg
        binding.textError.visibility = View.VISIBLE
    }
}
