package sessiondomain

import result.SalesIQResult
import sessiondata.SessionRepository

class MessageSync(private val sessionRepository: SessionRepository) {
    /**
     * When messages were last synced from the server (server time); null before the first sync.
     */
    fun getLastSyncTime(): SalesIQResult<Long?> = SalesIQResult.success(sessionRepository.getLastSyncTime())
}
