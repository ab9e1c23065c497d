// The README's start command: stands in for the Android device that is outside this project. It
// starts the chat server stand-in (ChatServer) on loopback, opens the app's launcher screen under
// Robolectric as the system would, prints the texts it shows and saves a screenshot under target/.
// Run it with: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
package com.torveno.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.torveno.ui.auth.LoginActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {

    @Test
    fun start() {
        val server = ChatServer(uploadDir = File("target/chat-server-uploads")).start()
        System.setProperty("torveno.api.base.url", server.baseUrl)
        try {
            val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            println("Chat server stand-in at ${server.baseUrl}")
            println("${activity.javaClass.simpleName} shows:")
            val root = activity.window.decorView
            texts(root).forEach { println("  $it") }
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val png = File("target/screenshots/login.png").apply { parentFile?.mkdirs() }
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: ${png.absolutePath}")
        } finally {
            server.stop()
            System.clearProperty("torveno.api.base.url")
        }
    }

    /** Text and hint of every shown TextView (buttons and fields included), in layout order. */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView -> listOfNotNull(
            view.text?.takeIf { it.isNotBlank() }?.let { "${view.javaClass.simpleName}: $it" },
            view.hint?.takeIf { it.isNotBlank() }?.let { "${view.javaClass.simpleName} hint: $it" },
        )
        else -> emptyList()
    }
}
