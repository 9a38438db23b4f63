/*
 * Reports false to the optional consumer, and returns null when no consumer is given.
 */
package com.zoho.livechat.android.modules.messages.ui.viewmodels

internal fun notifyTranscriptCallback(consumer: ((Boolean) -> Unit)?): Unit? {
    return consumer?.invoke(false)
}
