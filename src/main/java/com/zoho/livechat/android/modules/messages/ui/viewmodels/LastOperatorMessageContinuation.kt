/*
 * Passes the given message, which may be null, straight to the caller's callback.
 */
package com.zoho.livechat.android.modules.messages.ui.viewmodels

import com.zoho.livechat.android.modules.messages.domain.entities.Message

internal fun notifyLastOperatorMessage(callback: (Message?) -> Unit, message: Message?) {
    callback.invoke(message)
}
