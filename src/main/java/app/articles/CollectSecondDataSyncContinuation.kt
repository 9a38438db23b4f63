package app.articles

/**
 * Coroutine continuation that collects the view model's `secondDataSync()`
 * flow and delegates each value to [SecondDataSyncCollector].
 */
internal class CollectSecondDataSyncContinuation(
    private val fragment: ArticlesFragment,
) {
    /**
     * Suspends for as long as the secondDataSync flow keeps emitting.
     */
    suspend fun collect() {
        fragment.viewModel.secondDataSync().collect(SecondDataSyncCollector(fragment))
    }
}
