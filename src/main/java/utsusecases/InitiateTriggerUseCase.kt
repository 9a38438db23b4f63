package utsusecases

import com.zoho.livechat.android.modules.uts.data.UTSRepository

class InitiateTriggerUseCase(private val repository: UTSRepository) {
    /**
     * Opens the triggered conversation; the result is its chat id.
     */
    suspend operator fun invoke(acknowledgementKey: String?, chatId: String, isFromTrigger: Boolean) =
        repository.initiateTrigger(acknowledgementKey, chatId, isFromTrigger)
}
