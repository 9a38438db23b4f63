package requests

/**
 * A chat reopened by a resent message.
 */
object ReopenRequest {
    // referenceId: the acknowledgement key of the reopened chat, null when it did not reopen
    data class Data(val referenceId: String?, val content: String?)
}
