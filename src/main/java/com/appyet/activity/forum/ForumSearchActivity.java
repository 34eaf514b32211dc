package com.appyet.activity.forum;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.core.api.ShareTextBuilder;
import app.core.common.Constants.TopicListMode;
import app.core.data.model.ForumListItem;
import app.forum.topic.ForumTopicFragment;
import app.util.ErrorLogger;

import com.FAHAD780.anime.news.R;
import com.appyet.context.ApplicationContext;

/**
 * The topics a forum search finds (extras ARG_MODULE_ID, ARG_SEARCH_QUERY): ForumTopicFragment in
 * Search mode, nested in a host fragment so that its getParentFragment() is set. A tapped topic
 * opens by its web address, as MainActivity opens topics.
 */
public class ForumSearchActivity extends AppCompatActivity implements ForumTopicFragment.OnTopicSelectedListener {
    public ApplicationContext appContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        setContentView(R.layout.forum_search);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        String query = getIntent().getStringExtra("ARG_SEARCH_QUERY");
        getSupportActionBar().setTitle(query);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (savedInstanceState == null) {
            Bundle bundle = new Bundle();
            bundle.putLong("ARG_MODULE_ID", getIntent().getLongExtra("ARG_MODULE_ID", 0));
            bundle.putString("ARG_SEARCH_QUERY", query);
            bundle.putSerializable("ARG_DISPLAY_MODE", TopicListMode.Search);
            Fragment host = new HostFragment();
            host.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().replace(R.id.forum_search_frame, host).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTopicOpened(Long moduleId, String forumId, String topicId) {
        try {
            ForumListItem item = appContext.forumSession.selectedItem;
            String url = ShareTextBuilder.build(appContext.forumManager.getCatalog(moduleId), topicId, item.title, forumId, item.isAnnouncement);
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Holds the search's ForumTopicFragment in its child fragment manager, with its own arguments.
     */
    public static class HostFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            FrameLayout frame = new FrameLayout(inflater.getContext());
            frame.setId(R.id.forum_search_host_frame);
            return frame;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            if (getChildFragmentManager().findFragmentById(R.id.forum_search_host_frame) == null) {
                Fragment fragment = new ForumTopicFragment();
                fragment.setArguments(getArguments());
                getChildFragmentManager().beginTransaction().replace(R.id.forum_search_host_frame, fragment).commit();
            }
        }
    }
}
