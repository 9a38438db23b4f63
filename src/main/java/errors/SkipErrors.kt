package errors

/**
 * Local codes for work that was skipped on purpose (nothing to send, no conversation yet, a
 * transcript request that cannot run): callers end silently on them.
 */
object MessageSkipError {
    const val code = 1001
}

object ConversationSkipError {
    const val code = 1002
}

object TranscriptSkipError {
    const val code = 1003
}
