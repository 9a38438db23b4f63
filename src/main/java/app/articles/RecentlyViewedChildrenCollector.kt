package app.articles

import extensions.orTrue
import com.zoho.livechat.android.modules.knowledgebase.domain.entities.SalesIQResource
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector for the view model's `recentlyViewedChildren()` flow.
 *
 * Sets the loading state from whether the recently viewed list is empty and
 * refreshes the article list.
 */
internal class RecentlyViewedChildrenCollector(
    private val fragment: ArticlesFragment,
) : FlowCollector<List<SalesIQResource.Data>> {
    override suspend fun emit(value: List<SalesIQResource.Data>) {
        handleRecentlyViewedChildren(value)
    }

    private suspend fun handleRecentlyViewedChildren(list: List<SalesIQResource.Data>) {
        // The emitted list is ignored; loading follows the fragment's own emptiness check, where a
        // null result counts as empty.
        fragment.setLoading(fragment.isRecentlyViewedEmpty().orTrue())
        fragment.refreshArticles()
    }
}
