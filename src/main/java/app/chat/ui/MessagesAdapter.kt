/*
 * Maps the chat's messages to row holders for a reversed vertical list. setChat and setMessages
 * set the state; attach installs the adapter with a layout manager that starts from the bottom.
 * Each view type packs a row kind together with the message's side: onCreateViewHolder unpacks it,
 * and createHolder builds the holder and its layout. onBindViewHolder binds each row; the input
 * holders have their text watchers taken off around bind. A progress payload only updates the
 * transfer state of attachment and audio rows. The input holders created by one adapter all share
 * one FormStorage.
 */
package app.chat.ui

import adapters.FormStorage
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import chat.ui.ActionButtonHolder
import chat.ui.ActionButtonViewHolder
import chat.ui.ActionCardHolder
import chat.ui.ActionCardViewHolder
import chat.ui.AttachmentViewHolder
import chat.ui.AudioMessageHolder
import chat.ui.BaseMessageHolder
import chat.ui.DisplayCardHolder
import chat.ui.DisplayCardViewHolder
import chat.ui.EmailInputHolder
import chat.ui.HideInputViewHolder
import chat.ui.InfoMessageHolder
import chat.ui.InputCardHolder
import chat.ui.MessageCardHolder
import chat.ui.MultiSelectCardHolder
import chat.ui.NameInputHolder
import chat.ui.PhoneInputViewHolder
import chat.ui.PhraseCardHolder
import chat.ui.PulseViewHolder
import chat.ui.SelectionCardHolder
import chat.ui.SliderHolder
import chat.ui.StarRatingViewHolder
import chat.ui.TextInputViewHolder
import chat.ui.TextMessageHolder
import com.zoho.livechat.android.R
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import listeners.ChatActionListener
import listeners.WidgetActionListener
import pf.ProgressPayload
import java.io.File

/**
 * The chat screen's message rows, newest first: the list is laid out from the bottom. Each row
 * kind (the message type, or the card a text message carries) gets its holder in [createHolder];
 * a long press on a row hands its message to onLongClick.
 */
