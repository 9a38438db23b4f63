package com.zoho.livechat.android.modules.knowledgebase.ui.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zoho.livechat.android.modules.knowledgebase.data.ArticlesRepository
import com.zoho.livechat.android.modules.knowledgebase.domain.entities.SalesIQResource
import com.zoho.livechat.android.provider.MobilistenInitProvider
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * One knowledge-base screen: a category (null for the top level) with its subcategories, its
 * articles and the recently viewed ones, or an opened article with its related articles; and a
 * search over all articles. dataSync tells of the articles' loads, categoriesSync of the categories'.
 */
class ArticlesViewModel : ViewModel() {

    /**
     * How a load from the server ended: [isSynced] when it succeeded, [gotData] when it brought
     * articles (or categories) the screen did not have.
     */
    data class DataSync(val isSynced: Boolean?, val gotData: Boolean?)

    /**
     * The opened article: loading until it and its related articles came, then the article, or
     * null when the server had none.
     */
    data class ViewState(val isLoading: Boolean, val article: SalesIQResource.Data?)

    private val repository = ArticlesRepository.getInstance(MobilistenInitProvider.getApplication()!!)
    private var categoryId: String? = null
    private var started = false

    private val articles = MutableStateFlow<List<SalesIQResource.Data>>(emptyList())
    private val categories = MutableStateFlow<List<SalesIQResource.Category>?>(null)
    private val dataSync = MutableStateFlow<DataSync?>(null)
    private val categoriesSync = MutableStateFlow<DataSync?>(null)
    private val related = MutableStateFlow<List<SalesIQResource.Data>>(emptyList())
    private val viewState = MutableStateFlow(ViewState(true, null))
    private val results = MutableStateFlow<List<SalesIQResource.Data>?>(null)

    // Read once the screen started, when the category is known
    private val recentlyViewedChildren by lazy {
        repository.recentlyViewed().map { list -> list.filter { it.categoryId == categoryId } }
            .stateIn(viewModelScope, SharingStarted.Eagerly, repository.recentlyViewed().value.filter { it.categoryId == categoryId })
    }

    val articleViewState: StateFlow<ViewState> = viewState

    /**
     * The articles found for the last query; null when there is no query.
     */
    val searchResults: StateFlow<List<SalesIQResource.Data>?> = results

    private var page = 0
    private var autoLoad = false
    private var lastPage = false
    private var articlesJob: Job? = null
    private var searchJob: Job? = null

    fun articles(): StateFlow<List<SalesIQResource.Data>> = articles

    fun categories(): StateFlow<List<SalesIQResource.Category>?> = categories

    fun dataSync(): StateFlow<DataSync?> = dataSync

    fun categoriesSync(): StateFlow<DataSync?> = categoriesSync

    fun recentlyViewed(): StateFlow<List<SalesIQResource.Data>> = repository.recentlyViewed()

    /**
     * The recently viewed articles of this screen's category.
     */
    fun recentlyViewedChildren(): StateFlow<List<SalesIQResource.Data>> = recentlyViewedChildren

    fun relatedArticles(): StateFlow<List<SalesIQResource.Data>> = related

    /**
     * Starts the screen once: the subcategories of [categoryId], or the article [articleId].
     */
    fun start(categoryId: String?, articleId: String?) {
        if (started) return
        started = true
        this.categoryId = categoryId
        viewModelScope.launch {
            if (articleId != null) openArticle(articleId) else loadCategories()
        }
    }

    private suspend fun loadCategories() {
        val result = repository.getCategories(categoryId)
        if (result.isSuccess) categories.value = result.data
        // The top-level articles come page by page once auto-load is on, which takes a category:
        // with none there is nothing to load.
        if (categoryId == null && result.isSuccess && result.data.isEmpty()) {
            dataSync.value = DataSync(true, false)
        }
        categoriesSync.value = DataSync(result.isSuccess, result.isSuccess && result.data.isNotEmpty())
    }

    /**
     * Loads the articles of a category once; [ids] are those the screen already has, so the sync
     * tells whether the server had others.
     */
    fun loadArticles(ids: List<String>, categoryId: String?) {
        if (dataSync.value != null || articlesJob?.isActive == true) return
        articlesJob = viewModelScope.launch {
            val result = repository.getArticles(categoryId, null, null)
            if (result.isSuccess) articles.value = result.data
            dataSync.value = DataSync(result.isSuccess, result.isSuccess && result.data.any { it.id !in ids })
        }
    }

    fun currentPage(): Int = page

    /**
     * Turns on loading the top-level articles page by page; the first page loads at once.
     */
    fun setAutoLoad(autoLoad: Boolean) {
        this.autoLoad = autoLoad
        if (page < 1) loadNextPage()
    }

    /**
     * Loads the next page of the top-level articles while auto-load is on and pages remain.
     */
    fun loadNextPage() {
        if (!autoLoad || lastPage || articlesJob?.isActive == true) return
        articlesJob = viewModelScope.launch {
            val result = repository.getArticles(null, page + 1, PAGE_SIZE)
            if (result.isSuccess) {
                page++
                lastPage = result.data.size < PAGE_SIZE
                articles.value = articles.value + result.data
            }
            dataSync.value = DataSync(result.isSuccess, result.isSuccess && result.data.isNotEmpty())
        }
    }

    private suspend fun openArticle(articleId: String) {
        val result = repository.getArticle(articleId)
        if (result.isSuccess) {
            val relatedResult = repository.getRelatedArticles(articleId)
            if (relatedResult.isSuccess) related.value = relatedResult.data
        }
        viewState.value = ViewState(false, if (result.isSuccess) result.data else null)
    }

    /**
     * Searches all articles; an empty query ends the search. A new query drops the one running.
     */
    fun search(query: String?) {
        searchJob?.cancel()
        if (query.isNullOrEmpty()) {
            results.value = null
            return
        }
        searchJob = viewModelScope.launch {
            val result = repository.searchArticles(query)
            results.value = if (result.isSuccess) result.data else emptyList()
        }
    }

    private companion object {
        const val PAGE_SIZE = 20
    }
}
