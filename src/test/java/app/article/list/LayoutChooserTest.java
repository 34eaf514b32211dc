/*
 * Checks that a layout chosen from the list menu is stored on module 1 and reused when the module
 * opens again. The chooser opens checked at position 3, and picking position 0 stores "GRID". That
 * choice switches the recycler to a 3-span GridLayoutManager and gives item rows view type 1.
 */
package app.article.list;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;

import com.FAHAD780.anime.news.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class LayoutChooserTest extends ArticleTest {
    @Test
    public void theChosenLayoutIsKeptForTheModule() {
        startSynced();
        open("Feed", 1);
        menu(R.id.menu_layout);
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(3, choices.getCheckedItemPosition());
        shadowOf(choices).performItemClick(0);
        idle();
        assertEquals("GRID", app.database.getModule(1L).getLayout());
        assertEquals(3, ((GridLayoutManager) list.recyclerView.getLayoutManager()).getSpanCount());
        assertEquals(1, list.adapter.getItemViewType(1));

        // Opening the module again builds a new fragment, whose layout must come from the stored
        // module record.
        open("Feed", 1);
        assertEquals("GRID", list.module.getLayout());
        assertEquals(1, list.adapter.getItemViewType(1));
    }
}
