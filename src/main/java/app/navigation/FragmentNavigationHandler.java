package app.navigation;

import androidx.fragment.app.Fragment;
import com.appyet.activity.MainActivity;

// SKELETON: to be implemented
public class FragmentNavigationHandler {
    public FragmentNavigationHandler(MainActivity activity, Fragment fragment) { }
    /** Returns true when back was handled inside the fragment. */
    public boolean onBackPressed() { return false; }
}
