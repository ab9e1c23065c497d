package com.torveno.ui.chat

import android.content.Intent
import android.view.View
import com.torveno.ChatServerRule
import com.torveno.data.MessageCache
import com.torveno.data.MessageDto
import com.torveno.data.RondoniaRepository
import com.torveno.data.UserDto
import org.junit.Before
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/** The chat screen tests: the stand-in, and ana and bia, who are contacts, before each test. */
abstract class ChatScreenTest {

    /**
     * Order 0 makes the server rule the outer one, so the server is up before the kit makes
     * contacts and still up when the kit closes its screens after the test.
     */
    @get:Rule(order = 0)
    val rule = ChatServerRule()

    @get:Rule(order = 1)
    val kit = ChatKit(rule)
    protected val ana get() = kit.ana
    protected val bia get() = kit.bia

    @Before
    fun setUp() = kit.contacts()

    /** The chat with [other] as the server gives it to [me]. */
    protected fun fetchAs(me: UserDto, other: Int): List<MessageDto> {
        rule.use(me)
        return kit.repo.fetchMessages(other).getOrThrow().messages
    }
}

/**
 * Two users of the stand-in, ana and bia, who are contacts; the chat screen opened for one of them
 * (and one put aside), closed after the test so that it polls no later test's server.
 */
class ChatKit(private val rule: ChatServerRule) : ExternalResource() {
    val repo = RondoniaRepository()
    val app = RuntimeEnvironment.getApplication()
    lateinit var ana: UserDto
    lateinit var bia: UserDto

    /**
     * Each step is taken as the user it belongs to: ana sends the request and bia accepts it, so
     * the two end as accepted contacts.
     */
    fun contacts() {
        // The message store outlives one test's app.
        MessageCache.clearAll()
        ana = rule.signUp("ana")
        bia = rule.signUp("bia")
        rule.use(ana)
        repo.addContact("bia").getOrThrow()
        rule.use(bia)
        repo.acceptContact(ana.id).getOrThrow()
    }

    /** [from] sends [text] to [to] through the repository. */
    fun say(from: UserDto, to: UserDto, text: String): MessageDto {
        rule.use(from)
        return repo.sendText(to.id, text).getOrThrow()
    }

    var screen: ActivityController<ChatActivity>? = null
        private set
    private var aside: ActivityController<ChatActivity>? = null

    /**
     * The open screen is taken through every step to destroy; the one put aside is already
     * stopped, so it is only destroyed.
     */
    override fun after() {
        screen?.pause()?.stop()?.destroy()
        aside?.destroy()
    }

    /** The open chat goes to the background, kept, while the other user takes a turn. */
    fun putAside() {
        // Paused and stopped but not destroyed, so takeBack can restart this same activity. With
        // screen null, open and after do not close it a second time.
        aside = screen?.pause()?.stop()
        screen = null
    }

    /** The chat put aside comes back to the front as [me]'s; the one open is closed. */
    fun takeBack(me: UserDto): ChatActivity {
        screen?.pause()?.stop()?.destroy()
        rule.use(me)
        // Throws unless putAside was called first.
        screen = aside!!.restart().resume()
        aside = null
        return screen!!.get()
    }

    /** Opens the chat of [me] with [other]; the screen opened before is closed, as one leaves it. */
    fun open(me: UserDto, other: UserDto, status: String = "accepted", extra: Intent.() -> Unit = {}): ChatActivity {
        screen?.pause()?.stop()?.destroy()
        rule.use(me)
        val intent = Intent(app, ChatActivity::class.java)
            .putExtra(ChatActivity.EXTRA_CONTACT_ID, other.id)
            .putExtra(ChatActivity.EXTRA_CONTACT_NAME, other.nickname)
            .putExtra(ChatActivity.EXTRA_CONTACT_STATUS, status)
            .apply(extra)
        return Robolectric.buildActivity(ChatActivity::class.java, intent).setup().also { screen = it }.get()
    }
}

/**
 * Throws if a position within itemCount has no message.
 */
val ChatActivity.rows: List<MessageDto> get() = (0 until adapter.itemCount).map { adapter.getMessage(it)!! }

fun ChatActivity.send(text: String) {
    binding.editMessage.setText(text)
    binding.btnSend.performClick()
}

/** The laid-out row at [position]. */
fun ChatActivity.rowView(position: Int): View = binding.recyclerMessages.run {
    scrollToPosition(position)
    // Exact 480 by 2000 specs let the list lay out rows with no window. A row not laid out has no
    // holder, and the !! below throws.
    measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
    layout(0, 0, 480, 2000)
    findViewHolderForAdapterPosition(position)!!.itemView
}
