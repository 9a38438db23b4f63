/*
 * Stand-in for the chat server's knowledge-base endpoints (visitor/v2/{screen_name}/resources/...):
 * categories, articles of a category or all of them page by page, one article (which counts a
 * view), its related articles (the others of its category) and search over titles and contents.
 * It answers from the categories and articles a run posts to /operator/knowledgebase/categories
 * and /operator/knowledgebase/articles (one JSON object each, in snake case; an id is made when
 * none is given). Nothing is built in.
 */
package chatserver;

import chatserver.ChatServer.Reply;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Predicate;

final class KnowledgeBaseRoutes {
    private static final String RESOURCES = "/visitor/v2/{screen_name}/resources";

    static final class Category {
        String id;
        String name;
        String parentCategoryId;
    }

    static final class Stats {
        int viewed;
    }

    static final class Article {
        String id;
        String title;
        String content;
        String categoryId;
        Stats stats;

        // Lists carry no content
        Article summary() {
            Article summary = new Article();
            summary.id = id;
            summary.title = title;
            summary.categoryId = categoryId;
            summary.stats = stats;
            return summary;
        }
    }

    private final List<Category> categories = new ArrayList<>();
    private final List<Article> articles = new ArrayList<>();

    private KnowledgeBaseRoutes() {
    }

    static void register(ChatServer server) {
        KnowledgeBaseRoutes kb = new KnowledgeBaseRoutes();

        server.route("POST", "/operator/knowledgebase/categories", r -> {
            Category category = ChatServer.GSON.fromJson(r.json(), Category.class);
            if (category.id == null) category.id = server.store.nextId();
            synchronized (kb) {
                kb.categories.add(category);
            }
            return category;
        });
        server.route("POST", "/operator/knowledgebase/articles", r -> {
            Article article = ChatServer.GSON.fromJson(r.json(), Article.class);
            if (article.id == null) article.id = server.store.nextId();
            if (article.stats == null) article.stats = new Stats();
            synchronized (kb) {
                kb.articles.add(article);
            }
            return article;
        });

        server.route("GET", RESOURCES + "/categories", r -> {
            synchronized (kb) {
                List<Category> found = new ArrayList<>();
                for (Category category : kb.categories) {
                    if (Objects.equals(category.parentCategoryId, r.query("parent_category_id"))) found.add(category);
                }
                return found;
            }
        });
        server.route("GET", RESOURCES + "/articles", r -> {
            String categoryId = r.query("category_id");
            List<Article> found = kb.find(a -> categoryId == null || categoryId.equals(a.categoryId));
            if (r.query("page") == null) return found;
            // Pages count from 1
            int limit = Integer.parseInt(r.query("limit"));
            int from = Math.min((Integer.parseInt(r.query("page")) - 1) * limit, found.size());
            return new ArrayList<>(found.subList(from, Math.min(from + limit, found.size())));
        });
        server.route("GET", RESOURCES + "/articles/{article_id}", r -> {
            synchronized (kb) {
                Article article = kb.article(r.param("article_id"));
                if (article == null) return Reply.error(404, 404, "No such article");
                article.stats.viewed++;
                return article;
            }
        });
        server.route("GET", RESOURCES + "/articles/{article_id}/related", r -> {
            Article article;
            synchronized (kb) {
                article = kb.article(r.param("article_id"));
            }
            if (article == null) return Reply.error(404, 404, "No such article");
            return kb.find(a -> a != article && a.categoryId != null && a.categoryId.equals(article.categoryId));
        });
        server.route("GET", RESOURCES + "/search", r -> {
            String query = r.query("query").toLowerCase(Locale.ROOT);
            return kb.find(a -> contains(a.title, query) || contains(a.content, query));
        });
    }

    private synchronized Article article(String id) {
        for (Article article : articles) {
            if (article.id.equals(id)) return article;
        }
        return null;
    }

    private synchronized List<Article> find(Predicate<Article> condition) {
        List<Article> found = new ArrayList<>();
        for (Article article : articles) {
            if (condition.test(article)) found.add(article.summary());
        }
        return found;
    }

    private static boolean contains(String text, String query) {
        return text != null && text.toLowerCase(Locale.ROOT).contains(query);
    }
}
