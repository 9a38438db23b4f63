/*
 * Lists knowledge-base resources from ArticlesViewModel in one RecyclerView, in one of two modes
 * chosen by the arguments: a category screen (recently viewed, subcategories and articles as
 * titled sections, with paging on scroll and search), or an article screen (the article and its
 * related articles). onCreate reads the ids and starts the view model; onViewCreated wires the
 * list and search view and launches collectors on the view's lifecycle scope. Collectors such as
 * CategoriesSyncCollector call the internal setters and then updateUi. rows() rebuilds the whole
 * list from the view model's current values on every refresh, and updateUi then picks between the
 * loader and the empty text. Tapping a category or article replaces this fragment in its container
 * and adds the change to the back stack.
 */
package app.articles

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.widget.SearchView
import androidx.core.os.bundleOf
import androidx.core.text.HtmlCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import chat.ui.ResourceViewHolder
import com.zoho.livechat.android.R
import com.zoho.livechat.android.modules.knowledgebase.domain.entities.SalesIQResource
import com.zoho.livechat.android.modules.knowledgebase.ui.viewmodels.ArticlesViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The knowledge base: a category (none for the top level) with the recently viewed articles, its
 * subcategories and its articles, searchable as the query is typed; or an opened article, its
 * title and content, with its related articles. A tapped category or article opens over it.
 */
class ArticlesFragment : Fragment(R.layout.articles_fragment) {

    /**
     * The owner is looked up once, on first access, with no locking, so it must only be read from
     * one thread.
     */
    private val ownerLazy = lazy(LazyThreadSafetyMode.NONE, ViewModelStoreOwnerGetter(FragmentOwnerGetter(this)))
    /**
     * Created on first access, which is viewModel.start in onCreate, from the fragment's default
     * factory and scoped to the store of the owner ownerLazy resolves.
     */
    internal val viewModel: ArticlesViewModel by ViewModelLazy(
        ArticlesViewModel::class,
        ViewModelStoreGetter(ownerLazy),
        { defaultViewModelProviderFactory },
        DefaultCreationExtrasGetter(null, ownerLazy)
    )

    /**
     * Read from the arguments in onCreate; null means the top level, and isRootCategory, rows()
     * and the recently viewed collector all branch on it.
     */
    internal var categoryId: String? = null
    /**
     * Non-null switches every part of the screen into article mode: the listeners in
     * onViewCreated, the done test in updateUi and the rows built.
     */
    private var articleId: String? = null
    internal val minimumQueryLength = 2

    /**
     * The collectors set these flags; updateUi treats the category screen as done only when
     * dataLoaded and categoriesLoaded are both true.
     */
    private var dataLoaded = false
    private var categoriesLoaded = false
    /**
     * Synced but not yet loaded means waiting; see isWaitingForData and isWaitingForCategories.
     */
    private var dataSynced = false
    private var categoriesSynced = false
    /**
     * Drives the progress bar in updateUi; set through setLoading or by refreshArticles(showLoader
     * = true).
     */
    private var loading = false

    /**
     * The job for the latest query text; each text change cancels it first, so only the newest
     * query keeps running.
     */
    private var queryJob: Job? = null
    /**
     * While this job is active and the view model holds results, rows() lists only the search
     * results; closing the search cancels it, which brings the sections back.
     */
    private var searchJob: Job? = null

