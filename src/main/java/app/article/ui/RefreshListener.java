/*
 * A single no-argument callback through which a refresh is requested.
 */
package app.article.ui;

public interface RefreshListener {
    void onRefreshRequested();
}
