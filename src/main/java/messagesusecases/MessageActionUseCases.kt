/*
 * Reports, wrapped as success, whether the repository has the given message action enabled.
 */
package messagesusecases

import actions.MessageAction
import messagesdata.MessagesRepository
import result.SalesIQResult

class MessageActionUseCases(private val repository: MessagesRepository) {
    operator fun invoke(messageAction: MessageAction) = SalesIQResult.success(repository.isActionEnabled(messageAction))
}
