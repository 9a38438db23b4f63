/*
 * Sends collected app logs as a text-file attachment in a chat. The log lines are joined, written
 * to a file through the view model, and handed to sendMessage as a File message in the app-logs
 * category. Any exception is caught and logged, so nothing reaches the caller.
 */
package com.zoho.livechat.android.modules.messages.ui.viewmodels

import app.livechat.state.LiveChatHolder
import category.LogCategory
import com.zoho.livechat.android.R
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.utils.FileNameUtils
import com.zoho.livechat.android.utils.LiveChatUtil
import extensions.isNotNull
import kotlinx.coroutines.CoroutineScope

private class SendLogContinuation(
    private val logs: ArrayList<String>,
    private val model: ChatViewModel,
    private val chatId: String,
    private val acknowledgementKey: String,
    private val visitorId: String
) {

    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            // This single elapsed-time value feeds both the file name and the client message id,
            // which ties the file to the message.
            val now = LiveChatHolder.getElapsedTime()
            val builder = StringBuilder()
            // Entries are appended as they are, with no separator, so any line breaks must already
            // be in the strings.
            for (logEntry in logs) {
                builder.append(logEntry)
            }

            // Uses a fixed name when no application is available; this title also becomes the
            // attachment's display name.
            val defaultTitle =
                MobilistenInitProvider.getApplication()?.getString(R.string.app_logs_file_name) ?: "app_logs.txt"
            val file =
                model.writeStringToFile(builder, FileNameUtils.getFileName(defaultTitle, now))

            // Sending is skipped when there were no logs, or when the write produced no file or an
            // empty one.
            if (builder.isNotEmpty() && file.isNotNull() && file.length() > 0) {
                val fileSize = file.length()

                // The attachment carries the display title, while extras hold the real path, file
                // name and size on disk.
                model.sendMessage(
                    acknowledgementKey,
                    chatId,
                    visitorId,
                    null,
                    messageType = Message.MessageType.File,
                    clientMessageId = now.toString(),
                    attachment = Message.Attachment(
                        fileSize = fileSize,
                        fileName = defaultTitle,
                        fileType = "text/plain",
                        fileMimeType = "text/plain"
                    ),
                    extras = Message.Extras(localPath = file.absolutePath, fileName = file.name, fileSize = fileSize, category = LogCategory.AppLogs),
                    file = file)
            }
        } catch (e: Throwable) {
            // Catching Throwable means that errors from writing or sending are only logged.
            LiveChatUtil.log(e)
        }
    }
}
