package app.article.util;

import android.content.Context;

// SKELETON: to be implemented
public class ModuleTitles {
    public static String getTitle(Context context, String name) { return name; }
}
