package app.articles

import extensions.orFalse
import com.zoho.livechat.android.modules.knowledgebase.ui.viewmodels.ArticlesViewModel
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector for the view model's `dataSync()` flow.
 *
 * Updates the synced state; marks the data as loaded when no data was received
 * or the fragment is waiting for data, then clears loading and updates the UI.
 */
internal class DataSyncCollector(
    private val fragment: ArticlesFragment,
) : FlowCollector<ArticlesViewModel.DataSync?> {
    override suspend fun emit(value: ArticlesViewModel.DataSync?) {
        handleDataSync(value)
    }

    private suspend fun handleDataSync(sync: ArticlesViewModel.DataSync?) {
        // A null sync, or a null isSynced, counts as not synced.
        fragment.setDataSynced(sync?.isSynced.orFalse())
        // A null sync does not match gotData == false, so it marks data loaded only while the
        // fragment is waiting for data.
        if (sync?.gotData == false || fragment.isWaitingForData()) {
            fragment.setDataLoaded(true)
            fragment.updateUi()
        }
        // Loading is cleared on every emission, whether or not data was marked loaded.
        fragment.setLoading(false)
        fragment.updateUi()
    }
}
