package app.data.forum;

import java.util.Date;
import java.util.HashMap;

/**
 * A conversation of the signed-in user. name is the other user's login; extras maps each other
 * user's login to a HashMap with "icon_url" (String) and "username" (the display name as UTF-8
 * bytes).
 */
public class ForumConversation {
    public String id;
    public String name;
    public String title;
    public Date date;
    public HashMap<String, Object> extras;
}
