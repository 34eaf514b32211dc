package app.data.forum;

import java.util.Date;
import java.util.HashMap;

// SKELETON: to be implemented
public class ForumConversation {
    public String id;
    public String name;
    public String title;
    public Date date;
    public HashMap<String, Object> extras;
}
