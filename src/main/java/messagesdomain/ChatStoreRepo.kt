package messagesdomain

import messagesdata.MessagesRepository

class ChatStoreRepo(private val repository: MessagesRepository) {
    /**
     * The last stored message of each chat.
     */
    fun getChatsLocal() = repository.getChatsLocal()
}
