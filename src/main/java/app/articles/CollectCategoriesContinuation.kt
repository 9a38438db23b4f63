package app.articles

/**
 * Coroutine continuation that collects the view model's `categories()` flow
 * and delegates each value to [CollectCategoriesCollector].
 */
internal class CollectCategoriesContinuation(
    private val fragment: ArticlesFragment,
) {
    /**
     * Suspends for as long as the categories flow keeps emitting.
     */
    suspend fun collect() {
        fragment.viewModel.categories().collect(CollectCategoriesCollector(fragment))
    }
}
