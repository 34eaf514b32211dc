package com.appyet.activity.forum;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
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
 * Writes a private message (extra ARG_MODULE_ID): recipient, title and body, sent through the
 * forum client. A sent message ends the screen with result 1, so the conversation list reloads; a
 * failed send shows the server's message.
 */
public class ForumNewConversationActivity extends AppCompatActivity {
    public ApplicationContext appContext;
    public long moduleId;
    public EditText recipientView;
    public EditText titleView;
    public EditText bodyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        setContentView(R.layout.forum_compose);
        setTitle(R.string.new_conversation);
        recipientView = (EditText) findViewById(R.id.compose_recipient);
        recipientView.setVisibility(View.VISIBLE);
        titleView = (EditText) findViewById(R.id.compose_title);
        bodyView = (EditText) findViewById(R.id.compose_body);
        Button send = (Button) findViewById(R.id.compose_send);
        send.setText(R.string.forum_send);
        send.setOnClickListener(v -> send());
    }

    public void send() {
        final String recipient = recipientView.getText().toString().trim();
        final String title = titleView.getText().toString().trim();
        final String body = bodyView.getText().toString();
        new BackgroundTask<Void, Void, ShareTextBuilder.ActionResult>() {
            @Override
            public ShareTextBuilder.ActionResult doInBackground(Void... params) {
                try {
                    return appContext.forumManager.newConversation(moduleId, recipient, title, body);
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                    return null;
                }
            }

            @Override
            public void onPostExecute(ShareTextBuilder.ActionResult result) {
                if (result != null && result.success) {
                    setResult(1);
                    finish();
                } else {
                    Toast.makeText(ForumNewConversationActivity.this, result != null && !TextUtils.isEmpty(result.message) ? result.message : getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }
}
