/*
 * Stores and reads per-forum sign-in data, keying each value by the forum's web address plus a
 * suffix.
 */
package com.appyet.manager;

import android.content.Context;
import android.content.SharedPreferences;

import app.core.data.model.ForumCatalog;
import com.appyet.context.ApplicationContext;

/**
 * The signed-in user of each forum (by its web address): user name, user id and the server's
 * session token, kept in SharedPreferences.
 */
public class CredentialManager {
    private final SharedPreferences preferences;

    public CredentialManager(ApplicationContext context) {
        preferences = context.getSharedPreferences("forum_credentials", Context.MODE_PRIVATE);
    }

    public String getUserName(ForumCatalog catalog) {
        // A forum with web address W keeps its values under W|name, W|id and W|token. Each getter
        // returns null when nothing is saved.
        return preferences.getString(catalog.webUrl + "|name", null);
    }

    public String getUserId(ForumCatalog catalog) {
        return preferences.getString(catalog.webUrl + "|id", null);
    }

    public String getToken(ForumCatalog catalog) {
        return preferences.getString(catalog.webUrl + "|token", null);
    }

    /**
     * apply writes in the background. Passing null for a value removes that key, as putString with
     * null does.
     */
    public void save(ForumCatalog catalog, String userName, String userId, String token) {
        preferences.edit()
                .putString(catalog.webUrl + "|name", userName)
                .putString(catalog.webUrl + "|id", userId)
                .putString(catalog.webUrl + "|token", token)
                .apply();
    }

    /**
     * Removes only that forum's three keys; other forums stay signed in.
     */
    public void clear(ForumCatalog catalog) {
        preferences.edit()
                .remove(catalog.webUrl + "|name")
                .remove(catalog.webUrl + "|id")
                .remove(catalog.webUrl + "|token")
                .apply();
    }
}
