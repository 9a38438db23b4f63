package config

import com.google.gson.annotations.SerializedName

/**
 * The app's chat form as the server sends it: its [type] ("conversation" for a conversational
 * form) and its first question, whose [Question.key] names the visitor detail it asks for
 * ("visitor_name", "visitor_email", "visitor_phone").
 */
data class FormConfiguration(@SerializedName("type") val type: String?, @SerializedName("content") val content: Content?) {
    data class Content(@SerializedName("question") val question: Question?)

    data class Question(@SerializedName("key") val key: String?)
}
