package com.zoho.livechat.android.ui.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.articles.ArticlesFragment
import com.zoho.livechat.android.R

/**
 * The knowledge-base screen. With the extra "article_id" (an article link in a chat message) it
 * opens that article; otherwise the top-level categories.
 */
class ArticlesActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.articles_activity)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.articles_container, ArticlesFragment.newInstance(null, intent.getStringExtra("article_id")))
                .commit()
        }
    }
}
