package result

/**
 * The outcome of an internal operation: [data] when [isSuccess], otherwise [error]. Read [data]
 * only after a success and [error] only after a failure.
 */
class SalesIQResult<out T> private constructor(private val value: Any?, val isSuccess: Boolean) {

    @Suppress("UNCHECKED_CAST")
    val data: T
        get() = (if (isSuccess) value else null) as T

    val error: Error
        get() = value as Error

    inline fun <R> map(transform: (T) -> R): SalesIQResult<R> = if (isSuccess) success(transform(data)) else failure(error)

    /**
     * Why an operation failed: a message, a server or local error code, and the exception if one
     * was thrown.
     */
    class Error(val message: String? = null, code: Number? = null, val exception: Throwable? = null) {
        val code: Int? = code?.toInt()

        constructor(code: Int) : this(null, code)
    }

    companion object {
        @JvmStatic
        fun <T> success(data: T): SalesIQResult<T> = SalesIQResult(data, true)

        @JvmStatic
        fun completed(): SalesIQResult<Unit> = success(Unit)

        @JvmStatic
        fun <T> failure(exception: Throwable): SalesIQResult<T> = SalesIQResult(Error(exception.message, null, exception), false)

        @JvmStatic
        fun <T> failure(error: Error): SalesIQResult<T> = SalesIQResult(error, false)

        @JvmStatic
        fun <T> error(error: Error): SalesIQResult<T> = failure(error)
    }
}
