package app.articles

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle

/**
 * Coroutine continuation that collects the view model's `relatedArticles()`
 * flow inside `lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED)`.
 *
 * Scoped to the Fragment's own lifecycle.
 */
internal class CollectRelatedArticlesContinuation(
    private val fragment: ArticlesFragment,
) {
    suspend fun collect() {
        // Collection is cancelled when the fragment drops below RESUMED and restarted on each
        // resume.
        fragment.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            RelatedArticlesContinuation(fragment).collect()
        }
    }
}
