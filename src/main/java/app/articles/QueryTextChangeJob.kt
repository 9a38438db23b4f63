package app.articles

import kotlinx.coroutines.delay

internal class QueryTextChangeJob(
    private val query: String?,
    private val fragment: ArticlesFragment
) {
    /**
     * Being cancelled during the delay drops this query, so only the last one within 500 ms
     * searches.
     */
    suspend operator fun invoke() {
        // Debounce typing before searching
        delay(500L)

        val trimmedQuery = query?.trim()
        // Non-empty queries shorter than the minimum length do nothing, leaving previous results
        // shown.
        when {
            // An empty query is searched right away
            trimmedQuery.isNullOrEmpty() -> fragment.performSearch(trimmedQuery)
            // Otherwise the query must be at least the minimum length
            trimmedQuery.length >= fragment.minimumQueryLength ->   // Perform the search if the query is long enough
                fragment.performSearch(trimmedQuery)
        }
    }
}
