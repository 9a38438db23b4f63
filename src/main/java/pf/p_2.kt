package pf

import adapters.FormStorage

/**
 * The payload of a partial row update: for Progress, the transferred percentage of a message's
 * file.
 */
data class p_2(val type: FormStorage.PayloadType, val messageId: String, val progress: Int) {
    companion object {
        @JvmStatic
        fun n(type: FormStorage.PayloadType, messageId: String, progress: Int): p_2 = p_2(type, messageId, progress)
    }
}
