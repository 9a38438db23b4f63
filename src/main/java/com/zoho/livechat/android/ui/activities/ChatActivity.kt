package com.zoho.livechat.android.ui.activities

import androidx.appcompat.app.AppCompatActivity

/**
 * The chat screen's activity. For now it only exists so that the chat can be asked for; the chat
 * screen fills it.
 */
class ChatActivity : AppCompatActivity()
