package app.articles

import extensions.orFalse
import com.zoho.livechat.android.modules.knowledgebase.ui.viewmodels.ArticlesViewModel
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector for the view model's `categoriesSync()` flow.
 *
 * Updates the categories' synced state; marks the categories as loaded when no
 * data was received or the fragment is waiting for it, then clears loading
 * and updates the UI.
 */
internal class CategoriesSyncCollector(
    private val fragment: ArticlesFragment,
) : FlowCollector<ArticlesViewModel.DataSync?> {
    override suspend fun emit(value: ArticlesViewModel.DataSync?) {
        handleCategoriesSync(value)
    }

    private suspend fun handleCategoriesSync(sync: ArticlesViewModel.DataSync?) {
        // A null sync, or a null isSynced, counts as not synced.
        fragment.setCategoriesSynced(sync?.isSynced.orFalse())
        // A null sync does not match gotData == false, so it marks the categories loaded only while
        // the fragment is waiting for it.
        if (sync?.gotData == false || fragment.isWaitingForCategories()) {
            fragment.setCategoriesLoaded(true)
            fragment.updateUi()
        }
        // Loading is cleared on every emission, whether or not the categories were marked loaded.
        fragment.setLoading(false)
        fragment.updateUi()
    }
}
