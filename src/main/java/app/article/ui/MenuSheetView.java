/*
 * Builds a vertical list of text rows from a menu resource. inflateMenu reads the resource through
 * a PopupMenu that is never shown, skips items that are invisible or whose ids are in hiddenIds,
 * and adds one padded 16sp row for each remaining item in the theme's text colour. A click on a
 * row passes its MenuItem to the listener given at construction, and the listener's boolean result
 * is ignored.
 */
package app.article.ui;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.FAHAD780.anime.news.R;

import app.util.DimensionUtils;

import java.util.List;

/**
 * The item menu sheet's view: one row per visible menu item; a tap on a row hands its item to the
 * listener.
 */
public class MenuSheetView extends LinearLayout {
    public enum MenuType { LIST }
    public interface OnMenuItemClickListener { boolean onMenuItemClick(MenuItem item); }

    private final OnMenuItemClickListener listener;
    private final int textColor;

    public MenuSheetView(Context context, MenuType mode, String title, OnMenuItemClickListener listener, boolean dark) {
        super(context);
        this.listener = listener;
        this.textColor = getResources().getColor(dark ? R.color.main_text_dark : R.color.main_text_light);
        setOrientation(VERTICAL);
    }

    /**
     * Fills the sheet from a menu resource, leaving out the hidden ids and invisible items.
     */
    public void inflateMenu(int menuRes, List<Integer> hiddenIds) {
        PopupMenu popup = new PopupMenu(getContext(), this);
        popup.inflate(menuRes);
        Menu menu = popup.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // hiddenIds must not be null; an empty list hides only the items that are already
            // invisible.
            if (item.isVisible() && !hiddenIds.contains(item.getItemId())) {
                addRow(item.getTitle()).setOnClickListener(v -> listener.onMenuItemClick(item));
            }
        }
    }

    private TextView addRow(CharSequence text) {
        TextView row = new TextView(getContext());
        // The 16 dp padding is turned into px for the screen's density, while setTextSize(16)
        // below is in sp.
        int padding = DimensionUtils.dpToPx(getContext(), 16);
        row.setPadding(padding, padding, padding, padding);
        row.setText(text);
        row.setTextColor(textColor);
        row.setTextSize(16);
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return row;
    }
}
