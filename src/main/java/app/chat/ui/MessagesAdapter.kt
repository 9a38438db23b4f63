package app.chat.ui

import adapters.FormStorage
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import chat.ui.BaseMessageHolder
import chat.ui.EmailInputHolder
import chat.ui.InfoMessageHolder
import chat.ui.TextMessageHolder
import com.zoho.livechat.android.R
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import listeners.ChatActionListener
import listeners.WidgetActionListener
import pf.p_2

/**
 * The chat screen's message rows, newest first: the list is laid out from the bottom. Each message
 * type gets its holder in [createHolder]; a long press on a row hands its message to onLongClick.
 */
internal class MessagesAdapter(
    private val chatActionListener: ChatActionListener,
    private val widgetActionListener: WidgetActionListener,
    private val onLongClick: (Message) -> Unit,
) : RecyclerView.Adapter<BaseMessageHolder>() {

    private var chat: SalesIQChat? = null
    private var messages: List<Message> = emptyList()
    // What the visitor typed into the input card on screen, kept across rebinds
    private val formStorage = FormStorage()

    fun setChat(chat: SalesIQChat?) {
        this.chat = chat
    }

    fun setMessages(messages: List<Message>) {
        this.messages = messages
        notifyDataSetChanged()
    }

    fun getMessages(): List<Message> = messages

    // Position of the message with that id, -1 when it is not shown
    fun indexOf(messageId: String): Int = messages.indexOfFirst { it.id == messageId }

    fun attach(recyclerView: RecyclerView) {
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context, RecyclerView.VERTICAL, true)
        recyclerView.adapter = this
    }

    // The visitor's own messages sit at the end side; the question is always the visitor's
    fun isVisitorMessage(message: Message): Boolean =
        message.messageType == Message.MessageType.Question || message.sender?.isVisitor == true

    override fun getItemCount(): Int = messages.size

    // A row kind is the message type and its side
    override fun getItemViewType(position: Int): Int {
        val message = messages[position]
        return message.messageType.ordinal * 2 + if (isVisitorMessage(message)) 1 else 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseMessageHolder {
        val inflater = LayoutInflater.from(parent.context)
        val row = { layout: Int ->
            inflater.inflate(layout, parent, false).also { if (viewType % 2 == 1) it.tag = BaseMessageHolder.OUTGOING }
        }
        val holder = createHolder(Message.MessageType.values()[viewType / 2], row)
        holder.itemView.setOnLongClickListener {
            holder.message?.let(onLongClick)
            true
        }
        return holder
    }

    /**
     * The one place that picks a holder for a message type (a card's layout and its constructor);
     * a type whose holder is not in the build shows as plain text.
     */
    private fun createHolder(type: Message.MessageType, row: (Int) -> View): BaseMessageHolder = when (type) {
        Message.MessageType.InfoMessage -> InfoMessageHolder(row(R.layout.card_info))
        Message.MessageType.WidgetInputEmail -> row(R.layout.card_email_input).let {
            EmailInputHolder(it, it.findViewById<ConstraintLayout>(R.id.message_layout), widgetActionListener, formStorage, chatActionListener)
        }
        else -> TextMessageHolder(row(R.layout.chat_text_row))
    }

    override fun onBindViewHolder(holder: BaseMessageHolder, position: Int) {
        val message = messages[position]
        when (holder) {
            is InfoMessageHolder -> {
                holder.message = message
                holder.bindInfo(chat, message)
            }
            is EmailInputHolder -> {
                holder.removeWatcher()
                holder.bind(chat, message)
                holder.addWatcher()
            }
            else -> holder.bind(chat, message)
        }
    }

    // A progress payload updates the row's transfer state without binding it again
    override fun onBindViewHolder(holder: BaseMessageHolder, position: Int, payloads: MutableList<Any>) {
        val progress = payloads.lastOrNull() as? p_2
        if (progress == null || progress.type != FormStorage.PayloadType.Progress) {
            onBindViewHolder(holder, position)
        }
    }
}
