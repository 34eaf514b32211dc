/*
 * Shows a single-choice dialog whose rows come from R.array.layout_entries, while LAYOUTS gives
 * the stored name at each index. A caller sets moduleId, module and listener before showing it. A
 * tap saves that layout for moduleId in the database, passes it to the listener and then
 * dismisses. onDismiss also forwards to an optional extra listener.
 */
package app.article.list;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.FAHAD780.anime.news.R;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.Arrays;

/**
 * The article list's layout chooser: lists the layouts the list knows, the module's own checked.
 * A choice is stored for the module and handed to the listener.
 */
public class LayoutChooserDialog extends DialogFragment {
    public interface LayoutListener { void onLayoutSelected(String layout); }

    /**
     * This array must match R.array.layout_entries index for index, because a tapped row's index
     * is looked up here and the checked row is found here.
     */
    public static final String[] LAYOUTS = {"GRID", "GRID_COMPACT", "TILE", "LIST", "LIST_RICH", "CARD_MAGAZINE", "CARD_MAGAZINE_X2",
            "CARD_MAGAZINE_X3", "CARD_MAGAZINE_FLAT", "CARD_MAGAZINE_FLAT_X2", "CARD_MAGAZINE_FLAT_X3", "CARD_FLAT"};

    public Long moduleId;
    public Module module;
    public LayoutListener listener;
    private DialogInterface.OnDismissListener dismissListener;

    public static LayoutChooserDialog newInstance() {
        return new LayoutChooserDialog();
    }

    public void setDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A null module, or a layout not in LAYOUTS, gives -1, so no row starts checked; for
        // example "TILE" gives 2.
        int checked = module != null ? Arrays.asList(LAYOUTS).indexOf(module.getLayout()) : -1;
        return new MaterialAlertDialogBuilder(requireActivity())
                .setTitle(R.string.layout)
                .setSingleChoiceItems(R.array.layout_entries, checked, (dialog, which) -> {
                    String layout = LAYOUTS[which];
                    ((ApplicationContext) requireActivity().getApplicationContext()).database.setModuleLayout(moduleId, layout);
                    listener.onLayoutSelected(layout);
                    dismiss();
                })
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }
}
