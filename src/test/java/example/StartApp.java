package example;

import androidx.fragment.app.Fragment;

import app.article.list.ArticleListFragment;

import com.FAHAD780.anime.news.R;
import com.appyet.data.FeedItem;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import testutil.AppTest;

/**
 * Starts the app the way it runs here (not a test; the suite leaves it out): the stub server on
 * this machine, the real MainActivity under Robolectric; once the first module has loaded it
 * prints the module tabs and the rows of the list shown. Run:
 * mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
public class StartApp extends AppTest {
    private static List<String> rows(ArticleListFragment list) {
        List<String> titles = new ArrayList<>();
        if (list.adapter != null && list.adapter.getItems() != null) {
            for (FeedItem item : list.adapter.getItems()) {
                if (item != null) {
                    titles.add(item.getTitle());
                }
            }
        }
        return titles;
    }

    @Test
    public void start() {
        startActivity();
        TabLayout tabs = activity.findViewById(R.id.home_tab_pager_tab);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            System.out.println((tabs.getTabAt(i).isSelected() ? "[tab] " : " tab  ") + tabs.getTabAt(i).getText());
        }
        Fragment shown = activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
        System.out.println("screen: " + shown.getClass().getSimpleName());
        if (shown instanceof ArticleListFragment) {
            ArticleListFragment list = (ArticleListFragment) shown;
            try {
                waitUntil(() -> app.getRunningSyncCount() == 0 && !rows(list).isEmpty());
            } catch (AssertionError e) {
                System.out.println("(the list stayed empty)");
            }
            for (String title : rows(list)) {
                System.out.println("  row: " + title);
            }
        }
    }
}
