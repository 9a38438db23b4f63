/*
 * Reacts to one local broadcast on behalf of a chat fragment. It reads the intent's "message"
 * extra and runs the matching branch, which reloads chat records on the IO dispatcher, replaces
 * the fragment's chat and chat id, and toggles views, timers and the adapter. The "refreshchat"
 * path first works out which chat the broadcast concerns, by chat id and then by conversation id,
 * then refreshes the view model and adapter, and finally applies one sub-action picked by which
 * extras are present. Other actions are handed to private helpers for triggered chats, the
 * end-chat timer, typing, socket reconnects and network changes. Each instance is bound to a
 * single intent and fragment, and handle must be called from a coroutine.
 */
package app.chat.ui

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zoho.livechat.android.R
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.conversations.data.local.WaitingChatDetails
import com.zoho.livechat.android.provider.ChatTimerProvider
import com.zoho.livechat.android.utils.ColorUtils
import com.zoho.livechat.android.utils.LiveChatUtil
import dialogs.DialogUtils
import app.livechat.requests.TranslationConsentRequest
import app.livechat.state.NetworkStateUtil
import waitingchats.WaitingChatStore
import utils.ToolbarUtil
import app.livechat.ui.ValueUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Handles a broadcast received by [ChatFragment], dispatching on the intent's "message" extra
 * and updating the fragment's UI state directly.
 */
