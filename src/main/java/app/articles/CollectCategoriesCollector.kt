package app.articles

import extensions.isNotNull
import com.zoho.livechat.android.modules.knowledgebase.domain.entities.SalesIQResource
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector for the view model's `categories()` flow.
 *
 * On each emission:
 * - Updates the categories-loaded state from the view model's `categoriesSync()`.
 * - When at the root category on the first page with a non-empty list, calls
 *   the view model's `setAutoLoad(true)`.
 * - Calls [ArticlesFragment.onCategoriesReceived] when the list is non-null.
 */
internal class CollectCategoriesCollector(
    private val fragment: ArticlesFragment,
) : FlowCollector<List<SalesIQResource.Category>?> {
    override suspend fun emit(value: List<SalesIQResource.Category>?) {
        handleCategories(value)
    }

    private suspend fun handleCategories(list: List<SalesIQResource.Category>?) {
        // Categories-loaded state updates on every emission, including a null list.
        fragment.setCategoriesLoaded(fragment.viewModel.categoriesSync().value.isNotNull())
        if (list != null) {
            // Auto-load turns on only at the root category, before page 1, with at least one
            // category; an empty list leaves it unchanged.
            if (fragment.isRootCategory() &&
                fragment.viewModel.currentPage() < 1 &&
                list.isNotEmpty()
            ) {
                fragment.viewModel.setAutoLoad(true)
            }
            // A null list skips this callback, while an empty list still reaches it.
            fragment.onCategoriesReceived()
        }
    }
}
