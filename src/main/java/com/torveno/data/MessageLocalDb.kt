/*
 * Stores chat messages in one SQLite table keyed by (contact_id, msg_id), each row holding the
 * whole message as Gson JSON. init must run before any other call, because every query goes
 * through the lateinit helper. The first init also imports per-contact JSON cache files once.
 * Reads fetch the newest rows by msg_id, skip rows that fail to decode, pass each message through
 * SingleViewState.applyPersisted and return them in ascending id order. Writes replace any row
 * with the same key.
 */
package com.torveno.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.torveno.util.SingleViewState
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Persistência local de mensagens do chat (SQLite).
 */
object MessageLocalDb {

    private const val DB_NAME = "rondonia_messages.db"
    private const val DB_VERSION = 1
    private const val TABLE = "messages"

    private val gson = Gson()
    private lateinit var helper: DbHelper

    fun init(context: Context) {
        // Repeated calls do nothing, so the JSON migration runs only on the first init in a
        // process.
        if (::helper.isInitialized) return
        helper = DbHelper(context.applicationContext)
        migrateJsonCachesIfNeeded(context.applicationContext)
    }

    /**
     * Reads also use the writable database; SQLiteOpenHelper creates or upgrades the schema the
     * first time it is opened.
     */
    private fun db(): SQLiteDatabase = helper.writableDatabase

    /** Maior id local para o contacto; 0 se vazio. */
    fun getMaxMessageId(contactId: Int): Long {
        val c = db().query(TABLE, arrayOf("MAX(msg_id) AS m"), "contact_id = ?", arrayOf(contactId.toString()), null, null, null)
        c.use {
            // MAX over no rows still returns one row, holding NULL, so the null check is what
            // yields 0 for an empty contact.
            if (it.moveToFirst() && !it.isNull(0)) return it.getLong(0)
            return 0L
        }
    }

    fun count(contactId: Int): Int {
        val c = db().query(TABLE, arrayOf("COUNT(*) AS c"), "contact_id = ?", arrayOf(contactId.toString()), null, null, null)
        c.use {
            if (it.moveToFirst()) return it.getInt(0)
            return 0
        }
    }

    /** Últimas [limit] mensagens em ordem cronológica crescente. */
    fun getRecent(contactId: Int, limit: Int): List<MessageDto> {
        // The limit is clamped before being placed into the SQL text, e.g. 0 becomes 1 and 1000
        // becomes 500.
        val n = limit.coerceIn(1, 500)
        val sql = """
            SELECT json FROM $TABLE
            WHERE contact_id = ?
            ORDER BY msg_id DESC
            LIMIT $n
        """.trimIndent()
        val out = ArrayList<MessageDto>()
        db().rawQuery(sql, arrayOf(contactId.toString())).use { cur ->
            while (cur.moveToNext()) {
                decode(cur.getString(0))?.let { out.add(SingleViewState.applyPersisted(it)) }
            }
        }
        // The query picks the newest n rows, which are then re-sorted ascending; e.g. ids 1..10
        // with limit 3 fetch 10,9,8 and return 8,9,10. Fewer than n come back if some rows fail to
        // decode.
        return out.sortedBy { it.id }
    }

    /** Página anterior: mensagens com [msg_id] menor que o limite. */
    fun getOlderThan(contactId: Int, beforeMessageId: Long, limit: Int): List<MessageDto> {
        // Pages are capped at 100 rows, lower than the 500 allowed by getRecent.
        val n = limit.coerceIn(1, 100)
        val sql = """
            SELECT json FROM $TABLE
            WHERE contact_id = ? AND msg_id < ?
            ORDER BY msg_id DESC
            LIMIT $n
        """.trimIndent()
        val out = ArrayList<MessageDto>()
        db().rawQuery(sql, arrayOf(contactId.toString(), beforeMessageId.toString())).use { cur ->
            while (cur.moveToNext()) {
                decode(cur.getString(0))?.let { out.add(SingleViewState.applyPersisted(it)) }
            }
        }
        // E.g. ids 1..10, beforeMessageId 8 and limit 3 fetch 7,6,5 and return 5,6,7; the lowest
        // id returned is the cursor for the next page.
        return out.sortedBy { it.id }
    }

    /** Últimas mensagens (até 500). */
    fun getAll(contactId: Int): List<MessageDto> = getRecent(contactId, 500)

    fun upsert(contactId: Int, message: MessageDto) {
        // Messages without a positive id are not stored, since msg_id is part of the primary key.
        if (message.id <= 0L) return
        val json = gson.toJson(message) ?: return
        val cv = ContentValues().apply {
            put("contact_id", contactId)
            put("msg_id", message.id)
            put("json", json)
        }
        // REPLACE on the (contact_id, msg_id) key overwrites the stored JSON when the same message
        // is saved again.
        db().insertWithOnConflict(TABLE, null, cv, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun upsertAll(contactId: Int, messages: List<MessageDto>) {
        if (messages.isEmpty()) return
        val db = db()
        // All rows commit together; if an exception skips setTransactionSuccessful, endTransaction
        // rolls the whole batch back.
        db.beginTransaction()
        try {
            for (m in messages) {
                if (m.id <= 0L) continue
                val json = gson.toJson(m) ?: continue
                val cv = ContentValues().apply {
                    put("contact_id", contactId)
                    put("msg_id", m.id)
                    put("json", json)
                }
                db.insertWithOnConflict(TABLE, null, cv, SQLiteDatabase.CONFLICT_REPLACE)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    fun clear(contactId: Int) {
        db().delete(TABLE, "contact_id = ?", arrayOf(contactId.toString()))
    }

    fun clearAll() {
        db().delete(TABLE, null, null)
    }

    /**
     * Malformed JSON gives null, so readers skip that row instead of failing the whole read.
     */
    private fun decode(json: String): MessageDto? = runCatching {
        gson.fromJson(json, MessageDto::class.java)
    }.getOrNull()

    /** Importa ficheiros {@code msg_cache_&lt;id&gt;.json} para o SQLite e remove o JSON. */
    private fun migrateJsonCachesIfNeeded(context: Context) {
        val files = context.filesDir.listFiles()?.filter {
            it.name.startsWith("msg_cache_") && it.name.endsWith(".json")
        } ?: return
        for (f in files) {
            // The middle of the name must parse as an Int, e.g. msg_cache_42.json imports into
            // contact 42; other names are skipped.
            val contactId = f.name.removePrefix("msg_cache_").removeSuffix(".json").toIntOrNull() ?: continue
            // Any failure is swallowed and the file is kept, so the import is tried again on the
            // next process's first init.
            runCatching {
                val type = object : TypeToken<List<MessageDto>>() {}.type
                val list: List<MessageDto> = gson.fromJson(f.readText(), type) ?: emptyList()
                upsertAll(contactId, list.filter { it.id > 0L })
                f.delete()
            }
        }
    }

    private class DbHelper(context: Context) : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                """
                CREATE TABLE $TABLE (
                    contact_id INTEGER NOT NULL,
                    msg_id INTEGER NOT NULL,
                    json TEXT NOT NULL,
                    PRIMARY KEY (contact_id, msg_id)
                )
                """.trimIndent()
            )
            db.execSQL("CREATE INDEX idx_messages_contact_id ON $TABLE (contact_id, msg_id)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // Any version change drops every stored message and recreates the empty table.
            db.execSQL("DROP TABLE IF EXISTS $TABLE")
            onCreate(db)
        }
    }
}
