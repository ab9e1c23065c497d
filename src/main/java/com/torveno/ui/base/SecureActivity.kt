package com.torveno.ui.base

import android.content.Intent

import androidx.appcompat.app.AppCompatActivity

import com.torveno.security.AppSecurity
import com.torveno.ui.lock.LockActivity

/**
 * Activity base que aplica a tela de bloqueio a todas as telas do app.
 */
abstract class SecureActivity : AppCompatActivity() {

    /** Set while this screen opens the app's own picker or camera, so that leaving for it does not lock the app. */
    var openingPicker = false

    override fun onResume() {
        super.onResume()
        AppSecurity.unlockIfPinDisabled(this)
        // Runs after unlockIfPinDisabled, so when that call clears the lock, shouldShowLock can
        // return false and no lock screen opens.
        if (AppSecurity.shouldShowLock()) {
            startActivity(Intent(this, LockActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            })
            // Finishes this screen, so Back from LockActivity cannot return to it while locked.
            finish()
        }
    }
}
