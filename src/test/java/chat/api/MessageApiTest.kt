/*
 * Checks the visitor message endpoints against the test server from ServerTest. After 55 operator
 * messages, the default fetch returns the newest 50 in ascending order. Paging around the oldest
 * of those then returns it along with its neighbours.
 */
package chat.api

import chatserver.ServerTest
import connection.WmsConnector
import kotlinx.coroutines.runBlocking
import messagesdata.MessagesRemoteDataSource
import network.ApiClient
import org.junit.Assert.assertEquals
import org.junit.Test

class MessageApiTest : ServerTest() {

    @Test
    fun visitorMessagesDefaultToTheNewestFiftyAndPagesAroundAMessage() {
        val (_, chatId) = startConversation()
        WmsConnector.disconnect()
        repeat(55) { post("/operator/conversations/$chatId/messages", mapOf("text" to "m$it")) }
        val conversation = server.store.find(chatId)
        val latest = runBlocking { MessagesRemoteDataSource().getVisitorMessages("shop", conversation.visitorWmsId) }.data!!
        assertEquals(50, latest.size)
        assertEquals("m54", latest.last().message!!.text)
        val around = runBlocking {
            // With 55 posts, m0 to m54, and the newest 50 returned, latest[0] is m5. With the two
            // 1 arguments, the call yields one message on each side: m4, m5, m6.
            ApiClient.create(MessageApi::class.java).getConversationMessages("shop", conversation.id, latest[0].uid, null, null, null, null, 1, 1, null)
        }.body()!!.data!!
        assertEquals(listOf("m4", "m5", "m6"), around.map { it.message!!.text })
    }
}
