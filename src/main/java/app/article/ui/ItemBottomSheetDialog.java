package app.article.ui;

import android.content.Context;
import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * The bottom sheet that holds an item's menu.
 */
public class ItemBottomSheetDialog extends BottomSheetDialog {
    public ItemBottomSheetDialog(Context context, int theme) {
        super(context, theme);
    }
}
