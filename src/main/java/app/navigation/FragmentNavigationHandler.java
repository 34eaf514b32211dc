package app.navigation;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import com.appyet.activity.MainActivity;

/**
 * Back for a screen that nests its pages in its child fragment manager (the forum browser): back
 * leaves the nested page first, and only the screen's first page leaves the screen.
 */
public class FragmentNavigationHandler {
    private final Fragment fragment;

    public FragmentNavigationHandler(MainActivity activity, Fragment fragment) {
        this.fragment = fragment;
    }

    /** Returns true when back was handled inside the fragment. */
    public boolean onBackPressed() {
        if (!fragment.isAdded()) {
            return false;
        }
        FragmentManager childManager = fragment.getChildFragmentManager();
        if (childManager.getBackStackEntryCount() > 0) {
            childManager.popBackStack();
            return true;
        }
        return false;
    }
}
