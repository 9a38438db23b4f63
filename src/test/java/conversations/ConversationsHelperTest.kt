package conversations

import chatserver.ServerTest
import com.zoho.livechat.android.VisitorChat
import com.zoho.livechat.android.modules.messages.ui.viewmodels.ChatViewModel
import com.zoho.livechat.android.ui.activities.ChatActivity
import com.zoho.livechat.android.utils.LiveChatUtil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import results.CallbackResult

class ConversationsHelperTest : ServerTest() {

    @Test
    fun startsChatWithQuestionAndDepartment() {
        val activity = activity()
        var result: CallbackResult<VisitorChat>? = null
        ConversationsHelper.startChat("Where is my order?", null, "Sales") { result = it }
        val intent = await { shadowOf(activity).nextStartedActivity }
        assertEquals(ChatActivity::class.java.name, intent.component!!.className)
        assertEquals("7", intent.getStringExtra("department_id"))
        val acknowledgementKey = intent.getStringExtra("acknowledgement_key")!!
        // What the chat screen does with the extras
        addChat(acknowledgementKey)
        ChatViewModel().startNewConversation(acknowledgementKey, "7", 1, intent.getStringExtra("question"), null, false)
        val chat = await { result }.data!!
        val conversation = server.store.find(acknowledgementKey)
        assertEquals("Where is my order?", conversation.messages[0].message.get("text").asString)
        assertEquals("Sales", conversation.department.name)
        assertEquals(conversation.chatId, chat.chatId)
        assertEquals(conversation.id, LiveChatUtil.getChat(conversation.chatId).visitorid)
    }
}
