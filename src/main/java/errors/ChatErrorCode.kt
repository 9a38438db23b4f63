package errors

/**
 * Server error codes of a chat transfer.
 */
enum class ChatErrorCode(val code: Int) {
    NO_ONLINE_USER_IN_DEPARTMENT(1107),
    CHAT_TRANSFER_ALREADY_IN_PROGRESS(1114)
}
