package com.zoho.livechat.android.modules.messages.domain.entities

import category.LogCategory
import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * One chat message as the screens see it. Every value has a default, so Gson can build it (and
 * each nested type) through the no-argument constructor.
 */
data class Message(
    val conversationId: String? = null,
    val chatId: String = "",
    val id: String = "",
    // The server's id of the message; null until the server has it
    val uniqueID: String? = null,
    val messageType: MessageType = MessageType.Text,
    val status: MessageStatus? = null,
    val content: String? = null,
    val comment: String? = null,
    val hasComment: Boolean = false,
    val meta: Meta? = null,
    val attachment: Attachment? = null,
    val extras: Extras? = null,
    val respondedMessage: RespondedMessage? = null,
    val repliedMessage: Message? = null,
    // uniqueID of the message this one replies to
    val replyTo: String? = null,
    val infoMessage: InfoMessage? = null,
    val isRead: Boolean? = null,
    val isDeleted: Boolean = false,
    val isLastMessage: Boolean = false,
    val clientTime: Long? = null,
    val serverTime: Long? = null,
    // Shown as typing until the message's typing delay has passed
    val isTyping: Boolean = false,
    // Who sent it: the visitor, an operator or a bot
    val sender: Sender? = null
) {

    /**
     * The client time as the bubbles show it ("hh:mm a"); empty without a client time.
     */
    val formattedClientTime: String
        get() = clientTime?.let { SimpleDateFormat("hh:mm a", Locale.getDefault()).format(Date(it)) } ?: ""

    /**
     * A chained message stands for several messages sent as one; their ids are in the extras.
     */
    fun isChainedMessage(): Boolean = !extras?.chainedMessageIds.isNullOrEmpty()

    /**
     * The kind of a message. [stringValue] is its name on the wire and in the store.
     */
    enum class MessageType(val stringValue: String) {
        @SerializedName("text") Text("text"),
        @SerializedName("question") Question("question"),
        @SerializedName("reopen_question") ReopenQuestion("reopen_question"),
        @SerializedName("info_message") InfoMessage("info_message"),
        @SerializedName("file") File("file"),
        @SerializedName("image") Image("image"),
        @SerializedName("video") Video("video"),
        @SerializedName("audio") Audio("audio"),
        @SerializedName("widget_input_email") WidgetInputEmail("widget_input_email"),
        @SerializedName("widget_input_name") WidgetInputName("widget_input_name"),
        @SerializedName("widget_input_telephone") WidgetInputTelephone("widget_input_telephone"),
        @SerializedName("widget_input_url") WidgetInputUrl("widget_input_url"),
        @SerializedName("widget_input_password") WidgetInputPassword("widget_input_password"),
        @SerializedName("widget_input_dropdown") WidgetInputDropdown("widget_input_dropdown"),
        @SerializedName("widget_slider") WidgetSlider("widget_slider"),
        @SerializedName("widget_range_slider") WidgetRangeSlider("widget_range_slider"),
        @SerializedName("widget_single_selection") WidgetSingleSelection("widget_single_selection"),
        @SerializedName("widget_multi_select") WidgetMultiSelect("widget_multi_select"),
        @SerializedName("widget_video") WidgetVideo("widget_video"),
        @SerializedName("widget_star_rating") WidgetStarRating("widget_star_rating"),
        @SerializedName("widget_timeslots") WidgetTimeslots("widget_timeslots"),
        // Slots keyed by date, and a date to pick: both in the slot picker
        @SerializedName("widget_date_timeslots") WidgetDateTimeslots("widget_date_timeslots"),
        @SerializedName("widget_calendar") WidgetCalendar("widget_calendar"),
        // The rating card shown after a chat; it expires (feedback_expiry_time in the settings)
        @SerializedName("feedback") Feedback("feedback")
    }

    /**
     * Delivery state of a message. The store keeps the ordinal.
     */
    enum class MessageStatus {
        Uploading,
        Sent,
        Failure;

        companion object {
            @JvmStatic
            fun isFailed(status: MessageStatus?): Boolean = status == Failure
        }
    }

    /**
     * Which end of a chat's messages to read.
     */
    enum class Order {
        Top,
        Bottom
    }

    /**
     * A shared file. The file's size is [fileSize] (getSize() from Java).
     */
    data class Attachment(
        val id: String? = null,
        val key: String? = null,
        val title: String? = null,
        val content: String? = null,
        val description: String? = null,
        val extension: String? = null,
        val fileType: String? = null,
        val thumbnailUrl: String? = null,
        @get:JvmName("getSize")
        val fileSize: Long = 0L,
        val fileName: String? = null,
        val url: String? = null,
        val dimension: Dimension? = null,
        val blurImage: String? = null,
        val duration: Long? = null,
        val mode: String? = null,
        val source: String? = null,
        val uploadedBy: String? = null,
        val createdTime: Long? = null,
        val expiryTime: Long? = null,
        val downloadUrl: String? = null,
        val previewUrl: String? = null,
        val fileMimeType: String? = null,
        val uploadId: String? = null,
        val caption: String? = null,
        val checksum: String? = null
    ) {
        /**
         * Width and height of an image, in pixels.
         */
        data class Dimension(val width: Int? = null, val height: Int? = null)
    }

    /**
     * What the device knows of a message beyond the server's data: the local copy of its file, the
     * media duration and the ids a chained message stands for.
     */
    data class Extras(
        @get:JvmName("getLocalFilePath")
        val localPath: String? = null,
        val fileName: String? = null,
        @get:JvmName("getLocalFileSize")
        val fileSize: Long = 0L,
        // Media length in milliseconds, -1 when unknown
        val mediaDuration: Long? = null,
        // Media length as "mm:ss"
        val mediaDurationText: String? = null,
        val category: LogCategory? = null,
        val chainedMessageIds: List<String>? = null
    )

    /**
     * The server's card data of a message.
     */
    data class Meta(
        val displayCard: DisplayCard? = null,
        val inputCard: InputCard? = null,
        val hideInput: Boolean? = null,
        // Seconds the typing indicator shows before the message
        val typingDelay: Long? = null
    ) {

        /**
         * A card the operator or bot shows: image, description, elements, links, actions, articles
         * and phrases.
         */
        data class DisplayCard(
            val type: MessageType? = null,
            val image: String? = null,
            val description: String? = null,
            val elements: List<Element>? = null,
            val links: List<Link>? = null,
            // Mutable: actions the app cannot handle are removed before showing
            val actions: MutableList<Action>? = null,
            // Each article is a one-entry map of article id to title
            val articles: List<Any>? = null,
            val isHideLabel: Boolean? = null,
            val phrases: List<Phrase>? = null,
            val linkInfo: LinkInfo? = null
        ) {
            data class Element(
                val id: String? = null,
                val image: String? = null,
                val title: String? = null,
                val subTitle: String? = null,
                val actions: MutableList<Action>? = null
            )

            /**
             * A button: [type] "url" opens [link], "client_action" runs the app's action
             * [clientActionName].
             */
            data class Action(
                val type: String? = null,
                val name: String? = null,
                val label: String? = null,
                val clientActionName: String? = null,
                val link: String? = null
            )

            data class Link(val text: String? = null, val url: String? = null, val icon: String? = null)

            data class Phrase(val text: String? = null)

            data class LinkInfo(val url: String? = null, val thumbnailUrl: String? = null)
        }

        /**
         * An input the visitor answers in the chat. [options] and [timeSlots] stay raw JSON:
         * options are strings or objects ("text"/"id", "value"/"label"/"selected"); time slots are
         * an array or an object keyed by date.
         */
        data class InputCard(
            val type: MessageType? = null,
            val label: String? = null,
            val placeholder: String? = null,
            val value: String? = null,
            val error: List<String>? = null,
            val countryCode: String? = null,
            val options: JsonElement? = null,
            val isMultiple: Boolean? = null,
            val maximumSelection: Int = 0,
            val minimumSelection: Int = 0,
            val selectLabel: String? = null,
            val values: List<Any>? = null,
            val defaultValue: String? = null,
            val level: Int = 0,
            val timeSlots: JsonElement? = null,
            val isTimeZone: Boolean? = null
        )
    }

    /**
     * The visitor's answer to an input card.
     */
    data class RespondedMessage(val values: List<Value>? = null) {

        /**
         * One chosen option; equal when value and label are.
         */
        data class Value(val value: String?, val label: String?) {
            companion object {
                @JvmStatic
                fun getLabels(values: List<Value>): List<String?> = values.map { it.label }
            }
        }
    }

    /**
     * An info row, e.g. [mode] "MISSED_CHAT".
     */
    data class InfoMessage(val mode: String? = null)

    /**
     * [type] is "visitor", "operator" or "bot".
     */
    data class Sender @JvmOverloads constructor(val name: CharSequence, val type: String? = null) {
        val isVisitor: Boolean
            get() = type == "visitor"
    }

    /**
     * The "connected to" banner: its text.
     */
    data class ConnectedBanner(val text: String) {
        companion object {
            @JvmStatic
            fun create(text: String): ConnectedBanner = ConnectedBanner(text)
        }
    }
}
