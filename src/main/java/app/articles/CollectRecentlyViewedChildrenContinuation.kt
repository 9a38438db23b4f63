package app.articles

/**
 * Coroutine continuation that collects the view model's
 * `recentlyViewedChildren()` flow and delegates each batch to
 * [RecentlyViewedChildrenCollector].
 */
internal class CollectRecentlyViewedChildrenContinuation(
    private val fragment: ArticlesFragment,
) {
    /**
     * Suspends for as long as the recentlyViewedChildren flow keeps emitting.
     */
    suspend fun collect() {
        fragment.viewModel.recentlyViewedChildren().collect(RecentlyViewedChildrenCollector(fragment))
    }
}
