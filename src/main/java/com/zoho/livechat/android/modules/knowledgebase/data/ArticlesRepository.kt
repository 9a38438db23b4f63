/*
 * Wraps the knowledge-base REST calls so that each returns a SalesIQResult, and keeps the
 * visitor's recently opened articles in a StateFlow. Each request method goes through call, which
 * looks up the screen name for the URL path, runs the Retrofit request via ApiClient and converts
 * the response with toResult. Only a successful getArticle changes the recently viewed list, which
 * ArticlesViewModel reads and filters by category.
 */
package com.zoho.livechat.android.modules.knowledgebase.data

import android.app.Application
import com.zoho.livechat.android.modules.common.data.remote.responses.SalesIQResponse
import com.zoho.livechat.android.modules.common.data.remote.responses.SalesIQRestResponse
import com.zoho.livechat.android.modules.common.data.remote.responses.toResult
import com.zoho.livechat.android.modules.knowledgebase.domain.entities.SalesIQResource
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import network.ApiClient
import result.SalesIQResult
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query
import visitor.VisitorInfo

/**
 * The knowledge base on the server (categories, articles, related articles, search) and the
 * articles this visitor opened, most recent first.
 */
class ArticlesRepository private constructor(private val application: Application) {

    /**
     * Each path starts with the visitor's screen name; Retrofit leaves null query values out of
     * the URL.
     */
    interface KnowledgeBaseApi {
        @GET("visitor/v2/{screen_name}/resources/categories")
        suspend fun getCategories(
            @Path("screen_name") screenName: String,
            @Query("parent_category_id") parentCategoryId: String?
        ): Response<SalesIQRestResponse<List<SalesIQResource.Category>>>

        @GET("visitor/v2/{screen_name}/resources/articles")
        suspend fun getArticles(
            @Path("screen_name") screenName: String,
            @Query("category_id") categoryId: String?,
            @Query("page") page: Int?,
            @Query("limit") limit: Int?
        ): Response<SalesIQRestResponse<List<SalesIQResource.Data>>>

        @GET("visitor/v2/{screen_name}/resources/articles/{article_id}")
        suspend fun getArticle(@Path("screen_name") screenName: String, @Path("article_id") articleId: String): Response<SalesIQRestResponse<SalesIQResource.Data>>

        @GET("visitor/v2/{screen_name}/resources/articles/{article_id}/related")
        suspend fun getRelatedArticles(
            @Path("screen_name") screenName: String,
            @Path("article_id") articleId: String
        ): Response<SalesIQRestResponse<List<SalesIQResource.Data>>>

        @GET("visitor/v2/{screen_name}/resources/search")
        suspend fun search(@Path("screen_name") screenName: String, @Query("query") query: String): Response<SalesIQRestResponse<List<SalesIQResource.Data>>>
    }

    /**
     * A getter, so ApiClient.create runs again for each request.
     */
    private val api: KnowledgeBaseApi get() = ApiClient.create(KnowledgeBaseApi::class.java)

    /**
     * Held by this instance only, so each new instance starts with no recently viewed articles.
     */
    private val recentlyViewed = MutableStateFlow<List<SalesIQResource.Data>>(emptyList())

    fun recentlyViewed(): StateFlow<List<SalesIQResource.Data>> = recentlyViewed

    suspend fun getCategories(parentCategoryId: String?): SalesIQResult<List<SalesIQResource.Category>> =
        call { api.getCategories(it, parentCategoryId) }

    /**
     * The articles of a category (null for all of them); without a page, every one.
     */
    suspend fun getArticles(categoryId: String?, page: Int?, limit: Int?): SalesIQResult<List<SalesIQResource.Data>> =
        call { api.getArticles(it, categoryId, page, limit) }

    /**
     * Opens an article: the server counts the view, and the article goes to the top of the
     * recently viewed ones.
     */
    suspend fun getArticle(articleId: String): SalesIQResult<SalesIQResource.Data> = call { api.getArticle(it, articleId) }.also { result ->
        if (result.isSuccess) {
            // The fresh copy goes first, any older entry with the same id is dropped, and the list
            // is cut to five. With [A, B, C, D, E], opening C gives [C, A, B, D, E]; opening a new
            // F gives [F, A, B, C, D], and E is lost.
            recentlyViewed.value = (listOf(result.data) + recentlyViewed.value.filter { it.id != articleId }).take(MAX_RECENTLY_VIEWED)
        }
    }

    suspend fun getRelatedArticles(articleId: String): SalesIQResult<List<SalesIQResource.Data>> = call { api.getRelatedArticles(it, articleId) }

    suspend fun searchArticles(query: String): SalesIQResult<List<SalesIQResource.Data>> = call { api.search(it, query) }

    private suspend fun <T> call(request: suspend (screenName: String) -> Response<SalesIQRestResponse<T>>): SalesIQResult<T> {
        // Read on every call, so the next request uses a screen name that was set later; without
        // one the call fails and no request is sent.
        val screenName = VisitorInfo.getInstance(application).getScreenName()
            ?: return SalesIQResult.failure(IllegalStateException("No screen name"))
        return ApiClient.call { request(screenName) }.toResult()
    }

    companion object {
        private const val MAX_RECENTLY_VIEWED = 5

        private var instance: ArticlesRepository? = null

        /**
         * Keeps one instance per application object. A call with a different application builds a
         * new repository, and its recently viewed list starts empty.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(application: Application): ArticlesRepository =
            instance?.takeIf { it.application === application } ?: ArticlesRepository(application).also { instance = it }
    }
}
