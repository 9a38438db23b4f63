package app.articles

/**
 * Coroutine continuation that collects the view model's `relatedArticles()`
 * flow and delegates each batch to [RelatedArticlesCollector].
 */
internal class RelatedArticlesContinuation(
    private val fragment: ArticlesFragment,
) {
    /**
     * Suspends for as long as the relatedArticles flow keeps emitting.
     */
    suspend fun collect() {
        fragment.viewModel.relatedArticles().collect(RelatedArticlesCollector(fragment))
    }
}
