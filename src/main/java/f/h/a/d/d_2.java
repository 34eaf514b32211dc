package f.h.a.d;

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
public class d_2 extends LinearLayout {
    public enum c_2 { LIST }
    public interface d_3 { boolean onMenuItemClick(MenuItem item); }

    private final d_3 listener;
    private final int textColor;

    public d_2(Context context, c_2 mode, String title, d_3 listener, boolean dark) {
        super(context);
        this.listener = listener;
        this.textColor = getResources().getColor(dark ? R.color.main_text_dark : R.color.main_text_light);
        setOrientation(VERTICAL);
    }

    /**
     * Fills the sheet from a menu resource, leaving out the hidden ids and invisible items.
     */
    public void g(int menuRes, List<Integer> hiddenIds) {
        PopupMenu popup = new PopupMenu(getContext(), this);
        popup.inflate(menuRes);
        Menu menu = popup.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible() && !hiddenIds.contains(item.getItemId())) {
                addRow(item.getTitle()).setOnClickListener(v -> listener.onMenuItemClick(item));
            }
        }
    }

    private TextView addRow(CharSequence text) {
        TextView row = new TextView(getContext());
        int padding = DimensionUtils.dpToPx(getContext(), 16);
        row.setPadding(padding, padding, padding, padding);
        row.setText(text);
        row.setTextColor(textColor);
        row.setTextSize(16);
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return row;
    }
}
