package app.core.data.model;

// SKELETON: to be implemented
public class Forum {
    public String id;
    public String parentId;
    public String name;
    public String description;
    public String logoUrl;
    public boolean isCategory;
    public boolean hasNewPosts;
}
