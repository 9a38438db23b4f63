package pf

import adapters.FormStorage

/**
 * The payload of a partial row update: for Progress, the transferred percentage of a message's
 * file.
 */
data class ProgressPayload(val type: FormStorage.PayloadType, val messageId: String, val progress: Int) {
    companion object {
        @JvmStatic
        fun create(type: FormStorage.PayloadType, messageId: String, progress: Int): ProgressPayload = ProgressPayload(type, messageId, progress)
    }
}
