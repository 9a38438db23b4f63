package app.articles

import com.zoho.livechat.android.modules.knowledgebase.domain.entities.SalesIQResource
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector for the view model's `relatedArticles()` flow.
 *
 * Refreshes the article list on each emission.
 */
internal class RelatedArticlesCollector(
    private val fragment: ArticlesFragment,
) : FlowCollector<List<SalesIQResource.Data>> {
    override suspend fun emit(value: List<SalesIQResource.Data>) {
        handleRelatedArticles(value)
    }

    private suspend fun handleRelatedArticles(list: List<SalesIQResource.Data>) {
        // The emitted list is ignored; the fragment rebuilds the list from its own state.
        fragment.refreshArticles()
    }
}
