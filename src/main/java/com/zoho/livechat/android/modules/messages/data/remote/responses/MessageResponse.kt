package com.zoho.livechat.android.modules.messages.data.remote.responses

/**
 * A message as the server sends it.
 */
class MessageResponse
