package app.article.list;

import android.content.SearchRecentSuggestionsProvider;

/**
 * Keeps the recent search queries that ArticleListFragment saves under
 * "<package>.suggestion.provider" in DATABASE_MODE_QUERIES.
 */
public class SearchSuggestionProvider extends SearchRecentSuggestionsProvider {
    public SearchSuggestionProvider() {
        setupSuggestions("com.FAHAD780.anime.news.suggestion.provider", DATABASE_MODE_QUERIES);
    }
}
