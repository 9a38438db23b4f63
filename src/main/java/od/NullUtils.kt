package od

import extensions.isNotNull
import extensions.isNull

/**
 * Static forms of the null helpers in extensions.
 */
object NullUtils {
    @JvmStatic
    fun isNotNull(value: Any?): Boolean = value.isNotNull()

    @JvmStatic
    fun isNull(value: Any?): Boolean = value.isNull()

    @JvmStatic
    fun <T> orDefault(value: T?, default: T): T = value ?: default
}
