package app.article.list;

import androidx.fragment.app.Fragment;

/**
 * A parent that embeds a list; a list inside one hides the app-bar search text.
 */
public class ContainerFragment extends Fragment {
}
