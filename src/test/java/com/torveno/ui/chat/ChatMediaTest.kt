/*
 * Drives the chat screen's media paths: gallery photos and videos, the camera permission and
 * capture flow, view-once photos, voice notes recorded by holding the mic, upload failures that
 * get queued, and audio playback. A typical test opens the screen through the kit and feeds the
 * picker result through the activity's Robolectric shadow. It then confirms the send options
 * dialog and polls with waitFor until the row carries a positive server id and a media url, then
 * reads the receiver's copy with fetchAs. Any media metadata a test needs must be registered with
 * its shadow before the screen reads it, so video() and the audio tests do that first.
 */
package com.torveno.ui.chat

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.core.view.isVisible
import com.torveno.R
import com.torveno.data.MessageCache
import com.torveno.data.MessageDto
import com.torveno.data.PendingMessageStore
import com.torveno.data.PrefsManager
import com.torveno.util.AudioDurationHelper
import com.torveno.util.ChatAudioPlayer
import com.torveno.waitFor
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class ChatMediaTest : ChatScreenTest() {

    /** A picked file as the picker hands it: a content:// uri of the app's FileProvider. */
    private fun picked(file: File): Uri = FileProvider.getUriForFile(kit.app, "com.torveno.fileprovider", file)

    /**
     * Writes a real 64x48 JPEG so the send path has actual image data to decode or compress. The
     * name is fixed, so each call overwrites the same file and gets the same uri.
     */
    private fun photo(): Uri {
        val file = File(kit.app.filesDir, "foto.jpg")
        file.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return picked(file)
    }

    /**
     * The bytes are not a playable clip. The length comes only from the metadata registered below
     * for the exact data source the app will query, so video(5) reports "5000" ms. The seconds are
     * part of the file name, so two clips in one test get separate uris and separate metadata.
     */
    private fun video(seconds: Int): Uri {
        val uri = picked(File(kit.app.filesDir, "clip$seconds.mp4").apply { writeBytes(ByteArray(4096) { it.toByte() }) })
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(kit.app, uri),
            MediaMetadataRetriever.METADATA_KEY_DURATION, "${seconds * 1000}")
        return uri
    }

    /**
     * Attach menu [item] picked from the gallery as [uri], the screen of [away] in the background
     * meanwhile; returns the send options dialog.
     */
    private fun attach(chat: ChatActivity, item: Int, uri: Uri, away: ActivityController<ChatActivity>? = null): AlertDialog {
        // In these tests, menu item 0 is a gallery photo, 1 is the camera photo (which asks for
        // permission), 2 is a gallery video and 3 is a camera video.
        chat.binding.btnAttach.performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item)
        val pick = shadowOf(chat).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        // Stopping the screen while the result is delivered and restarting it afterwards follows
        // the lifecycle of a picker covering the app.
        away?.pause()?.stop()
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, Intent().setData(uri))
        away?.restart()?.resume()
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    /** Confirms the options and runs the main looper just until the dialog has handled the click. */
    private fun AlertDialog.send() {
        // The loop stops as soon as the dismissal has run, so tasks queued later by the send stay
        // queued for the test's waitFor checks.
        getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        while (isShowing) shadowOf(Looper.getMainLooper()).runOneTask()
    }

    /**
     * A bare event at (0,0) with time 0 is enough for the mic's touch handling: DOWN starts a
     * recording, or asks for permission, and UP ends it.
     */
    private fun mic(chat: ChatActivity, action: Int) =
        chat.binding.btnMic.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0f, 0f, 0))

    @Test
    fun galleryPhotoIsUploadedAndArrivesAndOpensNotEphemeral() {
        val chat = kit.open(ana, bia)
        val options = attach(chat, 0, photo())
        val compress = options.findViewById<CompoundButton>(R.id.switchCompressPhoto)
        assertTrue(compress.isChecked)
        assertFalse(options.findViewById<View>(R.id.layoutSingleViewDuration).isVisible)
        compress.isChecked = false
        options.send()
        // A positive id shows the server's message has replaced the local uploading row, which
        // carries a negative id such as the -5 in the next test.
        waitFor("photo sent") { chat.rows.singleOrNull()?.let { it.id > 0 && it.media_url != null } == true }
        // Unchecking the switch is saved as the new default.
        assertFalse(PrefsManager.getCompressPhotosDefault())
        assertEquals("image", fetchAs(bia, ana.id).single().message_type)

        // fetchAs left bia as the active user, so the session goes back to ana before her screen
        // is used.
        rule.use(ana)
        chat.rowView(0).findViewById<View>(R.id.imageChatPhoto).performClick()
        val open = shadowOf(chat).nextStartedActivity
        assertEquals(chat.rows[0].media_url, open.getStringExtra(SingleViewActivity.EXTRA_MEDIA_URL))
        // The default of true makes the assert fail if the extra is missing.
        assertFalse(open.getBooleanExtra(SingleViewActivity.EXTRA_EPHEMERAL, true))
    }

    @Test
    fun theUploadingRowGivesWayToTheServersMessageOnceAndInOrder() {
        val chat = kit.open(ana, bia)
        fun row(id: Long, progress: Int? = null, from: Int = ana.id, pending: Boolean = false) = MessageDto(id, from, bia.id, "foto",
            rule.server.baseUrl + "foto.jpg", "image", timestamp = "", upload_progress = progress, pending_send = pending)
        // A full reload where the row is no longer pending binds it anew.
        chat.adapter.setMessages(listOf(row(9, pending = true)))
        // The pending row is laid out first, so the check below sees a holder rebound from the
        // pending state rather than a fresh one.
        chat.rowView(0)
        chat.adapter.setMessages(listOf(row(9)))
        assertTrue(chat.rowView(0).findViewById<View>(R.id.imageChatPhoto).isEnabled)
        // A poll brought the sent message, and a later one, before the upload answered.
        chat.adapter.addMessage(row(-5, progress = 0))
        chat.adapter.mergeServerMessages(listOf(row(10), row(11, from = bia.id)))
        // replacePending must drop -5 without adding a second row 10. The result is 9, 10, 11 even
        // though 10 was already merged from the poll.
        chat.adapter.replacePending(-5, row(10))
        assertEquals(listOf(9L, 10L, 11L), chat.rows.map { it.id })
    }

    @Test
    fun theCameraNeedsItsPermissionAndWritesIntoAFileProviderFile() {
        val chat = kit.open(ana, bia)
        chat.binding.btnAttach.performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        val ask = shadowOf(chat).lastRequestedPermission
        // The permission callback is called by hand with DENIED, which should show the camera
        // denied toast and start no capture.
        chat.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(chat.getString(R.string.camera_permission_denied), ShadowToast.getTextOfLatestToast())

        // Once the permission is granted, item 3 goes straight to the capture intent.
        shadowOf(kit.app).grantPermissions(Manifest.permission.CAMERA)
        chat.binding.btnAttach.performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3)
        val capture = shadowOf(chat).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.action)
        assertEquals("com.torveno.fileprovider", capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.authority)
        // The result comes back with null data, as when the capture wrote into EXTRA_OUTPUT; the
        // video options dialog still follows.
        shadowOf(chat).receiveResult(capture, Activity.RESULT_OK, null)
        assertEquals(chat.getString(R.string.send_video_options),
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString())
    }

    @Test
    fun withAPinSetAPhotoPickedFromTheGalleryIsSent() {
        // With a PIN enabled, going to the background marks the app for locking (see
        // LockActivityTest), yet the pick must still return to this screen.
        PrefsManager.savePinSettings(true, "2468")
        val chat = kit.open(ana, bia)
        // The gallery covers the app while the photo is picked.
        val options = attach(chat, 0, photo(), away = kit.screen)
        assertFalse(chat.isFinishing)
        options.send()
        waitFor("photo sent") { chat.rows.singleOrNull()?.let { it.id > 0 && it.media_url != null } == true }
    }

    @Test
    fun viewOncePhotoIsConsumedByTheReceiver() {
        val sender = kit.open(ana, bia)
        val options = attach(sender, 0, photo())
        // Choosing view-once reveals the duration choices; radioDuration5 becomes the 5000 ms
        // extra checked below.
        options.findViewById<CompoundButton>(R.id.radioPhotoSingleView).isChecked = true
        assertTrue(options.findViewById<View>(R.id.layoutSingleViewDuration).isVisible)
        options.findViewById<CompoundButton>(R.id.radioDuration5).isChecked = true
        options.send()
        waitFor("sent") { sender.rows.singleOrNull()?.id?.let { it > 0 } == true }
        // The sender's own row shows the "you sent" text instead of the image.
        assertEquals(sender.getString(R.string.single_view_you_sent),
            sender.rowView(0).findViewById<TextView>(R.id.textContent).text.toString())

        // Ana's screen is kept stopped, not destroyed, so takeBack can bring it back later.
        kit.putAside()
        val chat = kit.open(bia, ana)
        waitFor("received") { chat.rows.size == 1 }
        chat.rowView(0).findViewById<Button>(R.id.btnSingleView).performClick()
        val view = shadowOf(chat).nextStartedActivityForResult.intent
        assertEquals(5000L, view.getLongExtra(SingleViewActivity.EXTRA_DURATION_MS, 0))
        assertEquals("img_1.jpg", view.getStringExtra(SingleViewActivity.EXTRA_FILENAME))
        assertTrue(view.getBooleanExtra(SingleViewActivity.EXTRA_CAN_CONSUME, false))
        // Closing the viewer consumes the media on the server and hands the id back.
        val viewer = Robolectric.buildActivity(SingleViewActivity::class.java, view).setup().get()
        // Leaving the viewer consumes the media on the server, and the viewer finishes with
        // RESULT_OK.
        viewer.onBackPressedDispatcher.onBackPressed()
        waitFor("consumed") { shadowOf(viewer).resultCode == Activity.RESULT_OK }
        // The two separately built activities are not linked, so the viewer's result intent is
        // passed to the chat by hand.
        shadowOf(chat).receiveResult(view, Activity.RESULT_OK, shadowOf(viewer).resultIntent)
        assertEquals(chat.getString(R.string.single_view_expired),
            chat.rowView(0).findViewById<Button>(R.id.btnSingleView).text.toString())
        waitFor("cache") { MessageCache.getRecentForUi(ana.id).single().content == "[vista]" }
        // After consumption the server gives the receiver no media url.
        assertEquals(null, fetchAs(bia, ana.id).single().media_url)

        val seen = kit.takeBack(ana)
        // The restored screen shows nothing new on its own, so each waitFor round polls the chat
        // until the consumed state reaches ana's row.
        waitFor("seen") { seen.pollChat(); seen.rows.singleOrNull()?.content == "[vista]" }
        assertEquals(seen.getString(R.string.single_view_seen),
            seen.rowView(0).findViewById<TextView>(R.id.textContent).text.toString())
    }

    @Test
    fun videoWithoutCompressionIsSentAndATooLongOneRefused() {
        val chat = kit.open(ana, bia)
        // 120 s is over the limit, so the send is refused with a toast and no row is ever added.
        attach(chat, 2, video(120)).send()
        waitFor("refused") { ShadowToast.getTextOfLatestToast() == "Vídeo muito longo (máx. 90s)" }
        assertTrue(chat.rows.isEmpty())

        val options = attach(chat, 2, video(5))
        options.findViewById<CompoundButton>(R.id.switchCompressVideo).isChecked = false
        options.send()
        waitFor("video sent") { chat.rows.singleOrNull()?.let { it.id > 0 && it.message_type == "video" } == true }
        assertFalse(PrefsManager.getCompressVideosDefault())
        // The uploaded file is the 4096 bytes video() wrote, so it was sent without re-encoding.
        assertEquals(4096, java.net.URL(fetchAs(bia, ana.id).single().media_url).readBytes().size)
    }

    @Test
    fun failedPhotoUploadIsMarkedQueuedAndSentLater() {
        val chat = kit.open(ana, bia)
        // Inside this block the server answers with the failure body, so the upload fails and its
        // error text becomes the toast.
        rule.answering("""{"success":false,"error":"fora do ar"}""") {
            attach(chat, 0, photo()).send()
            waitFor("failed") { chat.rows.singleOrNull()?.pending_send == true }
        }
        assertEquals("fora do ar", ShadowToast.getTextOfLatestToast())
        val queued = PendingMessageStore.forContact(bia.id).single()
        assertEquals("image", queued.messageType)
        // While the photo is queued, the row's content holds the local image path from the queue
        // entry.
        assertEquals(queued.imagePath, chat.rows.single().content)
        // Outside the block the server answers normally again, and polling flushes the queue until
        // the row has a media url.
        waitFor("flushed") { chat.pollChat(); chat.rows.singleOrNull()?.media_url != null }
        assertTrue(PendingMessageStore.all().isEmpty())
    }

    @Test
    fun holdingTheMicRecordsAndSendsAVoiceMessage() {
        val chat = kit.open(ana, bia)
        mic(chat, MotionEvent.ACTION_DOWN)
        val ask = shadowOf(chat).lastRequestedPermission
        // Denying the first request shows the audio permission toast and starts no recording.
        chat.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(chat.getString(R.string.audio_permission_denied), ShadowToast.getTextOfLatestToast())

        shadowOf(kit.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Registers a 2000 ms length for the url the first audio upload is expected to get, which
        // the sender's row later shows as "0:02".
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("${rule.server.baseUrl}uploads/aud_1.m4a"),
            MediaMetadataRetriever.METADATA_KEY_DURATION, "2000")
        // Releasing right after pressing makes a recording below the minimum length, so nothing is
        // sent.
        mic(chat, MotionEvent.ACTION_DOWN)
        mic(chat, MotionEvent.ACTION_UP)
        assertEquals(chat.getString(R.string.audio_too_short), ShadowToast.getTextOfLatestToast())
        assertTrue(chat.rows.isEmpty())

        mic(chat, MotionEvent.ACTION_DOWN)
        assertTrue(chat.binding.layoutRecording.isVisible)
        // Advancing the main looper by 2100 ms moves the recording timer past two seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100))
        assertEquals("0:02", chat.binding.textRecordingTime.text.toString())
        // The shadow recorder writes nothing, so the test fills the file it records into.
        kit.app.cacheDir.listFiles()!!.single { it.name.startsWith("voice_") }.writeBytes(ByteArray(800))
        mic(chat, MotionEvent.ACTION_UP)
        assertFalse(chat.binding.layoutRecording.isVisible)
        // Right after release the row shows the upload at 0 percent.
        assertEquals(chat.getString(R.string.uploading_audio_percent, 0),
            chat.rowView(0).findViewById<TextView>(R.id.textUploadLabel).text.toString())
        waitFor("voice sent") { chat.rows.singleOrNull()?.let { it.id > 0 && it.message_type == "audio" } == true }
        // The sender's row shows the length of the uploaded recording.
        waitFor("length") { chat.rowView(0).findViewById<TextView>(R.id.textAudioDuration).text.toString() == "0:02" }
        assertEquals("audio", fetchAs(bia, ana.id).single().message_type)
    }

    @Test
    fun theAudioPlayButtonPlaysWithMovingProgressUntilTheChatIsLeft() {
        val file = File(kit.app.cacheDir, "voz.m4a").apply { writeBytes(ByteArray(800)) }
        rule.use(bia)
        val audio = kit.repo.sendAudioWithProgress(ana.id, file) {}.getOrThrow()
        // The player shadow reports 4000 ms for this media url, which the wait below checks
        // through ChatAudioPlayer.durationMs.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.media_url), ShadowMediaPlayer.MediaInfo(4000, 0))
        val chat = kit.open(ana, bia)
        waitFor("row") { chat.rows.size == 1 }
        chat.rowView(0).findViewById<View>(R.id.btnPlayAudio).performClick()
        waitFor("playing") { ChatAudioPlayer.durationMs == 4000 }
        assertTrue(ChatAudioPlayer.isPlaying(audio.id))
        // 1300 ms of looper time moves playback past one second, and the row's label follows the
        // position, e.g. 1300 ms gives format(1).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300))
        assertTrue(ChatAudioPlayer.currentPositionMs >= 1000)
        assertEquals(AudioDurationHelper.format(ChatAudioPlayer.currentPositionMs / 1000),
            chat.rowView(0).findViewById<TextView>(R.id.textAudioDuration).text.toString())

        // Opening another chat destroys this screen, and the player then reports no message
        // playing (-1).
        kit.open(bia, ana)
        assertEquals(-1L, ChatAudioPlayer.playingMessageId)
    }
}
