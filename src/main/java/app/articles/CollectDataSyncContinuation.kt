package app.articles

/**
 * Coroutine continuation that collects the view model's `dataSync()` flow
 * and delegates each value to [DataSyncCollector].
 */
internal class CollectDataSyncContinuation(
    private val fragment: ArticlesFragment,
) {
    /**
     * Suspends for as long as the dataSync flow keeps emitting.
     */
    suspend fun collect() {
        fragment.viewModel.dataSync().collect(DataSyncCollector(fragment))
    }
}
