package cache

import java.util.concurrent.ConcurrentHashMap

/**
 * Conversation values held in memory: the conversations joined on this connection, and what the
 * app set for the next conversation it starts (custom values, a preferred operator, a start time,
 * the operators to route to).
 */
class ConversationCache {
    private val joinedConversations: MutableSet<String> = ConcurrentHashMap.newKeySet()

    fun getJoinedConversations(): MutableSet<String> = joinedConversations

    fun getCustomValues(): MutableMap<String, String> = customValues

    fun getAttenderId(): String? = attenderId

    fun getStartTime(): Long? = startTime

    fun getAgents(): List<String>? = agents

    companion object {
        val customValues: MutableMap<String, String> = ConcurrentHashMap()

        @Volatile
        var attenderId: String? = null

        @Volatile
        var startTime: Long? = null

        @Volatile
        var agents: List<String>? = null
    }
}
