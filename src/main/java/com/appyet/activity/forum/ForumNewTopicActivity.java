package com.appyet.activity.forum;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.common.BackgroundTask;
import app.core.api.ShareTextBuilder;
import app.util.ErrorLogger;

import com.FAHAD780.anime.news.R;
import com.appyet.context.ApplicationContext;

/**
 * Writes a new topic in one forum (extras ARG_MODULE_ID, ARG_FORUM_ID) and posts it through the
 * forum client. A posted topic ends the screen with RESULT_FIRST_USER, so the topic list reloads; a failed
 * post (an empty title among them) shows the server's message.
 * ForumNewConversationActivity sends a private message through the same screen.
 */
public class ForumNewTopicActivity extends AppCompatActivity {
    public ApplicationContext appContext;
    public long moduleId;
    public String forumId;
    public EditText titleView;
    public EditText bodyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        forumId = getIntent().getStringExtra("ARG_FORUM_ID");
        setContentView(R.layout.forum_compose);
        setTitle(R.string.new_topic);
        titleView = (EditText) findViewById(R.id.compose_title);
        bodyView = (EditText) findViewById(R.id.compose_body);
        Button post = (Button) findViewById(R.id.compose_send);
        post.setText(R.string.forum_post);
        post.setOnClickListener(v -> send());
    }

    public void send() {
        final String title = titleView.getText().toString().trim();
        final String body = bodyView.getText().toString();
        new BackgroundTask<Void, Void, ShareTextBuilder.ActionResult>() {
            @Override
            public ShareTextBuilder.ActionResult doInBackground(Void... params) {
                try {
                    return submit(title, body);
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                    return null;
                }
            }

            @Override
            public void onPostExecute(ShareTextBuilder.ActionResult result) {
                if (result != null && result.success) {
                    setResult(RESULT_FIRST_USER);
                    finish();
                } else {
                    Toast.makeText(ForumNewTopicActivity.this, result != null && !TextUtils.isEmpty(result.message) ? result.message : getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    /**
     * Sends what was written, off the main thread: here a new topic in the forum.
     */
    public ShareTextBuilder.ActionResult submit(String title, String body) {
        return appContext.forumManager.newTopic(moduleId, forumId, title, body);
    }
}
