/*
 * Builds the sign-in form, reads the module id from the launching intent and starts a new
 * SignInTask with the typed name and password on each click. The task disables the button and
 * hides any old error, asks appContext.forumManager to sign in to that module, then either closes
 * the screen or re-enables the button and shows the error text. The task reads the module id and
 * views that onCreate set.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.common.BackgroundTask;
import app.core.api.ShareTextBuilder;

import com.FAHAD780.anime.news.R;
import com.appyet.context.ApplicationContext;

/**
 * Signs in to the forum of the module ARG_MODULE_ID with a user name and password. On success
 * the user is kept (ForumApi stores it) and the screen finishes; otherwise the server's message
 * shows under the fields.
 */
public class ForumSignInActivity extends AppCompatActivity {
    public ApplicationContext appContext;
    public long moduleId;
    public EditText userNameView;
    public EditText passwordView;
    public TextView errorView;
    public Button signInButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_sign_in);
        setTitle(R.string.forum_sign_in);
        appContext = (ApplicationContext) getApplicationContext();
        // An intent without ARG_MODULE_ID gives module id 0.
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        userNameView = (EditText) findViewById(R.id.user_name);
        passwordView = (EditText) findViewById(R.id.password);
        errorView = (TextView) findViewById(R.id.error_text);
        signInButton = (Button) findViewById(R.id.sign_in);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SignInTask(userNameView.getText().toString(), passwordView.getText().toString()).execute();
            }
        });
    }

    public class SignInTask extends BackgroundTask<Void, Void, ShareTextBuilder.ActionResult> {
        public String userName;
        public String password;

        public SignInTask(String userName, String password) {
            this.userName = userName;
            this.password = password;
        }

        @Override
        public void onPreExecute() {
            // Keeps the button off while a sign-in is pending, so repeated taps start no further
            // tasks.
            signInButton.setEnabled(false);
            errorView.setVisibility(View.GONE);
        }

        @Override
        public ShareTextBuilder.ActionResult doInBackground(Void... params) {
            return appContext.forumManager.signIn(moduleId, userName, password);
        }

        @Override
        public void onPostExecute(ShareTextBuilder.ActionResult result) {
            if (result.success) {
                finish();
                return;
            }
            // On failure the button comes back so the user can correct the fields and retry.
            signInButton.setEnabled(true);
            // A failure that carries no message shows the app's standard error text instead.
            errorView.setText(result.message != null ? result.message : getString(R.string.standard_error_message));
            errorView.setVisibility(View.VISIBLE);
        }
    }
}
