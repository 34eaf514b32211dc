package app.forum.topic;

import androidx.fragment.app.Fragment;

// SKELETON: to be implemented
public class ForumBrowseListFragment extends Fragment {
}
