/*
 * Tests the chat screen's basic messaging against the test server. One test opens a chat with a
 * question and exchanges text with an operator. Another checks that a message whose meta sets
 * hideInput hides the input area, and a third checks the operator's typing state in the action
 * bar. Operator events are posted through `operator`, and every check waits with await or until
 * because the screen updates asynchronously.
 */
package app.chat.ui

import android.view.View
import com.zoho.livechat.android.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ChatMessagesTest : ChatScreenTest() {

    @Test
    fun opensWithTheQuestionThenShowsSentTextAndTheOperatorsReply() {
        val conversation = open("Where is my order?")
        assertEquals("Chat", screen.get().supportActionBar!!.title)
        assertEquals("Waiting for an operator", views.statusView.text.toString())
        // Right after opening, the question is the only row; startsWith allows for the " / footer"
        // that rows() appends.
        assertTrue(rows().single().startsWith("Where is my order?"))

        send("It is late")
        await { conversation.messages.find { it.message.get("text")?.asString == "It is late" } }
        // The input field is cleared once the text is sent.
        assertEquals("", views.inputField.text.toString())

        operator(conversation, "messages", mapOf("text" to "Let me check", "sender_name" to "Ravi"))
        await { rows().takeIf { it.size == 3 } }
        // substringBefore strips the footer, so only the message texts are compared, oldest first.
        assertEquals(listOf("Where is my order?", "It is late", "Let me check"), rows().map { it.substringBefore(" / ") })
        until { views.statusView.text.toString() == "Connected" }
        assertEquals("Connected to Ravi", views.subtitleView.text.toString())
    }

    @Test
    fun aHideInputMessageHidesTheInputUntilItsReplyButton() {
        val conversation = open()
        // A first operator message moves the chat to Connected before the hideInput message
        // arrives.
        operator(conversation, "messages", mapOf("text" to "Hello"))
        until { views.statusView.text.toString() == "Connected" }
        operator(conversation, "messages", mapOf("text" to "Choose below", "meta" to mapOf("hideInput" to true)))
        until { !shown(views.bottomLayout) }
        // Adapter position 0 is the newest item, because rows() reads positions from itemCount-1
        // down to 0 to get oldest first.
        views.messagesList.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.action_button).performClick()
        assertTrue(shown(views.bottomLayout))
    }

    @Test
    fun showsTheOperatorTypingInTheTitleBar() {
        val conversation = open()
        operator(conversation, "typing", mapOf("typing" to true))
        assertEquals("typing…", await { screen.get().supportActionBar!!.subtitle }.toString())
        operator(conversation, "typing", mapOf("typing" to false))
        until { screen.get().supportActionBar!!.subtitle == null }
        assertNull(screen.get().supportActionBar!!.subtitle)
    }
}
