package com.zoho.livechat.android.modules.common.data.remote.responses

import result.SalesIQResult

/**
 * The outcome of one server call: [data] on success, otherwise [error].
 */
class SalesIQResponse<T>(val isSuccess: Boolean, val data: T?, val error: Error?) {

    fun <R> copy(data: R?): SalesIQResponse<R> = SalesIQResponse(isSuccess, data, error)

    /**
     * A failed call: the [exception] when the call did not complete, the server's [errorResponse]
     * and the HTTP [httpCode] when it did.
     */
    class Error(val exception: Throwable?, val errorResponse: ErrorResponse?, val httpCode: Int?) {
        val code: Number? get() = errorResponse?.error?.code
        val message: String? get() = errorResponse?.error?.message ?: exception?.message

        /**
         * The server's error body: {"error": {"code": ..., "message": ...}}.
         */
        class ErrorResponse(val error: Error?) {
            class Error(val code: Number?, val message: String?)
        }
    }
}

@Suppress("UNCHECKED_CAST")
fun <T> SalesIQResponse<T>.toResult(): SalesIQResult<T> = if (isSuccess) {
    SalesIQResult.success(data as T)
} else {
    SalesIQResult.error(SalesIQResult.Error(error?.message, error?.code, error?.exception))
}
