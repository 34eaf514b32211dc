package com.appyet.activity.forum;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import app.core.api.ShareTextBuilder;

import com.FAHAD780.anime.news.R;

/**
 * Writes a private message (extra ARG_MODULE_ID): recipient, title and body, sent through the
 * forum client. A sent message ends the screen with RESULT_FIRST_USER, so the conversation list reloads; a
 * failed send shows the server's message.
 */
public class ForumNewConversationActivity extends ForumNewTopicActivity {
    public EditText recipientView;
    public String recipient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.new_conversation);
        recipientView = (EditText) findViewById(R.id.compose_recipient);
        recipientView.setVisibility(View.VISIBLE);
        ((Button) findViewById(R.id.compose_send)).setText(R.string.forum_send);
    }

    @Override
    public void send() {
        recipient = recipientView.getText().toString().trim();
        super.send();
    }

    @Override
    public ShareTextBuilder.ActionResult submit(String title, String body) {
        return appContext.forumManager.newConversation(moduleId, recipient, title, body);
    }
}
