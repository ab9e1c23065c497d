/*
 * Checks the per-contact message store. It covers paging by id, replacement by id, which rows it
 * refuses to keep, and the one-time move of per-contact JSON cache files into it on init. Each
 * test writes under its own contact id, 101 to 104, some through MessageCache and some through
 * MessageLocalDb directly.
 */
package com.torveno.data

import com.google.gson.Gson
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MessageLocalDbTest {

    private val context = RuntimeEnvironment.getApplication()

    private fun msg(id: Long, content: String = "m$id") =
        MessageDto(id = id, sender_id = 1, receiver_id = 2, content = content, message_type = "text",
            timestamp = "2026-01-01 10:00:00")

    private fun ids(list: List<MessageDto>) = list.map { it.id }

    @Test
    fun recentPageIsTheNewestInAscendingOrder() {
        MessageLocalDb.upsertAll(101, (1L..10L).map { msg(it) })
        // Ten rows with a limit of 3 give the newest three, 8, 9 and 10, listed oldest first; a
        // contact with no rows reports a max id of 0.
        assertEquals(listOf(8L, 9L, 10L), ids(MessageLocalDb.getRecent(101, 3)))
        assertEquals(10L, MessageLocalDb.getMaxMessageId(101))
        assertEquals(0L, MessageLocalDb.getMaxMessageId(999))
    }

    @Test
    fun olderPagesStopBeforeTheGivenId() {
        MessageLocalDb.upsertAll(102, (1L..10L).map { msg(it) })
        // The given id is excluded: older than 7 with limit 3 gives 4 to 6, and older than 3
        // leaves only 1 and 2.
        assertEquals(listOf(4L, 5L, 6L), ids(MessageLocalDb.getOlderThan(102, 7, 3)))
        assertEquals(listOf(1L, 2L), ids(MessageLocalDb.getOlderThan(102, 3, 3)))
    }

    @Test
    fun upsertReplacesByIdAndSkipsLocalIds() {
        MessageCache.append(103, msg(5, "first"))
        MessageCache.append(103, msg(5, "edited"))
        MessageCache.append(103, msg(-1))
        MessageCache.put(103, listOf(msg(6).copy(upload_progress = 40), msg(7).copy(pending_send = true)))
        // Only the id-5 row survives, with its later content; the negative id, the row with upload
        // progress and the pending row are all left out.
        assertEquals(listOf("edited"), MessageLocalDb.getAll(103).map { it.content })
    }

    @Test
    fun jsonCachesMigrateOnceIntoTheDatabase() {
        val file = File(context.filesDir, "msg_cache_104.json")
        file.writeText(Gson().toJson(listOf(msg(1), msg(2), msg(0))))
        // A name with no numeric contact id is not migrated and stays on disk.
        File(context.filesDir, "msg_cache_x.json").writeText("[]")
        // The app already opened the store; a new init stands for the next process start.
        MessageLocalDb::class.java.getDeclaredField("helper").apply { isAccessible = true }.set(MessageLocalDb, null)
        // Clearing the private helper makes init run again, which is when the JSON files are moved
        // and deleted; id 0 from the file is dropped like a local id.
        MessageLocalDb.init(context)
        assertEquals(listOf(1L, 2L), ids(MessageLocalDb.getAll(104)))
        assertFalse(file.exists())
        assertEquals(true, File(context.filesDir, "msg_cache_x.json").exists())
    }
}
