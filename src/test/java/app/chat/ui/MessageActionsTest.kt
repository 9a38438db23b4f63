/*
 * Tests the long-press actions on message rows. Copy puts the text on the clipboard, and Reply
 * quotes a message and links the reply to its uid. Edit changes the sent text on the server, Retry
 * resends a message that failed while the server was down, and Delete asks for confirmation and
 * then marks the message deleted. Each step waits on both the server's conversation and the rows
 * the list binds.
 */
package app.chat.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MessageActionsTest : ChatScreenTest() {

    @Test
    fun copiesRepliesToAndEditsMessages() {
        val conversation = open()
        operator(conversation, "messages", mapOf("text" to "Your order number?"))
        await { rows().takeIf { it.size == 2 } }

        longPress(2, "Copy")
        assertEquals("Your order number?", clipboard())

        longPress(2, "Reply")
        assertTrue(shown(views.quoteLayout))
        assertEquals("Your order number?", views.messageText.text.toString())
        send("1234")
        val reply = await { conversation.messages.find { it.message.get("text")?.asString == "1234" } }
        // Index 0 on the server is the opening question, so index 1 is the operator's message that
        // was quoted.
        assertEquals(conversation.messages[1].uid, reply.replyTo)
        // The quote bar closes once the reply is sent.
        assertFalse(shown(views.quoteLayout))

        // Waits until the newest item (position 0) has a uniqueID before it is long-pressed.
        await { rows().takeIf { it.size == 3 && fragment.messagesAdapter.getMessages()[0].uniqueID != null } }
        longPress(3, "Edit")
        assertEquals("1234", views.inputField.text.toString())
        send("1235")
        await { reply.takeIf { it.isEdited && it.message.get("text").asString == "1235" } }
        await { rows().takeIf { it[2].startsWith("1235") } }
    }

    @Test
    fun deletesAMessageAndRetriesOneThatFailed() {
        val conversation = open()
        // While down is set, sends fail, and the row's footer ends with "Not sent".
        server.down = true
        send("Anyone?")
        await { rows().takeIf { it.size == 2 && it[1].endsWith("Not sent") } }
        server.down = false
        longPress(2, "Retry")
        val sent = await { conversation.messages.find { it.message.get("text")?.asString == "Anyone?" } }
        await { rows().takeIf { !it[1].endsWith("Not sent") && fragment.messagesAdapter.getMessages()[0].uniqueID != null } }

        longPress(2, "Delete")
        assertEquals("The message will be deleted for everyone in this chat.", dialogText())
        // The positive button confirms the deletion.
        clickDialog()
        await { sent.takeIf { it.isDeleted } }
        await { rows().takeIf { it[1].startsWith("This message was deleted") } }
    }
}