internal class MessagesAdapter(
    private val chatActionListener: ChatActionListener,
    private val widgetActionListener: WidgetActionListener,
    private val onLongClick: (Message) -> Unit,
) : RecyclerView.Adapter<BaseMessageHolder>() {

    /**
     * Read by kindOf and passed to every bind; setChat does not notify, so rows see a new chat
     * only when they are bound again.
     */
    private var chat: SalesIQChat? = null
    private var messages: List<Message> = emptyList()
    /**
     * Null until attach; the audio holder's drag callback goes through it.
     */
    private var recyclerView: RecyclerView? = null
    // What the visitor typed into the input card on screen, kept across rebinds
    private val formStorage = FormStorage()

    /**
     * Call before setMessages so the full rebind sees the new chat.
     */
    fun setChat(chat: SalesIQChat?) {
        this.chat = chat
    }

    // Newest first; the newest is the chat's last message, the only one whose input card shows
    fun setMessages(messages: List<Message>) {
        // Example: [A(isLastMessage=false), B(isLastMessage=true)] becomes [copy of A with true,
        // copy of B with false]; a message whose flag is already right keeps its instance.
        this.messages = messages.mapIndexed { index, message -> if (message.isLastMessage == (index == 0)) message else message.copy(isLastMessage = index == 0) }
        notifyDataSetChanged()
    }

    /**
     * Returns the list with the corrected last-message flags, not the list passed in.
     */
    fun getMessages(): List<Message> = messages

    // Position of the message with that id, -1 when it is not shown
    fun indexOf(messageId: String): Int = messages.indexOfFirst { it.id == messageId }

    /**
     * A reversed layout puts position 0, the newest message, at the bottom.
     */
    fun attach(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context, RecyclerView.VERTICAL, true)
        recyclerView.adapter = this
    }

    // The visitor's own messages sit at the end side; the question is always the visitor's
    fun isVisitorMessage(message: Message): Boolean =
        message.messageType == Message.MessageType.Question || message.sender?.isVisitor == true

    /**
     * The kinds of rows, one holder each. A text message shows the card its meta carries; the
     * slot types have the action cards. Hiding the input in a connected chat gives the action
     * button that brings it back; in the other states the hide-input control does.
     */
    private enum class Kind { Text, Info, Pulse, HideInput, ActionButton, DisplayCard, Carousel, MessageCard, Phrases, File, Image, Audio, Email, Name, Phone, Url, Password, Dropdown, Slider, RangeSlider, SingleSelection, MultiSelection, VideoSelection, StarRating, TimeSlots, DateTimeSlots, Calendar }

    /**
     * Order matters: a visitor's answer is checked first, then the explicit types, then the card
     * checks. A text message whose card has both elements and articles is a Carousel, and a card
     * with none of its lists is a DisplayCard.
     */
    private fun kindOf(message: Message): Kind {
        val card = message.meta?.displayCard
        // The visitor's answer to a card has the card's type; it shows as the text answered
        if (message.respondedMessage != null && isVisitorMessage(message)) return Kind.Text
        return when (message.messageType) {
            Message.MessageType.InfoMessage -> Kind.Info
            Message.MessageType.File, Message.MessageType.Video -> Kind.File
            Message.MessageType.Image -> Kind.Image
            Message.MessageType.Audio -> Kind.Audio
            Message.MessageType.WidgetInputEmail -> Kind.Email
            Message.MessageType.WidgetInputName -> Kind.Name
            Message.MessageType.WidgetInputTelephone -> Kind.Phone
            Message.MessageType.WidgetInputUrl -> Kind.Url
            Message.MessageType.WidgetInputPassword -> Kind.Password
            Message.MessageType.WidgetInputDropdown -> Kind.Dropdown
            Message.MessageType.WidgetSlider -> Kind.Slider
            Message.MessageType.WidgetRangeSlider -> Kind.RangeSlider
            Message.MessageType.WidgetSingleSelection -> Kind.SingleSelection
            Message.MessageType.WidgetMultiSelect -> Kind.MultiSelection
            Message.MessageType.WidgetVideo -> Kind.VideoSelection
            Message.MessageType.WidgetStarRating -> Kind.StarRating
            Message.MessageType.WidgetTimeslots -> Kind.TimeSlots
            Message.MessageType.WidgetDateTimeslots -> Kind.DateTimeSlots
            Message.MessageType.WidgetCalendar -> Kind.Calendar
            else -> when {
                // A typing message shows the pulse row even if it carries a card.
                message.isTyping -> Kind.Pulse
                !card?.elements.isNullOrEmpty() -> Kind.Carousel
                !card?.articles.isNullOrEmpty() -> Kind.MessageCard
                !card?.phrases.isNullOrEmpty() -> Kind.Phrases
                card != null -> Kind.DisplayCard
                // Only reached with no card; a chat status of 2 gives the action button, any other
                // status or no chat gives the hide-input control.
                message.meta?.hideInput == true -> if (chat?.status == 2) Kind.ActionButton else Kind.HideInput
                else -> Kind.Text
            }
        }
    }

    override fun getItemCount(): Int = messages.size

    // A row kind and its side
    override fun getItemViewType(position: Int): Int {
        val message = messages[position]
        // Example: Image has ordinal 10, so a visitor's image is 21; onCreateViewHolder reads 21 /
        // 2 = 10 back as the kind and 21 % 2 = 1 as outgoing. Reordering Kind changes every view
        // type.
        return kindOf(message).ordinal * 2 + if (isVisitorMessage(message)) 1 else 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseMessageHolder {
        val inflater = LayoutInflater.from(parent.context)
        val row = { layout: Int ->
            inflater.inflate(layout, parent, false).also { if (viewType % 2 == 1) it.tag = BaseMessageHolder.OUTGOING }
        }
        // Unpacks the kind from the encoding made in getItemViewType.
        val holder = createHolder(Kind.values()[viewType / 2], row)
        // Set once per holder; it reads holder.message when the press happens, so it follows
        // rebinding. A holder with no message does nothing but still consumes the press.
        holder.itemView.setOnLongClickListener {
            holder.message?.let(onLongClick)
            true
        }
        return holder
    }

    /**
     * The one place that picks a holder (its layout and constructor) for a row kind.
     */
    private fun createHolder(kind: Kind, row: (Int) -> View): BaseMessageHolder {
        // Each card holder gets the inflated row together with its R.id.message_layout view.
        fun <T> card(layout: Int, create: (View, ConstraintLayout) -> T): T = row(layout).let { create(it, it.findViewById(R.id.message_layout)) }
        return when (kind) {
            // Text and info rows take the row view alone.
            Kind.Text -> TextMessageHolder(row(R.layout.chat_text_row))
            Kind.Info -> InfoMessageHolder(row(R.layout.card_info))
            Kind.Pulse -> card(R.layout.card_pulse) { view, layout -> PulseViewHolder(view, layout) }
            Kind.HideInput -> card(R.layout.card_hide_input) { view, layout -> HideInputViewHolder(view, layout, chatActionListener) }
            Kind.ActionButton -> card(R.layout.card_action_button) { view, layout -> ActionButtonHolder(view, layout, chatActionListener) }
            Kind.DisplayCard -> card(R.layout.card_display) { view, layout -> DisplayCardViewHolder(view, layout, chatActionListener) }
            Kind.Carousel -> card(R.layout.card_display_carousel) { view, layout -> DisplayCardHolder(view, layout, chatActionListener) }
            Kind.MessageCard -> card(R.layout.card_message) { view, layout -> MessageCardHolder(view, layout, chatActionListener) }
            Kind.Phrases -> card(R.layout.card_phrase) { view, layout -> PhraseCardHolder(view, layout, widgetActionListener, chatActionListener) }
            Kind.File -> card(R.layout.card_attachment) { view, layout -> AttachmentViewHolder(view, layout, chatActionListener) }
            // While the visitor drags the clip's position, the list does not scroll
            // A downloaded image opens as a card's image does (the image viewer), not in another app
            Kind.Image -> card(R.layout.card_attachment) { view, layout ->
                lateinit var holder: AttachmentViewHolder
                // Every listener call goes to chatActionListener except openFile, which opens the
                // image viewer for the holder's message; holder is lateinit because the listener
                // refers to it before it is assigned, and openFile cannot run until construction
                // is done.
                holder = AttachmentViewHolder(view, layout, object : ChatActionListener by chatActionListener {
                    override fun openFile(file: File) = chatActionListener.onCardImageClick(holder.message)
                })
                holder
            }
            // released false asks the list to stop intercepting touches, and true lets it
            // intercept again; before attach there is no list, so nothing happens.
            Kind.Audio -> card(R.layout.card_audio) { view, layout ->
                AudioMessageHolder(view, layout, chatActionListener) { released -> recyclerView?.requestDisallowInterceptTouchEvent(!released) }
            }
            // The five text-input holders share this adapter's single FormStorage.
            Kind.Email -> card(R.layout.card_email_input) { view, layout -> EmailInputHolder(view, layout, widgetActionListener, formStorage, chatActionListener) }
            Kind.Name -> card(R.layout.card_name_input) { view, layout -> NameInputHolder(view, layout, widgetActionListener, formStorage, chatActionListener) }
            Kind.Phone -> card(R.layout.card_phone_input) { view, layout -> PhoneInputViewHolder(view, layout, widgetActionListener, formStorage, chatActionListener) }
            Kind.Url -> card(R.layout.card_input) { view, layout -> InputCardHolder(view, layout, widgetActionListener, formStorage, chatActionListener) }
            Kind.Password -> card(R.layout.card_text_input) { view, layout -> TextInputViewHolder(view, layout, widgetActionListener, formStorage, chatActionListener) }
            // The dropdown reuses the multi-select card and gets no FormStorage.
            Kind.Dropdown -> card(R.layout.card_multi_select) { view, layout -> MultiSelectCardHolder(view, layout, widgetActionListener, chatActionListener) }
            // The two sliders share the layout and the holder; only the message type passed in
            // tells them apart, as with the three selection cards below.
            Kind.Slider -> card(R.layout.card_slider) { view, layout -> SliderHolder(view, layout, widgetActionListener, Message.MessageType.WidgetSlider, chatActionListener) }
            Kind.RangeSlider -> card(R.layout.card_slider) { view, layout -> SliderHolder(view, layout, widgetActionListener, Message.MessageType.WidgetRangeSlider, chatActionListener) }
            Kind.SingleSelection -> card(R.layout.card_selection) { view, layout -> SelectionCardHolder(view, layout, widgetActionListener, Message.MessageType.WidgetSingleSelection, chatActionListener) }
            Kind.MultiSelection -> card(R.layout.card_selection) { view, layout -> SelectionCardHolder(view, layout, widgetActionListener, Message.MessageType.WidgetMultiSelect, chatActionListener) }
            Kind.VideoSelection -> card(R.layout.card_selection) { view, layout -> SelectionCardHolder(view, layout, widgetActionListener, Message.MessageType.WidgetVideo, chatActionListener) }
            Kind.StarRating -> card(R.layout.card_star_rating) { view, layout -> StarRatingViewHolder(view, layout, widgetActionListener, chatActionListener) }
            // Time slots and the calendar share the card_action layout but use different holders.
            Kind.TimeSlots -> card(R.layout.card_action) { view, layout -> ActionCardHolder(view, layout, widgetActionListener, chatActionListener) }
            Kind.DateTimeSlots -> card(R.layout.card_action_button_view) { view, layout -> ActionButtonViewHolder(view, layout, widgetActionListener, chatActionListener) }
            Kind.Calendar -> card(R.layout.card_action) { view, layout -> ActionCardViewHolder(view, layout, widgetActionListener, chatActionListener) }
        }
    }

    override fun onBindViewHolder(holder: BaseMessageHolder, position: Int) {
        val message = messages[position]
        when (holder) {
            is InfoMessageHolder -> {
                // The info holder binds through bindInfo, so its message is set here for the long
                // press to read.
                holder.message = message
                holder.bindInfo(chat, message)
            }
            is EmailInputHolder -> {
                // The watcher is off during bind, so text put into the field for this message
                // reaches no watcher; it is attached again for the visitor's own typing. The other
                // input holders below follow the same order under other method names.
                holder.removeWatcher()
                holder.bind(chat, message)
                holder.addWatcher()
            }
            is NameInputHolder -> {
                holder.removeWatcher()
                holder.bind(chat, message)
                holder.addWatcher()
            }
            is InputCardHolder -> {
                holder.detachTextWatcher()
                holder.bind(chat, message)
                holder.attachTextWatcher()
            }
            is TextInputViewHolder -> {
                holder.removeTextWatcher()
                holder.bind(chat, message)
                holder.addTextWatcher()
            }
            is PhoneInputViewHolder -> {
                holder.unbindTextWatcher()
                holder.bind(chat, message)
                holder.bindTextWatcher()
            }
            else -> holder.bind(chat, message)
        }
    }

    // A progress payload updates the row's transfer state without binding it again
    override fun onBindViewHolder(holder: BaseMessageHolder, position: Int, payloads: MutableList<Any>) {
        // Only the last payload is read; with none, or a non-progress one, the row is bound in
        // full.
        val progress = payloads.lastOrNull() as? ProgressPayload
        when {
            // A progress payload sent to any holder other than attachment or audio changes
            // nothing.
            progress == null || progress.type != FormStorage.PayloadType.Progress -> onBindViewHolder(holder, position)
            holder is AttachmentViewHolder -> holder.updateUploadProgress(progress.messageId, progress.progress)
            holder is AudioMessageHolder -> holder.updateUploadProgress(progress.messageId, progress.progress)
        }
    }
}
