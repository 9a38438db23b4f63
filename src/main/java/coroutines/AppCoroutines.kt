package coroutines

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.sync.Mutex

/**
 * The library's app-wide coroutine scope, for work that outlives a screen, and its shared locks.
 */
object AppCoroutines {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @JvmStatic
    fun getScope(): CoroutineScope = scope

    object Locks {
        private val conversationMutex = Mutex()

        /**
         * Serialises the writes that follow an opened or left conversation.
         */
        @JvmStatic
        fun getConversationMutex(): Mutex = conversationMutex
    }
}
