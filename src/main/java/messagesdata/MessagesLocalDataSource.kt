/*
 * Wraps the SQLite messages table. select runs a query and turns each row into a MessageEntity,
 * and observe maps a change counter to a fresh select. insert, update and delete bump that counter
 * only when they changed a row, so every observing flow queries again after each effective write.
 * The database is fetched through ChatDatabase on every access, using the init provider's
 * application; it must be set, or the `!!` throws.
 */
package messagesdata

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.zoho.livechat.android.modules.messages.data.local.entities.MessageEntity
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.provider.SalesIQContract
import database.ChatDatabase
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update

/**
 * The messages table on this device. Reads can be observed: every write makes them run again.
 */
class MessagesLocalDataSource {
    /**
     * Only changes of this counter matter, not its value. A StateFlow hands its current value to
     * each new collector, so observe queries once at once. Rapid writes may be conflated into a
     * single re-query.
     */
    private val changes = MutableStateFlow(0)
    /**
     * A getter, so the database is looked up on each use rather than held.
     */
    private val database: SQLiteDatabase get() = ChatDatabase.getInstance(MobilistenInitProvider.getApplication()!!).writableDatabase
    private val table = SalesIQContract.MessageEntry.TABLE_NAME

    /**
     * generateSequence stops at the first null, which means when the cursor is exhausted; toList
     * runs inside use, so the cursor is closed only after every row is read. No match gives an
     * empty list.
     */
    fun select(selection: String, args: Array<String>, order: String = ORDER, limit: String? = null): List<MessageEntity> =
        database.query(table, null, selection, args, null, null, order, limit).use { cursor ->
            generateSequence { if (cursor.moveToNext()) cursor.toEntity() else null }.toList()
        }

    /**
     * The query runs inside map, on the collector's context, once per emitted change.
     */
    fun observe(selection: String, args: Array<String>): Flow<List<MessageEntity>> = changes.map { select(selection, args) }

    fun insert(entity: MessageEntity, replace: Boolean) {
        // With CONFLICT_IGNORE, a row that clashes with a stored one leaves that row as it is, and
        // insertWithOnConflict returns -1.
        val conflict = if (replace) SQLiteDatabase.CONFLICT_REPLACE else SQLiteDatabase.CONFLICT_IGNORE
        // A result of -1, from an ignored conflict or a failed insert, does not signal a change.
        if (database.insertWithOnConflict(table, null, entity.toValues(), conflict) != -1L) changes.update { it + 1 }
    }

    /**
     * The counter moves only when at least one row was updated; 0 rows means observers are not
     * re-run.
     */
    fun update(values: ContentValues, selection: String, args: Array<String>): Int =
        database.updateWithOnConflict(table, values, selection, args, SQLiteDatabase.CONFLICT_REPLACE).also { if (it > 0) changes.update { it + 1 } }

    fun delete(selection: String, args: Array<String>): Int = database.delete(table, selection, args).also { if (it > 0) changes.update { it + 1 } }

    /**
     * The column names must match the ones toEntity reads back.
     */
    private fun MessageEntity.toValues() = ContentValues().apply {
        put("ACKNOWLEDGEMENT_KEY", acknowledgementKey); put("CONVERSATION_ID", conversationId); put("CHAT_ID", chatId)
        put("RCHAT_ID", rChatId); put("UNIQUE_ID", uniqueID); put("MESSAGE_TYPE", messageType); put("STATUS", status)
        put("MESSAGE_ID", messageId); put("CONTENT", content); put("MESSAGE", message); put("COMMENT", comment)
        put("SENDER_ID", senderId); put("DISPLAY_NAME", displayName); put("ATTACHMENT", attachment); put("META", meta)
        put("EXTRAS", extras); put("RESPONDED_MESSAGE", respondedMessage); put("IS_BOT", isBot); put("SENDER_TYPE", senderType)
        put("REPLY_TO", replyTo); put("IS_EDITED", isEdited); put("IS_TYPING", isTyping); put("MODIFIED_TIME", modifiedTime)
        put("IS_READ", isRead); put("IS_DELETED", isDeleted); put("HAS_COMMENT", hasComment)
        // The nested time object is flattened into three columns.
        put("CLIENT_TIME", time.clientTime); put("SERVER_TIME", time.serverTime); put("READ_TIME", time.readTime)
    }

    /**
     * getColumnIndexOrThrow throws when a column is absent. A NULL in CHAT_ID, MESSAGE_TYPE,
     * STATUS or MESSAGE_ID throws through `!!`. flag maps 1 to true, any other number to false and
     * NULL to null, so a NULL IS_BOT ends up false. Missing times become 0, 0 and -1.
     */
    private fun Cursor.toEntity(): MessageEntity {
        fun text(name: String): String? = getString(getColumnIndexOrThrow(name))
        fun number(name: String): Long? = getColumnIndexOrThrow(name).let { if (isNull(it)) null else getLong(it) }
        fun flag(name: String): Boolean? = number(name)?.let { it == 1L }
        return MessageEntity(
            text("ACKNOWLEDGEMENT_KEY"), text("CONVERSATION_ID"), text("CHAT_ID")!!, text("RCHAT_ID"), text("UNIQUE_ID"),
            text("MESSAGE_TYPE")!!, number("STATUS")!!.toInt(), text("MESSAGE_ID")!!, text("CONTENT"), text("MESSAGE"),
            text("COMMENT"), text("SENDER_ID"), text("DISPLAY_NAME"), text("ATTACHMENT"), text("META"), text("EXTRAS"),
            text("RESPONDED_MESSAGE"), flag("IS_BOT") == true, text("SENDER_TYPE"), text("REPLY_TO"), flag("IS_EDITED"),
            flag("IS_TYPING"), number("MODIFIED_TIME"), flag("IS_READ"), flag("IS_DELETED") == true, flag("HAS_COMMENT"),
            MessageEntity.Time(number("CLIENT_TIME") ?: 0L, number("SERVER_TIME") ?: 0L, number("READ_TIME") ?: -1L)
        )
    }

    companion object {
        /**
         * The default order for selects: oldest server time first, with client time breaking ties.
         */
        const val ORDER = "SERVER_TIME, CLIENT_TIME"
    }
}
