package app.articles

/**
 * Coroutine continuation that collects the view model's `articles()` flow
 * and delegates each batch to [CollectArticlesCollector].
 */
internal class CollectArticlesContinuation(
    private val fragment: ArticlesFragment,
) {
    /**
     * Suspends for as long as the articles flow keeps emitting.
     */
    suspend fun collect() {
        fragment.viewModel.articles().collect(CollectArticlesCollector(fragment))
    }
}
