package app.article.list;

import androidx.fragment.app.Fragment;

// SKELETON: to be implemented
public class TabHostFragment extends Fragment {
}
