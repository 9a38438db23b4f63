package app.articles

import extensions.isNotNull
import com.zoho.livechat.android.modules.knowledgebase.domain.entities.SalesIQResource
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector for the view model's `articles()` flow.
 *
 * For each batch:
 * - Passes the article ids to `loadArticles` if a category id is set.
 * - Syncs the data-loaded state and the category UI.
 */
internal class CollectArticlesCollector(
    private val fragment: ArticlesFragment,
) : FlowCollector<List<SalesIQResource.Data>> {
    override suspend fun emit(value: List<SalesIQResource.Data>) {
        handleArticles(value)
    }

    private suspend fun handleArticles(list: List<SalesIQResource.Data>) {
        // Article ids are forwarded only when a category id is set; a null or empty id skips the
        // load but still updates the loaded state and category UI.
        if (!fragment.categoryId.isNullOrEmpty()) {
            fragment.viewModel.loadArticles(list.map { it.id }, fragment.categoryId)
        }
        // Loaded state is read from the dataSync flow's current value, so a null sync value marks
        // data as not loaded.
        fragment.setDataLoaded(fragment.viewModel.dataSync().value.isNotNull())
        fragment.refreshCategoryUi()
    }
}
