package com.torveno

import androidx.core.content.FileProvider
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.torveno.data.PrefsManager
import com.torveno.data.RondoniaRepository
import com.torveno.data.UserDto
import com.torveno.stubs.ChatServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import org.junit.rules.ExternalResource

/** Runs the chat server stand-in on a free loopback port and points the app at it. */
class ChatServerRule : ExternalResource() {
    lateinit var server: ChatServer
    private lateinit var uploads: File

    override fun before() {
        // Each test gets its own upload folder, which after() deletes.
        uploads = Files.createTempDirectory("chat-uploads").toFile()
        server = ChatServer(uploadDir = uploads).start()
        // The app takes its base URL from this system property.
        System.setProperty(BASE_URL, server.baseUrl)
        // FileProvider keeps the roots of the first app that asked, and each test's app has its own data folder.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    override fun after() {
        server.stop()
        uploads.deleteRecursively()
        System.clearProperty(BASE_URL)
    }

    /** Registers [nickname] through the app and keeps its session. */
    fun signUp(nickname: String): UserDto =
        RondoniaRepository().register(nickname, "secret").getOrThrow().also(::use)

    /**
     * token!! fails the test at once if the server returned a user without a token.
     */
    fun use(user: UserDto) = PrefsManager.saveSession(user.id, user.nickname, user.token!!, user.profile_pic)

    /** Points the app, for [block], at a server that answers every request with [body]. */
    fun <T> answering(body: String, block: () -> T): T {
        val other = page(body, "application/json")
        // Port 0 at creation picks a free port, and the actual port is read back from the address.
        pointAt("http://127.0.0.1:${other.address.port}/")
        try {
            return block()
        } finally {
            other.stop(0)
            pointAt()
        }
    }

    /** Points the app at [url], by default back at the stand-in. */
    fun pointAt(url: String = server.baseUrl) {
        System.setProperty(BASE_URL, url)
    }

    /** A one-page server on a free loopback port; [before] runs before each answer. */
    fun page(body: String, type: String = "text/html", before: (HttpExchange) -> Unit = {}): HttpServer =
        HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0).apply {
            createContext("/") { ex ->
                before(ex)
                val bytes = body.toByteArray()
                ex.responseHeaders.set("Content-Type", type)
                // The length is taken from the encoded bytes, not the characters, so bodies with
                // accents are not cut short.
                ex.sendResponseHeaders(200, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            start()
        }

    private companion object {
        const val BASE_URL = "torveno.api.base.url"
    }
}
