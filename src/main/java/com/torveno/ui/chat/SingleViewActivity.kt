/*
 * Shows one downloaded image or video full screen with screenshots blocked and, for ephemeral
 * items the caller allows to be consumed, deletes the media once viewing ends. onCreate reads the
 * intent extras and downloads the URL into the cache dir on a worker thread. It then hands the
 * file to Glide or ExoPlayer, and both call onMediaReady once content is visible. Back press,
 * timer end, video end and leaving the screen all lead to expireAndClose, which runs once, cleans
 * the cache, requests server deletion and finishes with the message id as result.
 */
package com.torveno.ui.chat

import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.WindowManager
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.torveno.data.RondoniaRepository
import com.torveno.databinding.ActivitySingleViewBinding
import com.torveno.util.ImageOrientation
import com.torveno.util.MediaKind
import com.torveno.util.SingleViewConsumedStore
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean

class SingleViewActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "SingleViewActivity"

        const val EXTRA_MEDIA_URL = "media_url"
        const val EXTRA_FILENAME = "filename"
        const val EXTRA_MESSAGE_ID = "message_id"
        const val EXTRA_DURATION_MS = "duration_ms"
        const val EXTRA_EPHEMERAL = "ephemeral"
        const val EXTRA_CAN_CONSUME = "can_consume"
        const val EXTRA_IS_VIDEO = "is_video"
    }

    private lateinit var binding: ActivitySingleViewBinding
    /**
     * Used only by consumeOnServerBlocking to delete the media on the server.
     */
    private val repo = RondoniaRepository()
    private var timer: CountDownTimer? = null
    private var ephemeral = true
    private var mediaFilename = ""
    private var messageId = 0L
    private var canConsume = false
    /**
     * Written on the background thread inside expireAndClose, so a second consume request is
     * skipped even if that method's body were reached twice.
     */
    private var consumeRequested = false
    /**
     * Set once the image is drawn or the video first reaches STATE_READY; onPause and onStop
     * expire only when this is true, so leaving before the media loads consumes nothing.
     */
    private var contentShown = false
    /**
     * The downloaded copy, deleted by expireAndClose.
     */
    private var localCacheFile: File? = null
    private var isVideo = false
    private var player: ExoPlayer? = null

    /**
     * Evita consumo duplicado (onBackPressed + finish + onStop podem disparar juntos).
     */
    private val hasExpired = AtomicBoolean(false)

    /**
     * Countdown length for ephemeral images, replaced in onCreate by the clamped intent extra.
     */
    private var viewDurationMs = 10_000L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Apenas vista única: impede captura de tela / gravador
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        binding = ActivitySingleViewBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val url = intent.getStringExtra(EXTRA_MEDIA_URL).orEmpty()
        mediaFilename = intent.getStringExtra(EXTRA_FILENAME).orEmpty()
        messageId = intent.getLongExtra(EXTRA_MESSAGE_ID, 0L)
        // Clamped to 1–60 s: 500 becomes 1,000 and 120,000 becomes 60,000.
        viewDurationMs = intent.getLongExtra(EXTRA_DURATION_MS, 10_000L).coerceIn(1_000L, 60_000L)
        ephemeral = intent.getBooleanExtra(EXTRA_EPHEMERAL, true)
        canConsume = intent.getBooleanExtra(EXTRA_CAN_CONSUME, false)
        // When the extra is missing, the kind is inferred from the filename.
        isVideo = intent.getBooleanExtra(EXTRA_IS_VIDEO, MediaKind.isVideoFilename(mediaFilename))

        // An ephemeral item that may not be consumed closes without being shown; non-ephemeral
        // items are always shown.
        if (ephemeral && !canConsume) {
            finish()
            return
        }

        // For a consumable ephemeral item, back expires the media instead of just closing;
        // otherwise the callback disables itself and re-dispatches so the default back handling
        // runs.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (ephemeral && canConsume) {
                    expireAndClose()
                } else {
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                }
            }
        })

        binding.progressLoading.visibility = View.VISIBLE
        binding.textTimer.visibility = View.GONE

        // Network I/O runs off the main thread, and the UI work is posted back; a null file or an
        // activity already finishing just closes the screen.
        Thread {
            val file = downloadToCache(url, mediaFilename)
            runOnUiThread {
                if (file == null || isFinishing) {
                    finish()
                    return@runOnUiThread
                }
                localCacheFile = file
                if (isVideo) showVideo(file) else showImage(file)
            }
        }.start()
    }

    private fun showImage(file: File) {
        binding.playerView.visibility = View.GONE
        // INVISIBLE keeps the view's layout while loading; it becomes visible in onResourceReady.
        binding.imageFull.visibility = View.INVISIBLE
        val orientedFile = ImageOrientation.normalizeFile(file)
        Glide.with(this)
            .load(orientedFile)
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>,
                    isFirstResource: Boolean,
                ): Boolean {
                    // A failed load closes without consuming: onPause then sees contentShown false
                    // and skips expiry.
                    finish()
                    // Returning false lets Glide continue its own handling of the target.
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable,
                    model: Any,
                    target: Target<Drawable>?,
                    dataSource: DataSource,
                    isFirstResource: Boolean,
                ): Boolean {
                    binding.progressLoading.visibility = View.GONE
                    binding.imageFull.visibility = View.VISIBLE
                    contentShown = true
                    onMediaReady()
                    return false
                }
            })
            .into(binding.imageFull)
    }

    private fun showVideo(file: File) {
        binding.imageFull.visibility = View.GONE
        binding.playerView.visibility = View.VISIBLE
        val exoPlayer = ExoPlayer.Builder(this).build()
        binding.playerView.player = exoPlayer
        exoPlayer.setMediaItem(MediaItem.fromUri(Uri.fromFile(file)))
        exoPlayer.prepare()
        exoPlayer.playWhenReady = true
        exoPlayer.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                when (playbackState) {
                    Player.STATE_READY -> {
                        // STATE_READY can recur after buffering; checking the spinner makes
                        // onMediaReady run only the first time.
                        if (binding.progressLoading.visibility == View.VISIBLE) {
                            binding.progressLoading.visibility = View.GONE
                            contentShown = true
                            onMediaReady()
                        }
                    }
                    Player.STATE_ENDED -> {
                        // Videos have no countdown, so reaching the end is what expires a
                        // consumable ephemeral video.
                        if (ephemeral && canConsume) expireAndClose()
                    }
                    else -> Unit
                }
            }
        })
        player = exoPlayer
    }

    private fun onMediaReady() {
        // Only ephemeral, consumable images get a countdown; everything else hides the timer text.
        if (!ephemeral || !canConsume || isVideo) {
            binding.textTimer.visibility = View.GONE
            return
        }
        binding.textTimer.visibility = View.VISIBLE
        startTimer()
    }

    private fun startTimer() {
        timer?.cancel()
        timer = object : CountDownTimer(viewDurationMs, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Integer division truncates, so 9,400 ms remaining shows "9s".
                binding.textTimer.text = "${millisUntilFinished / 1000}s"
            }

            override fun onFinish() {
                expireAndClose()
            }
        }.start()
    }

    /** Marca expirado, consome servidor/cache em background e depois fecha. */
    private fun expireAndClose() {
        // Only the first caller gets past compareAndSet; later triggers from back press, timer,
        // onPause or onStop return here.
        if (!hasExpired.compareAndSet(false, true)) return
        timer?.cancel()
        // The player is released on the main thread before the background work starts.
        releasePlayerOnMainThread()

        // Copied into locals for use on the worker thread.
        val msgId = messageId
        val filename = mediaFilename
        val shouldConsume = canConsume

        Thread {
            try {
                localCacheFile?.delete()
                // Removes every cached file with these prefixes, not only this item's download.
                cacheDir.listFiles()
                    ?.filter { f ->
                        f.name.startsWith("sv_") ||
                            f.name.startsWith("orient_sv_") ||
                            f.name.startsWith("upload_video_")
                    }
                    ?.forEach { it.delete() }

                if (shouldConsume && !consumeRequested) {
                    consumeRequested = true
                    // The local mark is written before the server call, so it stays even if all
                    // deletion attempts fail.
                    if (msgId > 0) SingleViewConsumedStore.mark(msgId)
                    consumeOnServerBlocking(filename, msgId)
                }
            } finally {
                // Runs in finally so the screen closes with RESULT_OK and the id even if cleanup
                // or deletion throws.
                runOnUiThread {
                    setResult(
                        RESULT_OK,
                        Intent().putExtra(EXTRA_MESSAGE_ID, msgId),
                    )
                    finish()
                }
            }
        }.start()
    }

    private fun releasePlayerOnMainThread() {
        // Touches the player only on the main thread, where showVideo created it.
        fun release() {
            player?.pause()
            player?.release()
            player = null
            if (::binding.isInitialized) {
                binding.playerView.player = null
            }
        }
        // Runs at once on the main thread, otherwise posts to it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            release()
        } else {
            runOnUiThread { release() }
        }
    }

    private fun consumeOnServerBlocking(filename: String, msgId: Long) {
        // Up to three attempts with a 500 ms pause between them and none after the last; it
        // sleeps, so it must stay off the main thread.
        repeat(3) { attempt ->
            val result = when {
                // The id form is preferred; with no id the filename alone is sent, and with
                // neither no request is made.
                msgId > 0L -> repo.deleteMedia(filename, msgId)
                filename.isNotEmpty() -> repo.deleteMedia(filename)
                else -> return
            }
            if (result.isSuccess) {
                Log.d(TAG, "single_view consumed on server id=$msgId file=$filename")
                return
            }
            Log.w(TAG, "delete_media attempt ${attempt + 1} failed id=$msgId: ${result.exceptionOrNull()?.message}")
            if (attempt < 2) Thread.sleep(500)
        }
    }

    override fun onPause() {
        super.onPause()
        // Expires only when the activity is really finishing and content was shown.
        if (ephemeral && canConsume && isFinishing && contentShown) {
            expireAndClose()
        }
    }

    private fun downloadToCache(url: String, filename: String): File? = try {
        val base = cacheDir.canonicalFile
        // Canonical paths resolve ".." and separators, so a name like "../x" lands outside the
        // cache dir and fails the require.
        val out = File(base, "sv_$filename").canonicalFile
        require(out.parentFile == base) { "invalid media filename" }
        URL(url).openStream().use { input ->
            FileOutputStream(out).use { output -> input.copyTo(output) }
        }
        out
    } catch (e: Exception) {
        null
    }

    override fun onStop() {
        super.onStop()
        // Covers leaving the app while viewing; rotation is excluded so a configuration change
        // does not consume.
        if (ephemeral && canConsume && !isChangingConfigurations && contentShown) {
            expireAndClose()
        }
    }

    override fun onDestroy() {
        timer?.cancel()
        // After expiry the player has already been released.
        if (!hasExpired.get()) releasePlayerOnMainThread()
        super.onDestroy()
    }
}
