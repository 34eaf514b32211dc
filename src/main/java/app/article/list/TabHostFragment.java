package app.article.list;

import androidx.fragment.app.Fragment;

/**
 * A parent that shows lists as tabs; a list inside one leaves the toolbar title to it.
 */
public class TabHostFragment extends Fragment {
}
