package app.article.util;

import android.content.Context;
import android.text.TextUtils;

import com.FAHAD780.anime.news.R;

/**
 * A module's display title: its configured name, or the app's name when it has none.
 */
public class ModuleTitles {
    public static String getTitle(Context context, String name) {
        return TextUtils.isEmpty(name) ? context.getString(R.string.app_name) : name;
    }
}