internal class ChatBroadcastHandler(
    private val intent: Intent,
    private val fragment: ChatFragment,
) {
    /**
     * Branches are tested in order and only the first match runs. Every comparison ignores case
     * except "triggered_chat", which must match exactly. A null action matches no branch, although
     * it can still reach the status-4 check further down.
     */
    suspend fun handle() {
        val action = intent.getStringExtra("message")
        if (action?.equals("refreshchat", ignoreCase = true) == true) {
            val chid = intent.getStringExtra("chid")
            val conversationID = intent.getStringExtra("conversation_id")
            val prevStatus = fragment.salesIQChat?.status
            // The refresh does nothing unless the broadcast names a chat id or a conversation id.
            // prevStatus is captured before any reload so that a status change can be detected
            // further down.
            if (!ValueUtils.isNotNull(chid) && !ValueUtils.isNotNull(conversationID)) return

            // Adopts the broadcast's chat when it matches the open chat id. It also adopts it when
            // no chat id is set yet, the current chat is the "temp_chid" placeholder or a
            // triggered chat, and no form context has started. Example: chatId is null, the
            // current chid is "temp_chid" and the broadcast chid is "X", so the record for "X" is
            // loaded and chatId takes its chid.
            if ((ValueUtils.isNotNull(fragment.chatId) && fragment.chatId == chid) ||
                (fragment.chatId == null &&
                    (fragment.salesIQChat?.chid?.equals("temp_chid", ignoreCase = true) == true ||
                        fragment.salesIQChat?.isTriggeredChat == true) &&
                    !LiveChatUtil.isFormContextStarted())
            ) {
                // A transcript-mail broadcast skips this reload and does not change the current
                // chat id; it is handled by the sentmail branch below.
                if (!intent.hasExtra("sentmail")) {
                    val incomingChat = loadChat(chid)
                    // A null lookup keeps the previous chat rather than clearing it.
                    if (incomingChat != null) fragment.salesIQChat = incomingChat
                    LiveChatUtil.setCurrentChatID(chid)
                    if (ValueUtils.isNotNull(fragment.salesIQChat) && ValueUtils.isNotNull(fragment.salesIQChat?.chid)) {
                        fragment.chatId = fragment.salesIQChat?.chid
                    }
                }
            }

            // Reload the chat by conversation id when the broadcast targets the open conversation
            if (!conversationID.isNullOrEmpty()) {
                // The acknowledgement-key comparison is case-sensitive, while the comparison with
                // the chat's convID ignores case.
                if ((ValueUtils.isNotNull(fragment.acknowledgementKeyValue()) && fragment.acknowledgementKeyValue() == conversationID) ||
                    (ValueUtils.isNotNull(fragment.salesIQChat) &&
                        fragment.salesIQChat?.convID.equals(conversationID, ignoreCase = true))
                ) {
                    val conversationChat = withContext(Dispatchers.IO) { LiveChatUtil.getChatFromConvID(conversationID) }
                    if (conversationChat != null) fragment.salesIQChat = conversationChat
                    if (ValueUtils.isNotNull(fragment.salesIQChat) && ValueUtils.isNotNull(fragment.salesIQChat?.chid)) {
                        fragment.chatId = fragment.salesIQChat?.chid
                    }
                }
            }

            // Reloads again when the broadcast chid equals the chid of the chat chosen above, so
            // the title is set from the latest stored record.
            if (ValueUtils.isNotNull(fragment.salesIQChat) && chid.equals(fragment.salesIQChat?.chid, ignoreCase = true)) {
                val reloadedChat = loadChat(chid)
                if (reloadedChat != null) fragment.salesIQChat = reloadedChat
                fragment.setTitleFromChat()
            }

            if (ValueUtils.isNotNull(fragment.salesIQChat)) {
                // The view model gets the current conversation and chat ids on every refresh, and
                // the adapter always gets the chat. A full redraw happens only when the status
                // differs from prevStatus, which includes a change from null when no chat was
                // loaded before.
                fragment.viewModel.setAndRefreshCurrentConversationData(
                    fragment.salesIQChat!!.convID,
                    fragment.salesIQChat!!.chid,
                )
                fragment.messagesAdapter?.setChat(fragment.salesIQChat)
                if (prevStatus != fragment.salesIQChat?.status) {
                    fragment.messagesAdapter?.notifyDataSetChanged()
                }
            }

            // Sub-actions apply only to the chat named by chid. Extras are checked in a fixed
            // order: endchat, then sentmail, then StartWaitingTimer, then EndWaitingTimer or
            // show_connected_to_banner, and otherwise a plain view update. The return at the end
            // skips the offlinecase handling below.
            if (ValueUtils.isNotNull(fragment.salesIQChat) && chid.equals(fragment.salesIQChat?.chid, ignoreCase = true)) {
                if (intent.hasExtra("endchat")) {
                    // Ending the chat hides the container, cancels the waiting, end-chat and queue
                    // timers and hides the keyboard before the views redraw and onChatEnded runs.
                    fragment.viewModel.resetMessageActionState()
                    fragment.chatViewHolder.getContainerLayout().visibility = View.GONE
                    fragment.waitingTimer()?.cancel()
                    fragment.endChatTimer()?.cancel()
                    fragment.queueTimer()?.cancel()
                    LiveChatUtil.hideKeyboard(fragment.chatViewHolder.getInputField())
                    fragment.updateViews()
                    fragment.messagesAdapter?.notifyDataSetChanged()
                    fragment.onChatEnded()
                } else if (intent.hasExtra("sentmail")) {
                    // A true value selects the sent message and false selects the failure message.
                    val messageRes = if (intent.getBooleanExtra("sentmail", false)) {
                        R.string.transcript_mail_sent
                    } else {
                        R.string.transcript_mail_failed
                    }
                    Toast.makeText(fragment.context, messageRes, Toast.LENGTH_SHORT).show()
                    fragment.refreshChatList()
                } else if (intent.hasExtra("StartWaitingTimer")) {
                    // The waiting timer starts only when both the chat's start time and the
                    // configured waiting time are above zero. Otherwise, if the chat cannot show
                    // the queue, the queue panel is hidden and its timer stopped. Example: a start
                    // time of 0 falls through to the queue check.
                    fragment.salesIQChat?.let { chat ->
                        if (chat.waitingTimerStartTime > 0L && LiveChatUtil.getChatWaitingTime() > 0L) {
                            fragment.startWaitingTimer(chat.waitingTimerStartTime, LiveChatUtil.getChatWaitingTime())
                        } else if (!chat.canShowQueue()) {
                            fragment.chatViewHolder.getQueueLayout().visibility = View.GONE
                            fragment.queueTimer()?.cancel()
                        }
                    }
                    fragment.updateViews()
                } else if (intent.hasExtra("EndWaitingTimer") || intent.hasExtra("show_connected_to_banner")) {
                    // Both extras can arrive together. The waiting timer is cancelled first, then
                    // the views update, and the banner is shown only when attender_name is
                    // non-null.
                    if (intent.hasExtra("EndWaitingTimer")) {
                        fragment.waitingTimer()?.cancel()
                    }
                    fragment.updateViews()
                    if (intent.hasExtra("show_connected_to_banner") &&
                        ValueUtils.isNotNull(intent.getStringExtra("attender_name"))
                    ) {
                        fragment.showConnectedToBanner(true, intent.getStringExtra("attender_name"))
                    }
                } else {
                    fragment.updateViews()
                }
                // Runs after whichever sub-action above was taken.
                if (intent.getBooleanExtra("istranslated", false)) {
                    showTranslationConsentDialog()
                }
                return
            }
            // Reached only when the broadcast chid is not the current chat's. The fragment's chat
            // is replaced by the lookup result, which may be null, and this lookup runs on the
            // calling dispatcher.
            if (intent.hasExtra("offlinecase")) {
                fragment.salesIQChat = LiveChatUtil.getChat(chid)
                fragment.updateViews()
            }
        } else if (ValueUtils.isNotNull(action) && action.equals("refreshchatlist", ignoreCase = true)) {
            fragment.refreshChatList()
            fragment.refreshMessages()
        } else if (action.equals("appstatus", ignoreCase = true)) {
            fragment.onAppStatus()
        } else if (action != null && action == "triggered_chat") {
            handleTriggeredChat()
        } else if (action.equals("validate_conversation_for_deletion", ignoreCase = true)) {
            // The deletion check is launched in the fragment's lifecycle scope, so handle returns
            // without waiting for it.
            fragment.lifecycleScope.launch { fragment.validateConversationForDeletion() }
        } else if (fragment.salesIQChat?.status == 4) {
            return
        } else if (action.equals("closeui", ignoreCase = true)) {
            // Any throwable from finishing the activity is logged rather than propagated.
            try { fragment.activity?.finish() } catch (e: Throwable) { LiveChatUtil.log(e) }
        } else if (action.equals("checkandshareScreenshot", ignoreCase = true)) {
            fragment.shareScreenshot()
        } else if (action.equals("setTitle", ignoreCase = true)) {
            fragment.setTitleFromChat()
        } else if (action.equals("chattimerstart", ignoreCase = true)) {
            // The timer values arrive as string extras and are parsed here. A "refreshchat"
            // broadcast for the same chid follows, so the refresh branch above runs on its
            // delivery; it is sent only when the application instance is available.
            val startTime = ValueUtils.parseLong(intent.getStringExtra("endtimerstart"))
            val duration = ValueUtils.parseInt(intent.getStringExtra("endtimertime"))
            val chid = intent.getStringExtra("chid")
            fragment.startChatTimer(startTime, duration)
            val refreshIntent = Intent("receivelivechat")
            refreshIntent.putExtra("message", "refreshchat")
            refreshIntent.putExtra("chid", chid)
            MobilistenInitProvider.getApplication()?.let {
                LocalBroadcastManager.getInstance(it).sendBroadcast(refreshIntent)
            }
        } else if (action.equals("endchattimer", ignoreCase = true)) {
            handleEndChatTimer()
        } else if (action.equals("ontyping", ignoreCase = true)) {
            handleTyping()
        } else if (action.equals("wmsconnect", ignoreCase = true)) {
            handleWmsConnect()
        } else if (action.equals("networkstatus", ignoreCase = true)) {
            handleNetworkStatus()
        }
    }

    /**
     * Runs the lookup on the IO dispatcher; callers treat a null result as "keep the current
     * chat".
     */
    private suspend fun loadChat(chid: String?): SalesIQChat? = withContext(Dispatchers.IO) {
        LiveChatUtil.getChat(chid)
    }

    /**
     * Builds the consent dialog. The "lang" extra is passed to the consent request on both
     * buttons, and the dialog cannot be dismissed without choosing.
     */
    private fun showTranslationConsentDialog() {
        val lang = intent.getStringExtra("lang")
        val message = SpannableString(fragment.getString(R.string.translation_dialog_message))
        val policyText = fragment.getString(R.string.translation_policy_link)
        val policyUrl = LiveChatUtil.getGoogleTranslateConsentPolicyUrl()
        val dialogMessage: SpannableString
        // With a policy URL, a space and the link text are appended. Both spans run from
        // message.length + 1 to the end, so only the link text is clickable and accent-coloured.
        // Example: a 20-character message with the link "Policy" gets spans over 21..27.
        if (!TextUtils.isEmpty(policyUrl)) {
            dialogMessage = SpannableString("$message $policyText")
            dialogMessage.setSpan(
                object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        fragment.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(policyUrl)))
                    }
                },
                message.length + 1,
                dialogMessage.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
            dialogMessage.setSpan(
                ForegroundColorSpan(ColorUtils.getAccentColor(fragment.activity)),
                message.length + 1,
                dialogMessage.length,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE,
            )
        } else {
            dialogMessage = message
        }
        val buttonColor = ColorUtils.getAttrColor(fragment.activity, R.attr.dialog_negative_color)
        DialogUtils.showAlertDialog(
            fragment.activity,
            fragment.getString(R.string.translation_dialog_title),
            dialogMessage,
            fragment.getString(R.string.translation_allow),
            DialogInterface.OnClickListener { _, _ ->
                if (LiveChatUtil.getGoogleTranslateConsentConfig() == 2) {
                    // Allow sends a positive consent only when the consent config equals 2; with
                    // any other value the click sends nothing, while deny sends a negative consent
                    // on every click.
                    TranslationConsentRequest(fragment.salesIQChat?.visitorid, lang, true).send()
                }
            },
            negativeButtonText = fragment.getString(R.string.translation_deny),
            negativeButtonListener = DialogInterface.OnClickListener { _, _ ->
                TranslationConsentRequest(fragment.salesIQChat?.visitorid, lang, false).send()
            },
            negativeButtonColor = buttonColor,
            isCancelable = false,
        )
    }

    /**
     * Handles a triggered chat in one of three ways. With has_to_wait, the bot details are stored
     * under the acknowledgement key and the fragment waits. With a forced load or a non-empty
     * acknowledgement key extra, the chat is loaded immediately. Otherwise, it loads only if the
     * stored bot id matches or the trigger is intelligent.
     */
    private suspend fun handleTriggeredChat() {
        val botId = intent.getStringExtra("bot_id")
        val botName = intent.getStringExtra("bot_name")
        val isIntelligentTrigger = intent.getBooleanExtra("is_intelligent_trigger", false)
        LiveChatUtil.log("AnnonId 1 ChatFragment received " + botId + " " + WaitingChatStore.get(fragment.acknowledgementKeyValue()) + " " + intent.getBooleanExtra("has_to_wait", false))
        // The stored entry lets a later broadcast for the same bot resume the load through the
        // matching branch below.
        if (intent.getBooleanExtra("has_to_wait", false)) {
            WaitingChatStore.put(
                fragment.acknowledgementKeyValue(),
                WaitingChatDetails(botId, botName, isIntelligentTrigger),
            )
            fragment.awaitChatWaiting()
            return
        }
        if (intent.getBooleanExtra("must_force_load_triggered_chat", false) ||
            !(intent.getStringExtra("acknowledgement_key").isNullOrEmpty())
        ) {
            fragment.loadTriggeredChat(intent.getStringExtra("acknowledgement_key"))
        } else if ((WaitingChatStore.get(fragment.acknowledgementKeyValue())?.botId == botId) || isIntelligentTrigger) {
            WaitingChatStore.remove(fragment.acknowledgementKeyValue())
            fragment.loadTriggeredChat(fragment.acknowledgementKeyValue())
            fragment.waitingJob()?.cancel()
            fragment.chatViewHolder.getInputField()?.isEnabled = true
            fragment.chatViewHolder.getInputContainer().alpha = 1.0f
        }
    }

    /**
     * Acts only when the chat id or the acknowledgement key matches, compared case-sensitively.
     * The lookup uses the chat id when it matches and the conversation id otherwise. The chat is
     * then re-fetched by its chid, and the end-chat timer is stopped for that chid unless no chat
     * was found.
     */
    private suspend fun handleEndChatTimer() {
        val intentChatId = intent.getStringExtra("chat_id")
        val intentAcknowledgementKey = intent.getStringExtra("acknowledgement_key")
        if ((fragment.chatId != null && fragment.chatId.equals(intentChatId)) ||
            (fragment.acknowledgementKeyValue() != null && fragment.acknowledgementKeyValue().equals(intentAcknowledgementKey))
        ) {
            fragment.chatViewHolder.getContainerLayout().visibility = View.GONE
            fragment.endChatTimer()?.cancel()
            val chat: SalesIQChat?
            if (!fragment.chatId.isNullOrEmpty() && fragment.chatId == intentChatId) {
                chat = withContext(Dispatchers.IO) { LiveChatUtil.getChat(fragment.chatId) }
            } else {
                chat = LiveChatUtil.getChatFromConvID(intentAcknowledgementKey)
            }
            fragment.salesIQChat = chat
            // The second lookup uses the chid from the first, so the fragment ends up holding the
            // record fetched by chid.
            fragment.salesIQChat = withContext(Dispatchers.IO) { LiveChatUtil.getChat(fragment.salesIQChat?.chid) }
            fragment.salesIQChat?.let { ChatTimerProvider.endChatTimerAsync(it.chid) }
            fragment.refreshChatList()
        }
    }

    /**
     * The typing subtitle shows only when chid matches the chat's rchatid (ignoring case), typing
     * is true, and the status is neither 4 nor 3. Every other event clears the subtitle, including
     * events for other chats.
     */
    private fun handleTyping() {
        val chid = intent.getStringExtra("chid")
        val isTyping = intent.getBooleanExtra("typing", false)
        if (ValueUtils.isNotNull(fragment.salesIQChat)) {
            val isCurrentChat = chid != null && chid.equals(fragment.salesIQChat?.rchatid, ignoreCase = true)
            if (isCurrentChat && isTyping &&
                fragment.salesIQChat?.status != 4 &&
                fragment.salesIQChat?.status != 3
            ) {
                fragment.toolbar()?.let { ToolbarUtil.setSubtitle(it, R.string.typing_status) }
                return
            }
        }
        fragment.toolbar()?.subtitle = null
    }

    /**
     * Resets the connection flag, the banner and the subtitle, then shows the offline card when
     * there is no network. When connected, it hides the card, syncs the transcript as a
     * non-initial call and re-renders any messages already held.
     */
    private fun handleWmsConnect() {
        // The connection flag and connected banner are reset before the connection check.
        fragment.setWmsConnected(false)
        fragment.hideConnectedBanner()
        fragment.supportActionBar()?.subtitle = null
        fragment.refreshChatList()
        if (!NetworkStateUtil.isConnected()) {
            fragment.chatViewHolder.getCardLayout().visibility = View.VISIBLE
        } else {
            fragment.chatViewHolder.getCardLayout().visibility = View.GONE
            // Syncs when a visitor id is present or the chat has status 7.
            if (ValueUtils.isNotNull(fragment.salesIQChat?.visitorid) || fragment.salesIQChat?.status == 7) {
                fragment.viewModel.syncMessagesTranscript(
                    startId = null,
                    acknowledgementKey = fragment.salesIQChat!!.convID,
                    chatId = fragment.salesIQChat!!.chid,
                    initialMessagesOrder = null,
                    isInitialChatApiCall = false,
                )
            }
            // A null snapshot skips rendering.
            val messages = fragment.viewModel.messagesStateFlow.value ?: return
            fragment.renderMessages(messages)
        }
    }

    /**
     * Unlike handleWmsConnect, this refreshes the messages first and leaves the connection flag
     * untouched. The sync counts as an initial call until the view model reports that its first
     * transcript call has completed.
     */
    private suspend fun handleNetworkStatus() {
        fragment.refreshMessages()
        if (!NetworkStateUtil.isConnected()) {
            fragment.chatViewHolder.getCardLayout().visibility = View.VISIBLE
        } else {
            fragment.chatViewHolder.getCardLayout().visibility = View.GONE
            if (ValueUtils.isNotNull(fragment.salesIQChat?.visitorid) || fragment.salesIQChat?.status == 7) {
                fragment.viewModel.syncMessagesTranscript(
                    startId = null,
                    acknowledgementKey = fragment.salesIQChat?.convID,
                    chatId = fragment.salesIQChat!!.chid,
                    initialMessagesOrder = null,
                    isInitialChatApiCall = !fragment.viewModel.isInitialTranscriptCallCompleted,
                )
            }
            // Renders the latest messages snapshot; a null snapshot skips rendering.
            val messages = fragment.viewModel.messagesStateFlow.value ?: return
            fragment.renderMessages(messages)
        }
    }
}
