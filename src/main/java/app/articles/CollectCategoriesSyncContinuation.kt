package app.articles

/**
 * Coroutine continuation that collects the view model's `categoriesSync()`
 * flow and delegates each value to [CategoriesSyncCollector].
 */
internal class CollectCategoriesSyncContinuation(
    private val fragment: ArticlesFragment,
) {
    /**
     * Suspends for as long as the categoriesSync flow keeps emitting.
     */
    suspend fun collect() {
        fragment.viewModel.categoriesSync().collect(CategoriesSyncCollector(fragment))
    }
}
