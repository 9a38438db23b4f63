package com.zoho.livechat.android.ui.activities

import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import app.chat.ui.ChatFragment
import app.chat.ui.ImageViewerFragment
import app.livechat.state.LiveChatHolder
import com.zoho.livechat.android.R
import com.zoho.livechat.android.modules.messages.domain.entities.Message

/**
 * The chat screen. It is started with the extras ConversationsHelper puts (acknowledgement_key,
 * chid, question, department_id, department_name, is_from_start_chat, is_triggered_chat,
 * initiate_trigger_api, should_reopen_chat, mode) and hands them to ChatFragment. Other screens
 * of the chat, such as the image viewer, go on top of it in the back stack.
 */
class ChatActivity : AppCompatActivity() {

    lateinit var toolbar: Toolbar
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.chat_activity)
        toolbar = findViewById(R.id.chat_toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        LiveChatHolder.registerActivityView(this, findViewById<ViewGroup>(R.id.chat_container))
        if (savedInstanceState == null) {
            showChat(intent)
        }
    }

    // A chat started while the screen is open ("SINGLETASK") replaces the one shown
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        showChat(intent)
    }

    private fun showChat(intent: Intent) {
        val fragment = ChatFragment()
        fragment.arguments = Bundle().apply {
            putString("acknowledgement_key", intent.getStringExtra("acknowledgement_key"))
            putString("chid", intent.getStringExtra("chid"))
            putString("question", intent.getStringExtra("question"))
            putString("department_id", intent.getStringExtra("department_id"))
            putString("department_name", intent.getStringExtra("department_name"))
            putString("mode", intent.getStringExtra("mode"))
            putBoolean("is_from_start_chat", intent.getBooleanExtra("is_from_start_chat", false))
            putBoolean("is_triggered_chat", intent.getBooleanExtra("is_triggered_chat", false))
            putBoolean("initiate_trigger_api", intent.getBooleanExtra("initiate_trigger_api", false))
            putBoolean("should_reopen_chat", intent.getBooleanExtra("should_reopen_chat", false))
        }
        supportFragmentManager.beginTransaction().replace(R.id.chat_container, fragment, ChatFragment::class.java.name).commit()
    }

    /**
     * Shows the chat's images, opened on the message's, over the chat; back returns to the chat.
     */
    fun showImageViewer(message: Message) {
        val fragment = ImageViewerFragment()
        fragment.arguments = Bundle().apply {
            putString("chat_id", message.chatId)
            putString("message_id", message.id)
            putString("display_name", message.sender?.name?.toString())
            putString("file_name", message.attachment?.fileName)
            putLong("time", message.serverTime ?: message.clientTime ?: 0L)
        }
        supportFragmentManager.beginTransaction().add(R.id.chat_container, fragment).addToBackStack(null).commit()
    }

    /**
     * The app bar; a screen shown over the chat in full (the image viewer) hides it.
     */
    fun setToolbarVisibility(visibility: Int) {
        toolbar.visibility = visibility
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressedDispatcher.onBackPressed()
        return true
    }

    override fun onDestroy() {
        LiveChatHolder.removeActivityViewGroup(this)
        super.onDestroy()
    }
}
