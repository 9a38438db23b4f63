package com.zoho.livechat.android.modules.knowledgebase.domain.entities

import com.google.gson.annotations.SerializedName

/**
 * A knowledge-base resource as the server sends it: an article ([Data]) or a [Category] of
 * articles. The list rows take either kind.
 */
sealed class SalesIQResource {

    /**
     * An article. [content] is HTML and comes only with a single article; [stats] counts its views.
     */
    data class Data(
        @SerializedName("id") val id: String,
        @SerializedName("title") val title: String?,
        @SerializedName("content") val content: String?,
        @SerializedName("category_id") val categoryId: String?,
        @SerializedName("stats") val stats: Stats?
    ) : SalesIQResource()

    data class Stats(@SerializedName("viewed") val viewed: Int)

    /**
     * A category; [parentCategoryId] is null for a top-level one.
     */
    data class Category(
        @SerializedName("id") val id: String,
        @SerializedName("name") val name: String?,
        @SerializedName("parent_category_id") val parentCategoryId: String?
    ) : SalesIQResource()
}
