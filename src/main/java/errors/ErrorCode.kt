package errors

/**
 * Error codes the server answers with.
 */
enum class ErrorCode(val code: Int) {
    ChatNotAvailable(1404),
    BotUnavailable(1405)
}
