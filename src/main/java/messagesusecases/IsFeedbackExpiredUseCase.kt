package messagesusecases

import messagesdata.MessagesRepository
import result.SalesIQResult

class IsFeedbackExpiredUseCase(private val repository: MessagesRepository) {
    /**
     * The check: given whether to use the server's clock and the chat id, whether the chat's
     * feedback card has expired.
     */
    operator fun invoke(): SalesIQResult<(Boolean, String) -> Boolean> = SalesIQResult.success(repository::isFeedbackExpired)
}
