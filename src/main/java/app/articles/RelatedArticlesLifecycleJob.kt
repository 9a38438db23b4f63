/*
 * Collects the view model's article view state into a ViewStateCollector while the fragment is
 * resumed.
 */
package app.articles

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle

internal class RelatedArticlesLifecycleJob(private val fragment: ArticlesFragment) {
    suspend operator fun invoke() {
        // Collection stops when the fragment leaves RESUMED and restarts when it resumes.
        fragment.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            fragment.viewModel.articleViewState.collect(ViewStateCollector(fragment))
        }
    }
}
