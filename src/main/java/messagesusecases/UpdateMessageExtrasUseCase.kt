/*
 * Sets a stored message's extras through the repository; null extras are passed on to it as they
 * are.
 */
package messagesusecases

import com.zoho.livechat.android.modules.messages.domain.entities.Message
import messagesdata.MessagesRepository

class UpdateMessageExtrasUseCase(private val repository: MessagesRepository) {
    operator fun invoke(chatId: String, messageId: String, extras: Message.Extras?) = repository.updateExtras(chatId, messageId, extras)
}
