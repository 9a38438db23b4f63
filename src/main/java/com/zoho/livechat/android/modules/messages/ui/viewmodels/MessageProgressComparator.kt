/*
 * Treats two progress lists as equivalent when their sizes match and each old entry finds an equal
 * id and progress in the new list, in any order.
 */
package com.zoho.livechat.android.modules.messages.ui.viewmodels

import com.zoho.livechat.android.modules.messages.domain.entities.MessageProgress

internal object MessageProgressComparator : (List<MessageProgress>, List<MessageProgress>) -> Boolean {
    override fun invoke(old: List<MessageProgress>, new: List<MessageProgress>): Boolean {
        return when (old.size == new.size) {
            false -> false
            // Matches do not consume new entries: old [(a,10),(a,10)] against new [(a,10),(b,5)]
            // returns true.
            true -> old.all { oldProgress -> new.any { newProgress -> oldProgress.messageId == newProgress.messageId && oldProgress.progress == newProgress.progress } }
        }
    }
}
