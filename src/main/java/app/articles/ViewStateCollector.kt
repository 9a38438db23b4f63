package app.articles

import com.zoho.livechat.android.modules.knowledgebase.ui.viewmodels.ArticlesViewModel
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector for the view model's view state.
 *
 * Updates the UI and refreshes the article list with the loader shown.
 */
internal class ViewStateCollector(
    private val fragment: ArticlesFragment,
) : FlowCollector<ArticlesViewModel.ViewState> {
    override suspend fun emit(value: ArticlesViewModel.ViewState) {
        handleViewState(value)
    }

    private suspend fun handleViewState(state: ArticlesViewModel.ViewState) {
        // The UI updates before the article refresh so the loader shows against the current state.
        fragment.updateUi()
        fragment.refreshArticles(showLoader = true)
    }
}
