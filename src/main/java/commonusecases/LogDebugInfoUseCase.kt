/*
 * Passes a debug entry to the shared repository, which logs it when enabled.
 */
package commonusecases

import commondata.CommonRepository
import debug.DebugInfoData

class LogDebugInfoUseCase(private val commonRepository: CommonRepository) {
    operator fun invoke(debugInfoData: DebugInfoData) = commonRepository.logDebugInfo(debugInfoData)
}
