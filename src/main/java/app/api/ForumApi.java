/*
 * Talks to a module's forum server and turns its JSON answers into catalog state and model
 * objects. Each public method first resolves the module's ForumCatalog through getCatalog, which
 * also makes that catalog the current one. The call then goes through data and post, which build
 * the form body, send it and unwrap the answer. Catalogs are cached per module id, so the forum
 * lists, subscribed forums and sign-in fields that one call loads are read by later calls. action,
 * listResult, getConversations and the three-argument signIn turn runtime failures into a failed
 * result carrying the exception message, while topics and the load methods let them propagate.
 */
package app.api;

import app.core.api.ShareTextBuilder;
import app.core.data.model.Forum;
import app.core.data.model.ForumCatalog;
import app.core.data.model.Topic;
import app.data.forum.ConversationPage;
import app.data.forum.ForumConversation;
import app.util.ErrorLogger;

import com.FAHAD780.anime.news.R;
import com.appyet.context.ApplicationContext;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The client of the forum servers of the Forum modules. Each call is a POST of form fields to
 * webUrl + "/api/" + name, with the session token in the X-Session header; the server answers
 * {"success": .., "message": .., "data": ..}. Pages are 0-based.
 * Calls returning lists throw when the server is unreachable (UncheckedIOException) or refuses
 * (IllegalStateException with its message); calls returning results give a failed result instead.
 */
public class ForumApi {
    /**
     * Filled by getConversations: success is true only when the whole page was read; otherwise
     * message holds the exception's message and data stays null.
     */
    public static class PagedResult<T> {
        public boolean success;
        public String message;
        public T data;
    }

    /**
     * Gson needs these reflective types to build Topic and Forum elements; a plain ArrayList.class
     * would give untyped maps instead.
     */
    private static final Type TOPICS = new TypeToken<ArrayList<Topic>>() {}.getType();
    private static final Type FORUMS = new TypeToken<ArrayList<Forum>>() {}.getType();

