package results

/**
 * What a public callback receives: [data] on success, otherwise the [error] (null when no reason
 * is known).
 */
class CallbackResult<T> private constructor(val isSuccess: Boolean, val data: T?, val error: ChatResult?) {

    companion object {
        @JvmStatic
        fun <T> success(data: T?): CallbackResult<T> = CallbackResult(true, data, null)

        @JvmStatic
        fun <T> failure(error: ChatResult?): CallbackResult<T> = CallbackResult(false, null, error)
    }
}
