/*
 * Calls the fragment's updateSearchResults on each searchResults emission, cancelling an
 * unfinished call when a newer value arrives.
 */
package app.articles

import kotlinx.coroutines.flow.collectLatest

internal class SearchExpandJob(private val fragment: ArticlesFragment) {
    suspend operator fun invoke() {
        fragment.viewModel.searchResults.collectLatest {
            fragment.updateSearchResults()
        }
    }
}
