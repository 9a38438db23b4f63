package callbacks

import results.CallbackResult

/**
 * Receives the result of a public call.
 */
fun interface ResultCallback<T> {
    fun onComplete(result: CallbackResult<T>)
}
