package app.core.data.model;

import java.util.List;

/**
 * A forum or category of a forum server. The server sends them as a tree (children); ForumApi
 * sets parentId ("-1" at the top level) when it flattens the tree into ForumCatalog.forums.
 */
public class Forum {
    public String id;
    public String parentId;
    public String name;
    public String description;
    public String logoUrl;
    public boolean isCategory;
    public boolean hasNewPosts;
    public List<Forum> children;
}
