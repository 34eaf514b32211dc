/*
 * Hosts the browse list for one forum module. It reads the module id, inflates a root frame and,
 * from a posted runnable, adds a ForumBrowseListFragment to that frame as a child with the module
 * and forum ids. The child is created only when none is found under its tag, so a recreated parent
 * keeps the existing one. onResume installs a FragmentNavigationHandler for this fragment on the
 * main activity.
 */
package app.forum.topic;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.navigation.FragmentNavigationHandler;
import app.util.ErrorLogger;

import com.FAHAD780.anime.news.R;
import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;

public class ForumBrowseFragment extends Fragment {
    public ApplicationContext appContext;
    /**
     * Read from the ModuleId argument in onCreateView, before onActivityCreated passes it to the
     * child.
     */
    public long moduleId;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            Handler handler = new Handler();
            // A zero delay still runs the transaction later on this thread's message queue instead
            // of inside onActivityCreated; isAdded then skips it if the fragment was detached in
            // between.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        // Looking up the tag first keeps a retained child from being added a
                        // second time.
                        Fragment catFragment = getChildFragmentManager().findFragmentByTag("ForumBrowseFragment");
                        if (catFragment == null) {
                            catFragment = new ForumBrowseListFragment();
                            Bundle args = new Bundle();
                            args.putLong("ModuleId", moduleId);
                            args.putString("ForumId", getArguments().getString("ForumId"));
                            catFragment.setArguments(args);
                            // Kept across configuration changes, so after recreation the tag
                            // lookup finds it.
                            catFragment.setRetainInstance(true);
                            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
                            fragmentTransaction.replace(R.id.forum_browse_root_frame, catFragment, "ForumBrowseFragment");
                            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                            fragmentTransaction.commit();
                        }
                    }
                }
            }, 0);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        moduleId = getArguments().getLong("ModuleId");
        return inflater.inflate(R.layout.forum_browse_root, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            this.setMenuVisibility(true);
            // Expects a MainActivity host; with any other host the cast fails and the exception is
            // logged.
            final MainActivity activity = (MainActivity) getActivity();
            activity.setNavigationHandler(new FragmentNavigationHandler(activity, this));
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
}