    private final ApplicationContext context;
    /**
     * Dates arrive as numbers and are read as epoch milliseconds through Date(long); a non-numeric
     * value makes getAsLong throw, which result-returning calls report as a failure.
     */
    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (json, type, ctx) -> new Date(json.getAsLong()))
            .create();
    /**
     * Filled only by getCatalog, so each module id keeps one catalog object for the life of this
     * instance.
     */
    private final Map<Long, ForumCatalog> catalogs = new HashMap<>();
    /**
     * The catalog last asked for; hasSession and signIn(userName, userId) act on it.
     */
    private ForumCatalog current;

    public ForumApi(ApplicationContext context) {
        this.context = context;
    }

    /**
     * One catalog per module, made from the module's JsonData {"ForumUrl": ..} and the stored
     * credentials.
     */
    public synchronized ForumCatalog getCatalog(long moduleId) {
        // The method is synchronized, so concurrent first calls for one module build a single
        // catalog and both callers share its state.
        ForumCatalog catalog = catalogs.get(moduleId);
        if (catalog == null) {
            // Runs only on the first request for a module; it throws if JsonData is not an object
            // or has no ForumUrl.
            JsonObject data = JsonParser.parseString(context.database.getModule(moduleId).getJsonData()).getAsJsonObject();
            catalog = new ForumCatalog();
            catalog.webUrl = context.settings.resolveUrl(data.get("ForumUrl").getAsString());
            catalog.userName = context.credentialManager.getUserName(catalog);
            catalog.userId = context.credentialManager.getUserId(catalog);
            catalog.token = context.credentialManager.getToken(catalog);
            catalogs.put(moduleId, catalog);
        }
        // Set on every call, cached or new, so hasSession and signIn(userName, userId) act on
        // whichever module was resolved last.
        current = catalog;
        return catalog;
    }

    /**
     * Linear search of the flat list that loadForums fills, so nested forums are found too.
     * Returns null before loadForums has run or when no forum has that id.
     */
    public Forum getForum(long moduleId, String forumId) {
        ForumCatalog catalog = getCatalog(moduleId);
        if (catalog.forums != null) {
            for (Forum forum : catalog.forums) {
                if (forum.id.equals(forumId)) {
                    return forum;
                }
            }
        }
        return null;
    }

    /**
     * Replaces the catalog's config with the server's answer; a refusal or network error
     * propagates as the exceptions data throws.
     */
    public void loadConfig(long moduleId) {
        ForumCatalog catalog = getCatalog(moduleId);
        catalog.config = gson.fromJson(data(catalog, "config"), ForumCatalog.Config.class);
    }

    /**
     * False until a signIn overload has run for the current catalog, and false when no catalog has
     * been resolved yet.
     */
    public boolean hasSession() {
        return current != null && current.sessionChecked;
    }

    /**
     * Takes up the stored session of the current catalog's user: the server confirms the token
     * belongs to userId, or the stored sign-in is forgotten.
     */
    public void signIn(String userName, String userId) {
        // Works on current, so getCatalog must already have run for the module.
        ForumCatalog catalog = current;
        // With no stored name or token there is nothing to verify, and the catalog is still marked
        // checked below.
        if (userName != null && catalog.token != null) {
            try {
                JsonObject user = data(catalog, "session").getAsJsonObject();
                // A token that now belongs to another user is dropped, together with the stored
                // name and id.
                if (!user.get("userId").getAsString().equals(userId)) {
                    forget(catalog);
                }
            } catch (IllegalStateException ex) {
                ErrorLogger.log(ex);
                forget(catalog);
            }
        }
        catalog.sessionChecked = true;
    }

    /**
     * On success the catalog takes the name, id and token the server returns, and the credential
     * manager stores them. subscribedForums is cleared so the new user's list is loaded afresh. On
     * any runtime failure the result holds the exception message.
     */
    public ShareTextBuilder.ActionResult signIn(long moduleId, String userName, String password) {
        ForumCatalog catalog = getCatalog(moduleId);
        ShareTextBuilder.ActionResult result = new ShareTextBuilder.ActionResult();
        try {
            JsonObject user = data(catalog, "sign_in", "name", userName, "password", password).getAsJsonObject();
            catalog.userName = user.get("userName").getAsString();
            catalog.userId = user.get("userId").getAsString();
            catalog.token = user.get("token").getAsString();
            catalog.sessionChecked = true;
            catalog.subscribedForums = null;
            context.credentialManager.save(catalog, catalog.userName, catalog.userId, catalog.token);
            result.success = true;
        } catch (RuntimeException ex) {
            ErrorLogger.log(ex);
            result.message = ex.getMessage();
        }
        return result;
    }

    /**
     * Clears the in-memory sign-in, the cached subscribed forums and the stored credentials;
     * setting sessionChecked is left to the caller.
     */
    private void forget(ForumCatalog catalog) {
        catalog.userName = null;
        catalog.userId = null;
        catalog.token = null;
        catalog.subscribedForums = null;
        context.credentialManager.clear(catalog);
    }

    /**
     * Fills forumData with the server's tree and forums with the flat list, each forum's parentId
     * set ("-1" at the top level).
     */
    public void loadForums(long moduleId) {
        ForumCatalog catalog = getCatalog(moduleId);
        List<Forum> tree = gson.fromJson(data(catalog, "forums"), FORUMS);
        List<Forum> forums = new ArrayList<>();
        flatten(tree, "-1", forums);
        // Both fields are assigned only after the parse and the flattening succeed, so they always
        // describe the same answer.
        catalog.forumData = tree;
        catalog.forums = forums;
    }

    /**
     * Depth-first preorder that sets parentId on the tree's own Forum objects, so forumData and
     * forums share them. Example: a tree A{B, C}, D gives A, B, C, D with parents -1, A, A, -1.
     */
    private static void flatten(List<Forum> tree, String parentId, List<Forum> out) {
        for (Forum forum : tree) {
            forum.parentId = parentId;
            out.add(forum);
            if (forum.children != null) {
                flatten(forum.children, forum.id, out);
            }
        }
    }

    /**
     * mode "TOP" gives the forum's pinned topics, "ANN" its announcements, "" the others.
     */
    public List<Topic> getTopics(long moduleId, String forumId, int page, int pageSize, String mode) {
        // post leaves out a pair whose value is null, so a null mode is not sent at all.
        return topics(moduleId, "topics", page, pageSize, "forum", forumId, "mode", mode);
    }

    public List<Topic> getSubscribedTopics(long moduleId, int page, int pageSize) {
        return topics(moduleId, "subscribed_topics", page, pageSize);
    }

    /**
     * The result stays cached in the catalog until signIn, forget or resetSubscribedTopics sets it
     * back to null.
     */
    public void loadSubscribedForums(long moduleId) {
        ForumCatalog catalog = getCatalog(moduleId);
        catalog.subscribedForums = gson.fromJson(data(catalog, "subscribed_forums"), FORUMS);
    }

    public List<Forum> getSubscribedForums(long moduleId) {
        // Reads the cache only: null until loadSubscribedForums has run for the current sign-in.
        return getCatalog(moduleId).subscribedForums;
    }

    public void resetSubscribedTopics(long moduleId) {
        // Clears the cached subscribed forums, so they are fetched again on the next
        // loadSubscribedForums.
        getCatalog(moduleId).subscribedForums = null;
    }

    public List<Topic> getParticipatedTopics(long moduleId, int page, int pageSize, String userName, String userId) {
        return topics(moduleId, "participated_topics", page, pageSize, "user_name", userName, "user_id", userId);
    }

    public List<Topic> getUnreadTopics(long moduleId, int page, int pageSize) {
        return topics(moduleId, "unread_topics", page, pageSize);
    }

    public List<Topic> getTimelineTopics(long moduleId, int page, int pageSize) {
        return topics(moduleId, "timeline", page, pageSize);
    }

    public ShareTextBuilder.ListResult getTopicsStartedBy(long moduleId, String userName, String userId) {
        return listResult(moduleId, "started_topics", userName, userId);
    }

    public ShareTextBuilder.ListResult getTopicsRepliedBy(long moduleId, String userName, String userId) {
        return listResult(moduleId, "replied_topics", userName, userId);
    }

    public List<Topic> searchTopics(long moduleId, int page, int pageSize, String query) {
        return topics(moduleId, "search", page, pageSize, "query", query);
    }

    public ShareTextBuilder.ActionResult subscribeTopic(long moduleId, String topicId) {
        // The server's data is discarded; only success or its message reaches the caller.
        return action(getCatalog(moduleId), "subscribe", "topic", topicId);
    }

    public ShareTextBuilder.ActionResult unsubscribeTopic(long moduleId, String topicId) {
        return action(getCatalog(moduleId), "unsubscribe", "topic", topicId);
    }

    public ShareTextBuilder.ActionResult newTopic(long moduleId, String forumId, String title, String body) {
        return action(getCatalog(moduleId), "new_topic", "forum", forumId, "title", title, "body", body);
    }

    public ShareTextBuilder.ActionResult newConversation(long moduleId, String recipient, String title, String body) {
        return action(getCatalog(moduleId), "new_conversation", "recipient", recipient, "title", title, "body", body);
    }

    /**
     * Gson reads each conversation; its extras then map each key of the users object to that
     * user's icon_url string and username as UTF-8 bytes. A missing field or a refusal fails the
     * whole page; no partial list is returned.
     */
    public PagedResult<ConversationPage> getConversations(long moduleId, int page, int pageSize) {
        PagedResult<ConversationPage> result = new PagedResult<>();
        try {
            ConversationPage data = new ConversationPage();
            data.conversations = new ArrayList<>();
            for (JsonElement item : data(getCatalog(moduleId), "conversations", "page", String.valueOf(page), "size", String.valueOf(pageSize)).getAsJsonArray()) {
                ForumConversation conversation = gson.fromJson(item, ForumConversation.class);
                conversation.extras = new HashMap<>();
                for (Map.Entry<String, JsonElement> user : item.getAsJsonObject().getAsJsonObject("users").entrySet()) {
                    HashMap<String, Object> properties = new HashMap<>();
                    properties.put("icon_url", user.getValue().getAsJsonObject().get("icon_url").getAsString());
                    properties.put("username", user.getValue().getAsJsonObject().get("username").getAsString().getBytes(StandardCharsets.UTF_8));
                    conversation.extras.put(user.getKey(), properties);
                }
                data.conversations.add(conversation);
            }
            result.data = data;
            result.success = true;
        } catch (RuntimeException ex) {
            ErrorLogger.log(ex);
            result.message = ex.getMessage();
        }
        return result;
    }

    /**
     * Appends page and size after the caller's name-value pairs, keeping the pairs aligned for
     * post. Example: fields {"query", "cat"} with page 2 and pageSize 20 become {"query", "cat",
     * "page", "2", "size", "20"}.
     */
    private List<Topic> topics(long moduleId, String name, int page, int pageSize, String... fields) {
        String[] all = new String[fields.length + 4];
        System.arraycopy(fields, 0, all, 0, fields.length);
        all[fields.length] = "page";
        all[fields.length + 1] = String.valueOf(page);
        all[fields.length + 2] = "size";
        all[fields.length + 3] = String.valueOf(pageSize);
        return gson.fromJson(data(getCatalog(moduleId), name, all), TOPICS);
    }

    /**
     * Shared by the started and replied topic calls; unlike topics it sends no paging fields and
     * reports failure in the result instead of throwing.
     */
    private ShareTextBuilder.ListResult listResult(long moduleId, String name, String userName, String userId) {
        ShareTextBuilder.ListResult result = new ShareTextBuilder.ListResult();
        try {
            result.data = gson.fromJson(data(getCatalog(moduleId), name, "user_name", userName, "user_id", userId), TOPICS);
            result.success = true;
        } catch (RuntimeException ex) {
            ErrorLogger.log(ex);
            result.message = ex.getMessage();
        }
        return result;
    }

    private ShareTextBuilder.ActionResult action(ForumCatalog catalog, String name, String... fields) {
        ShareTextBuilder.ActionResult result = new ShareTextBuilder.ActionResult();
        try {
            data(catalog, name, fields);
            result.success = true;
        } catch (RuntimeException ex) {
            ErrorLogger.log(ex);
            result.message = ex.getMessage();
        }
        return result;
    }

    /**
     * The data of a successful answer; a refusal throws IllegalStateException with the server's
     * message, an unreachable server UncheckedIOException.
     */
    private JsonElement data(ForumCatalog catalog, String name, String... fields) {
        JsonObject answer;
        try {
            // Covers connection errors, timeouts and the non-200 status that post throws; the
            // localized message is for display, and the cause keeps the detail.
            answer = post(catalog, name, fields);
        } catch (IOException ex) {
            throw new UncheckedIOException(context.getString(R.string.forum_unreachable), ex);
        }
        if (!answer.get("success").getAsBoolean()) {
            // With no message, the exception's message is null, and result-returning callers copy
            // that null into their result.
            throw new IllegalStateException(answer.has("message") ? answer.get("message").getAsString() : null);
        }
        return answer.get("data");
    }

    /**
     * Builds the body from alternating name-value pairs: a pair with a null value is skipped, and
     * the i + 1 bound ignores a trailing name with no value. Example: {"name", "bob", "password",
     * null, "x"} gives name=bob. Only values are URL-encoded.
     */
    private JsonObject post(ForumCatalog catalog, String name, String... fields) throws IOException {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i + 1 < fields.length; i += 2) {
            if (fields[i + 1] != null) {
                body.append(body.length() > 0 ? "&" : "").append(fields[i]).append('=')
                        .append(URLEncoder.encode(fields[i + 1], "UTF-8"));
            }
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(catalog.webUrl + "/api/" + name).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Calls made before sign-in go without the header.
            if (catalog.token != null) {
                connection.setRequestProperty("X-Session", catalog.token);
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Every status other than 200 is treated as unreachable, so a JSON body sent with an
            // error status is never read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                // An answer that is not a JSON object makes getAsJsonObject throw
                // IllegalStateException, which callers handle like a refusal.
                return JsonParser.parseReader(reader).getAsJsonObject();
            }
        } finally {
            // Runs on every path, including the throw on a bad status.
            connection.disconnect();
        }
    }
}
