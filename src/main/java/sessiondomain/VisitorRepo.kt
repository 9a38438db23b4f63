package sessiondomain

import result.SalesIQResult
import sessiondata.SessionRepository

class VisitorRepo(private val sessionRepository: SessionRepository) {
    /**
     * Closes the visitor's chat of that id; true when a chat was closed.
     */
    fun close(chatId: Long?): SalesIQResult<Boolean> =
        if (chatId == null) SalesIQResult.success(false) else SalesIQResult.success(sessionRepository.closeChat(chatId.toString()) > 0)
}