    /**
     * Set in onViewCreated, so updateUi must not run before the view exists.
     */
    private lateinit var progressBar: ProgressBar
    private lateinit var emptyView: TextView
    /**
     * Created with the fragment, so it outlives a recreated view and is attached again to the new
     * list.
     */
    private val adapter = ResourcesAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments both ids stay null, which gives the top-level category screen.
        categoryId = arguments?.getString(CATEGORY_ID)
        articleId = arguments?.getString(ARTICLE_ID)
        // The view model is started once per fragment instance, before any view exists;
        // onViewCreated only collects from it.
        viewModel.start(categoryId, articleId)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        progressBar = view.findViewById(R.id.articles_progress)
        emptyView = view.findViewById(R.id.articles_empty)
        val list = view.findViewById<RecyclerView>(R.id.articles_list)
        list.adapter = adapter
        // Every collector runs in the view's scope, so it stops when the view is destroyed and is
        // launched again with a new view.
        val scope = viewLifecycleOwner.lifecycleScope
        val searchView = view.findViewById<SearchView>(R.id.articles_search)
        // Article mode has no search and no paging: only the related-articles jobs start, and the
        // return skips every listener below.
        if (articleId != null) {
            searchView.isVisible = false
            scope.launch { CollectRelatedArticlesContinuation(this@ArticlesFragment).collect() }
            scope.launch { RelatedArticlesLifecycleJob(this@ArticlesFragment)() }
            return
        }
        list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // At the end of the list the next page of articles comes (while auto-load is on)
                if (!recyclerView.canScrollVertically(1)) viewModel.loadNextPage()
            }
        })
        // Opening the search replaces any earlier search job with a new one.
        searchView.setOnSearchClickListener {
            searchJob?.cancel()
            searchJob = scope.launch { SearchExpandJob(this@ArticlesFragment)() }
        }
        // Cancelling the search job makes rows() show the sections again; returning false leaves
        // SearchView's own clearing and collapsing in place.
        searchView.setOnCloseListener {
            searchJob?.cancel()
            refreshArticles()
            false
        }
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Returning false lets SearchView run its default submit action; results come from
            // text changes.
            override fun onQueryTextSubmit(query: String?): Boolean = false

            override fun onQueryTextChange(newText: String?): Boolean {
                // A newer query drops the one still waiting
                queryJob?.cancel()
                queryJob = scope.launch { QueryTextChangeJob(newText, this@ArticlesFragment)() }
                return true
            }
        })
        // These collectors run side by side, each suspended for as long as its flow lives.
        scope.launch { CollectArticlesContinuation(this@ArticlesFragment).collect() }
        scope.launch { CollectCategoriesContinuation(this@ArticlesFragment).collect() }
        scope.launch { CollectDataSyncContinuation(this@ArticlesFragment).collect() }
        scope.launch { CollectCategoriesSyncContinuation(this@ArticlesFragment).collect() }
        // Last, so the loader it sets for an empty screen stays up until the data comes
        scope.launch {
            // The same root test picks the list used in rows() and in isRecentlyViewedEmpty, so
            // all three read one flow.
            if (isRootCategory()) {
                CollectRecentlyViewedContinuation(this@ArticlesFragment).collect()
            } else {
                CollectRecentlyViewedChildrenContinuation(this@ArticlesFragment).collect()
            }
        }
    }

    /**
     * The setters only store a flag; the collector that calls them then calls updateUi.
     */
    internal fun setDataLoaded(loaded: Boolean) {
        dataLoaded = loaded
    }

    internal fun setCategoriesLoaded(loaded: Boolean) {
        categoriesLoaded = loaded
    }

    internal fun setDataSynced(synced: Boolean) {
        dataSynced = synced
    }

    internal fun setCategoriesSynced(synced: Boolean) {
        categoriesSynced = synced
    }

    /**
     * Example: setLoading(true) while categoriesSync() already holds a DataSync ends with loading
     * false; true holds only while both sync values are still null.
     */
    internal fun setLoading(loading: Boolean) {
        this.loading = loading
        // No loader once a load ended: its sync came already (a view made again, a quick answer), none clears it later
        if (viewModel.dataSync().value != null || viewModel.categoriesSync().value != null) this.loading = false
    }

    internal fun isRootCategory(): Boolean = categoryId == null

    // Synced, but the articles not yet shown as loaded
    internal fun isWaitingForData(): Boolean = dataSynced && !dataLoaded

    /**
     * While this is true, CategoriesSyncCollector marks the categories loaded on its next
     * emission.
     */
    internal fun isWaitingForCategories(): Boolean = categoriesSynced && !categoriesLoaded

    /**
     * Reads the same root or child list that rows() shows.
     */
    internal fun isRecentlyViewedEmpty(): Boolean? =
        (if (isRootCategory()) viewModel.recentlyViewed() else viewModel.recentlyViewedChildren()).value.isEmpty()

    /**
     * Both rebuild every row without touching the loader.
     */
    internal fun refreshCategoryUi() = refreshArticles()

    internal fun onCategoriesReceived() = refreshArticles()

    /**
     * Shows the loader, or the empty text once everything this screen waits for came and
     * nothing is listed.
     */
    internal fun updateUi() {
        progressBar.isVisible = loading
        // An article screen is done once its view state stops loading; a category screen needs
        // both the articles and the categories loaded.
        val done = if (articleId != null) !viewModel.articleViewState.value.isLoading else dataLoaded && categoriesLoaded
        // Example: both flags true, loading false and no rows gives the empty text; one non-empty
        // section adds a header and its items, so itemCount is above zero and the text stays
        // hidden.
        emptyView.isVisible = done && !loading && adapter.itemCount == 0
    }

    /**
     * Lists the screen's resources again. With [showLoader] the loader stays up while the
     * opened article is still loading.
     */
    internal fun refreshArticles(showLoader: Boolean = false) {
        // With showLoader, loading takes the article state's value either way, so it can also turn
        // the loader off.
        if (showLoader) loading = viewModel.articleViewState.value.isLoading
        // Assigning rows notifies the whole data set.
        adapter.rows = rows()
        updateUi()
    }

    /**
     * Results arrive through viewModel.searchResults and are shown once updateSearchResults runs.
     */
    internal fun performSearch(query: String?) {
        viewModel.search(query)
    }

    internal fun updateSearchResults() {
        adapter.rows = rows()
        updateUi()
    }

    /**
     * Precedence: search results while the search job is active, then the opened article, then the
     * category sections.
     */
    private fun rows(): List<Row> {
        val rows = ArrayList<Row>()
        val results = viewModel.searchResults.value
        // An active search with an empty result list gives no rows at all, so updateUi may show
        // the empty text.
        if (searchJob?.isActive == true && results != null) {
            results.mapTo(rows) { Row.Item(it) }
        } else if (articleId != null) {
            // Until the article is loaded the list stays empty, with no related section either.
            val article = viewModel.articleViewState.value.article ?: return rows
            rows.add(Row.Opened(article))
            addSection(rows, R.string.articles_related, viewModel.relatedArticles().value)
        } else {
            // Sections come in this order: recently viewed, categories, articles. addSection drops
            // empty ones, and a null categories value counts as empty.
            addSection(rows, R.string.articles_recently_viewed, if (isRootCategory()) viewModel.recentlyViewed().value else viewModel.recentlyViewedChildren().value)
            addSection(rows, R.string.articles_categories, viewModel.categories().value.orEmpty())
            addSection(rows, R.string.articles_articles, viewModel.articles().value)
        }
        return rows
    }

    /**
     * Adds a header only when there is at least one resource under it.
     */
    private fun addSection(rows: MutableList<Row>, @StringRes title: Int, resources: List<SalesIQResource>) {
        if (resources.isNotEmpty()) {
            rows.add(Row.Header(title))
            resources.mapTo(rows) { Row.Item(it) }
        }
    }

    /**
     * A category opens a category screen; an article opens an article screen with no category.
     */
    private fun open(resource: SalesIQResource) {
        val fragment = when (resource) {
            is SalesIQResource.Category -> newInstance(resource.id, null)
            is SalesIQResource.Data -> newInstance(null, resource.id)
        }
        // The new screen replaces this one in the container this fragment sits in; the back stack
        // entry lets Back return here.
        parentFragmentManager.beginTransaction().replace(id, fragment).addToBackStack(null).commit()
    }

    /**
     * The three row kinds; each maps to its own layout in the adapter.
     */
    private sealed class Row {
        class Header(@StringRes val title: Int) : Row()
        class Opened(val article: SalesIQResource.Data) : Row()
        class Item(val resource: SalesIQResource) : Row()
    }

    /**
     * Inner, so its holders can call open on the fragment.
     */
    private inner class ResourcesAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var rows: List<Row> = emptyList()
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        override fun getItemCount(): Int = rows.size

        /**
         * The view type is the layout id itself, so onCreateViewHolder inflates viewType directly;
         * items split by resource type into the category or the resource layout.
         */
        override fun getItemViewType(position: Int): Int = when (val row = rows[position]) {
            is Row.Header -> R.layout.articles_header_item
            is Row.Opened -> R.layout.articles_article_view
            is Row.Item -> if (row.resource is SalesIQResource.Category) R.layout.articles_category_item else R.layout.articles_resource_item
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
            // Only article rows get ResourceViewHolder, whose tap opens the resource; every other
            // row gets a plain holder and is filled in onBindViewHolder.
            return if (viewType == R.layout.articles_resource_item) ResourceViewHolder(view) { open(it) } else object : RecyclerView.ViewHolder(view) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (val row = rows[position]) {
                is Row.Header -> (holder.itemView as TextView).setText(row.title)
                is Row.Opened -> {
                    holder.itemView.findViewById<TextView>(R.id.article_title).text = row.article.title
                    // A null content renders as empty; the HTML is laid out in compact mode.
                    holder.itemView.findViewById<TextView>(R.id.article_content).text =
                        HtmlCompat.fromHtml(row.article.content.orEmpty(), HtmlCompat.FROM_HTML_MODE_COMPACT)
                }
                is Row.Item -> when (val resource = row.resource) {
                    is SalesIQResource.Data -> (holder as ResourceViewHolder).bind(resource, position)
                    is SalesIQResource.Category -> {
                        (holder.itemView as TextView).text = resource.name
                        // Set on each bind, so a recycled row opens the category it now shows.
                        holder.itemView.setOnClickListener { open(resource) }
                    }
                }
            }
        }
    }

    /**
     * Argument keys shared by newInstance and onCreate.
     */
    companion object {
        private const val CATEGORY_ID = "category_id"
        private const val ARTICLE_ID = "article_id"

        /**
         * The screen of a category (null for the top level), or of an article when [articleId]
         * is given.
         */
        @JvmStatic
        fun newInstance(categoryId: String?, articleId: String?): ArticlesFragment =
            ArticlesFragment().apply { arguments = bundleOf(CATEGORY_ID to categoryId, ARTICLE_ID to articleId) }
    }
}
