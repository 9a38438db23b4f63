package com.zoho.livechat.android.modules.messages.ui.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import formatting.MessageTextFormatter
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import messagesdata.MessagesRepository
import messagesusecases.GetMessagesUseCase

/**
 * The images of one chat for the image viewer: its image messages in time order, following the
 * message store, so an image's file shows up once its download has finished.
 */
class ImageViewerViewModel : ViewModel() {

    /**
     * One image: its message id, its local file (null until downloaded), its file name, the
     * sender's name as the title and the message time.
     */
    data class Item(val messageId: String, val file: File?, val name: String?, val title: CharSequence?, val time: Long)

    private val getMessagesUseCase by lazy { GetMessagesUseCase(MessagesRepository.getInstance()) }

    private val itemsMutableStateFlow = MutableStateFlow<List<Item>>(emptyList())
    val items: StateFlow<List<Item>> = itemsMutableStateFlow.asStateFlow()

    private var loadingJob: Job? = null

    // The collection of an earlier chat stops
    fun loadImages(chatId: String) {
        loadingJob?.cancel()
        loadingJob = viewModelScope.launch(Dispatchers.IO) {
            val result = getMessagesUseCase(null, chatId, Message.MessageType.Image)
            if (result.isSuccess) {
                result.data.collect { messages -> itemsMutableStateFlow.value = messages.map { toItem(it) } }
            }
        }
    }

    private fun toItem(message: Message) = Item(
        message.id,
        message.extras?.localPath?.let { File(it) }?.takeIf { it.exists() },
        message.attachment?.fileName,
        MessageTextFormatter.getInstance().format(message.sender?.name?.toString()),
        message.serverTime ?: message.clientTime ?: 0L
    )
}
