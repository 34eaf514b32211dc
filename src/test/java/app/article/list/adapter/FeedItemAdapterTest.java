package app.article.list.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.FAHAD780.anime.news.R;
import com.appyet.data.FeedItem;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import testutil.AppTest;

public class FeedItemAdapterTest extends AppTest {
    private static FeedItem item(long id, boolean read, boolean star) {
        FeedItem item = new FeedItem();
        item.setFeedItemId(id);
        item.setTitle("Item " + id);
        item.setIsRead(read);
        item.setIsStar(star);
        return item;
    }

    private FeedItemAdapter adapter(FeedItem... items) {
        return new FeedItemAdapter(app, new ArrayList<>(Arrays.asList(items)), null, new Hashtable<>(), null,
                R.layout.feeditem_list_item_classic_nice, -1, 4, false, true, "LIST", new FeedItemAdapter.Options(app), 2);
    }

    @Test
    public void viewTypesSlotsAndRows() {
        FeedItemAdapter adapter = adapter(null, item(1, true, false), null, item(2, false, true));
        assertEquals(Arrays.asList(-2, 0, -1, 0), Arrays.asList(adapter.getItemViewType(0), adapter.getItemViewType(1), adapter.getItemViewType(2), adapter.getItemViewType(3)));
        assertNull(adapter.getItem(4));
        FeedItemAdapter grid = new FeedItemAdapter(app, null, null, new Hashtable<>(), null,
                R.layout.feeditem_grid_item_classic_simple, -1, 6, true, false, "GRID", new FeedItemAdapter.Options(app), 4);
        assertEquals(1, grid.getItemCount());
        grid.setItems(new ArrayList<>(Arrays.asList(null, item(3, false, false))));
        assertEquals(1, grid.getItemViewType(1));

        Activity activity = Robolectric.setupActivity(Activity.class);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new GridLayoutManager(activity, 1));
        list.setAdapter(adapter);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        TextView readTitle = list.getChildAt(1).findViewById(R.id.title);
        assertEquals(app.getResources().getColor(R.color.theme_light_footer), readTitle.getCurrentTextColor());
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.star).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(3).findViewById(R.id.star).getVisibility());
        assertEquals(app.getString(R.string.ad_placeholder), ((TextView) list.getChildAt(2)).getText().toString());

        adapter.setItems(null);
        assertEquals(1, adapter.getItemCount());
    }
}
