package app.livechat.ui

import extensions.isNotNull
import extensions.toLongOrZero

/**
 * Static forms of the helpers in extensions, for broadcast extras.
 */
object ValueUtils {
    @JvmStatic
    fun isNotNull(value: Any?): Boolean = value.isNotNull()

    @JvmStatic
    fun parseLong(value: String?): Long = value.toLongOrZero()

    @JvmStatic
    fun parseInt(value: String?): Int = value?.toIntOrNull() ?: 0
}
