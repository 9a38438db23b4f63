package oc

import com.zoho.livechat.android.modules.messages.domain.entities.Message
import kc.MessageActionType

object MessageOperations {

    /**
     * The action chosen on a message, handed to the chat screen.
     */
    data class MessageOperationData(val action: MessageActionType, val message: Message?)
}
