package app.navigation;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import com.appyet.activity.MainActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Back for a screen that nests its pages in its child fragment manager (the forum browser, which
 * may hold further forum browsers): back leaves the innermost nested page first, and only the
 * outermost screen's first page leaves the screen.
 */
public class FragmentNavigationHandler {
    /**
     * The fragment and the fragments it is nested in, innermost first; kept from the start, since
     * a fragment that back removes no longer knows its parent.
     */
    private final List<Fragment> fragments = new ArrayList<>();

    public FragmentNavigationHandler(MainActivity activity, Fragment fragment) {
        for (Fragment f = fragment; f != null; f = f.getParentFragment()) {
            fragments.add(f);
        }
    }

    /** Returns true when back was handled inside the fragments. */
    public boolean onBackPressed() {
        for (Fragment fragment : fragments) {
            if (fragment.isAdded()) {
                FragmentManager childManager = fragment.getChildFragmentManager();
                if (childManager.getBackStackEntryCount() > 0) {
                    childManager.popBackStack();
                    return true;
                }
            }
        }
        return false;
    }
}
