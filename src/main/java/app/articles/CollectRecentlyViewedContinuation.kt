package app.articles

/**
 * Coroutine continuation that collects the view model's `recentlyViewed()`
 * flow and delegates each batch to [RecentlyViewedCollector].
 */
internal class CollectRecentlyViewedContinuation(
    private val fragment: ArticlesFragment,
) {
    /**
     * Suspends for as long as the recentlyViewed flow keeps emitting.
     */
    suspend fun collect() {
        fragment.viewModel.recentlyViewed().collect(RecentlyViewedCollector(fragment))
    }
}
