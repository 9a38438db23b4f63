package app.articles

import extensions.orFalse
import com.zoho.livechat.android.modules.knowledgebase.ui.viewmodels.ArticlesViewModel
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector for the view model's `secondDataSync()` flow.
 *
 * Updates the second synced state; marks the second data as loaded when no
 * data was received or the fragment is waiting for it, then clears loading
 * and updates the UI.
 */
internal class SecondDataSyncCollector(
    private val fragment: ArticlesFragment,
) : FlowCollector<ArticlesViewModel.DataSync?> {
    override suspend fun emit(value: ArticlesViewModel.DataSync?) {
        handleSecondDataSync(value)
    }

    private suspend fun handleSecondDataSync(sync: ArticlesViewModel.DataSync?) {
        // A null sync, or a null isSynced, counts as not second-synced.
        fragment.setSecondDataSynced(sync?.isSynced.orFalse())
        // A null sync does not match gotData == false, so it marks second data loaded only while
        // the fragment is waiting for it.
        if (sync?.gotData == false || fragment.isWaitingForSecondData()) {
            fragment.setSecondDataLoaded(true)
            fragment.updateUi()
        }
        // Loading is cleared on every emission, whether or not second data was marked loaded.
        fragment.setLoading(false)
        fragment.updateUi()
    }
}
