/*
 * Holds DisplayType, an enum naming eight display kinds.
 */
package app.article.core;

public class Constants {
    public enum DisplayType {
        Module, Search, FeedQuery, FeedGroup, Preview, Download, Media, All
    }
}
