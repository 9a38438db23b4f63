/*
 * Creates the library's two tables on first open and hands out one open helper through a
 * synchronized getInstance. The conversations table takes its column names from SalesIQContract
 * and types each one by its name, while the messages table has a fixed schema keyed by chat and
 * message id.
 */
package database

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.zoho.livechat.android.provider.SalesIQContract

/**
 * The library's SQLite database: the conversations table (served by SalesIQProvider) and the
 * messages table (MessagesLocalDataSource).
 */
class ChatDatabase private constructor(val application: Application) : SQLiteOpenHelper(application, NAME, null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        // A column whose name ends in TIME or is listed in INTEGER_COLUMNS is typed INTEGER, and
        // any other is TEXT: STATUS gives "STATUS INTEGER".
        val conversationColumns = SalesIQContract.ConversationEntry.COLUMNS.joinToString(", ") { column ->
            column + if (column.endsWith("TIME") || column in INTEGER_COLUMNS) " INTEGER" else " TEXT"
        }
        // _id is added ahead of the contract's columns as an autoincrement key.
        db.execSQL("CREATE TABLE ${SalesIQContract.ConversationEntry.TABLE_NAME} (_id INTEGER PRIMARY KEY AUTOINCREMENT, $conversationColumns)")
        // The composite primary key allows one row per MESSAGE_ID within a CHAT_ID; the same
        // message id in another chat is a separate row.
        db.execSQL(
            "CREATE TABLE ${SalesIQContract.MessageEntry.TABLE_NAME} (ACKNOWLEDGEMENT_KEY TEXT, CONVERSATION_ID TEXT, " +
                "CHAT_ID TEXT NOT NULL, RCHAT_ID TEXT, UNIQUE_ID TEXT, MESSAGE_TYPE TEXT, STATUS INTEGER, " +
                "MESSAGE_ID TEXT NOT NULL, CONTENT TEXT, MESSAGE TEXT, COMMENT TEXT, SENDER_ID TEXT, DISPLAY_NAME TEXT, " +
                "ATTACHMENT TEXT, META TEXT, EXTRAS TEXT, RESPONDED_MESSAGE TEXT, IS_BOT INTEGER, SENDER_TYPE TEXT, " +
                "REPLY_TO TEXT, IS_EDITED INTEGER, IS_TYPING INTEGER, MODIFIED_TIME INTEGER, IS_READ INTEGER, " +
                "IS_DELETED INTEGER, HAS_COMMENT INTEGER, CLIENT_TIME INTEGER, SERVER_TIME INTEGER, READ_TIME INTEGER, " +
                "PRIMARY KEY (CHAT_ID, MESSAGE_ID))"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    companion object {
        private const val NAME = "siq_chat.db"
        /**
         * Conversation columns stored as numbers even though their names do not end in TIME.
         */
        private val INTEGER_COLUMNS = setOf("STATUS", "UNREAD_COUNT", "QUEUEPOSITION", "SHOW_QUEUE", "BOT_ATTENDER", "TRIGGERED")
        private var instance: ChatDatabase? = null

        /**
         * One database per application: a new application (a new process) opens its own.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(application: Application): ChatDatabase =
            instance?.takeIf { it.application === application } ?: ChatDatabase(application).also { instance = it }
    }
}
