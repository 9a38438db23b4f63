/*
 * Starts a bot trigger. It picks a bot by context, calls the view model's trigger API, and reports
 * the outcome to the start-chat callbacks under the acknowledgement key. A failed call also clears
 * the view model's pending acknowledgement key.
 */
package com.zoho.livechat.android.modules.messages.ui.viewmodels

import com.zoho.salesiqembed.android.tracking.UTSUtil
import errors.ErrorCode
import extensions.isNotNull
import kotlinx.coroutines.CoroutineScope
import result.SalesIQResult

private class InitiateTriggerContinuation(
    private val viewModel: ChatViewModel,
    private val chatId: String?,
    private val acknowledgementKey: String,
    private val continuation: Boolean
) {

    suspend operator fun invoke(scope: CoroutineScope): SalesIQResult<String> {
        val bot =
            when {
                // With a chat id, the custom_actions bot for that chat is used; otherwise the
                // widget_interaction bot is looked up without a chat.
                chatId.isNotNull() -> UTSUtil.getBot("custom_actions", chatId)
                else -> UTSUtil.getBot("widget_interaction", null)
            }

        // Without a bot id there is nothing to trigger
        val botId = bot?.id ?: return SalesIQResult.failure(SalesIQResult.Error(ErrorCode.BotUnavailable.code))
        // The last argument is the inverse of continuation, so a continuing trigger passes false.
        val initiateTriggerResponse = viewModel.initiateTriggerApi(botId, acknowledgementKey, continuation.not())
        if (initiateTriggerResponse.isSuccess) {
            val data: String = initiateTriggerResponse.data
            viewModel.invokeStartChatCallback(acknowledgementKey)
        }
        if (initiateTriggerResponse.isSuccess.not()) {
            viewModel.invokeStartChatCallbackFailure(acknowledgementKey, initiateTriggerResponse.error)
            // The key is reset only after the failure callback has received it.
            viewModel.acknowledgementKey = null
        }

        // The API result is returned unchanged, whichever branch ran.
        return initiateTriggerResponse
    }
}
