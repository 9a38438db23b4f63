package category

/**
 * What a shared file is: the app's logs, an attachment or a voice note.
 */
enum class LogCategory {
    AppLogs,
    Attachment,
    VoiceNote
}
