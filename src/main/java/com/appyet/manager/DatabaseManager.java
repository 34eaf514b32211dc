/*
 * Stores modules, feeds and items in SQLite and maps rows to Module, Feed and FeedItem objects.
 * The configuration is written at each start through importMetadata, and the sync adds items
 * through addFeedItems. Screens page through items with the get and search methods, each of which
 * builds a WHERE clause for queryItems. queryItems adds the deleted and hide read filters, the
 * sort order from context.settings, and LIMIT and OFFSET. readItems then maps the rows and
 * attaches each item's Feed. The private update helpers write one integer column on FeedItem or
 * Module.
 */
package com.appyet.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.article.model.FeedGroupData;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.metadata.Metadata;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's SQLite database: the configured modules and feeds, and the items the sync stores.
 * Item lists leave deleted items out, follow the sort order setting and, with hide read set, leave
 * read items out.
 */
public class DatabaseManager extends SQLiteOpenHelper {
    /**
     * Read on every item query for the hide read and sort order settings, so the settings field
     * must be set before the first query.
     */
    private final ApplicationContext context;

    public DatabaseManager(ApplicationContext context) {
        // With version 1, Android calls onCreate only when app.db does not exist yet.
        super(context, "app.db", null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE Module (ModuleId INTEGER PRIMARY KEY, Guid TEXT, Name TEXT, Type TEXT, Layout TEXT, JsonData TEXT, IsSubscribed INTEGER NOT NULL DEFAULT 1)");
        db.execSQL("CREATE TABLE Feed (FeedId INTEGER PRIMARY KEY, ModuleId INTEGER, Guid TEXT, Title TEXT, Link TEXT, FeedType TEXT)");
        // AUTOINCREMENT keeps SQLite from reusing the ids of rows that cleanUp removed.
        db.execSQL("CREATE TABLE FeedItem (FeedItemId INTEGER PRIMARY KEY AUTOINCREMENT, FeedId INTEGER, Guid TEXT, Title TEXT, Link TEXT, Description TEXT, ImageLink TEXT, PubDate INTEGER,"
                + " EnclosureLink TEXT, EnclosureType TEXT, EnclosureDuration INTEGER, EnclosureCurrentPosition INTEGER,"
                + " IsRead INTEGER NOT NULL DEFAULT 0, IsStar INTEGER NOT NULL DEFAULT 0, IsDeleted INTEGER NOT NULL DEFAULT 0)");
        // Serves the duplicate check in addFeedItems, which looks items up by FeedId and Guid.
        db.execSQL("CREATE INDEX FeedItemFeed ON FeedItem (FeedId, Guid)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Writes the configured modules and feeds that the database doesn't hold yet, under the ids
     * the configuration gives them; the user's layout and subscription choices stay.
     */
    public void importMetadata(Metadata metadata) {
        SQLiteDatabase db = getWritableDatabase();
        // Module and Feed rows are keyed by the configured ids, so CONFLICT_IGNORE skips any id
        // already present and leaves that row as it is, including a changed Layout or
        // IsSubscribed. A changed name or JsonData in the configuration therefore does not reach
        // existing rows either.
        for (MetadataModule m : metadata.MetadataModules) {
            ContentValues values = new ContentValues();
            values.put("ModuleId", m.Id);
            values.put("Guid", m.Guid);
            values.put("Name", m.Name);
            values.put("Type", m.Type);
            values.put("Layout", m.Layout);
            values.put("JsonData", m.JsonData);
            // IsSubscribed is not set here, so new modules start subscribed through the column
            // default of 1.
            db.insertWithOnConflict("Module", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        }
        for (MetadataModuleFeed f : metadata.MetadataModuleFeeds) {
            ContentValues values = new ContentValues();
            values.put("FeedId", f.Id);
            values.put("ModuleId", f.ModuleId);
            values.put("Guid", f.Guid);
            values.put("Title", f.Title);
            values.put("Link", f.Link);
            values.put("FeedType", f.FeedType);
            db.insertWithOnConflict("Feed", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        }
    }

    public List<Module> getModules() {
        List<Module> modules = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM Module ORDER BY ModuleId", null)) {
            while (c.moveToNext()) {
                modules.add(toModule(c));
            }
        }
        return modules;
    }

    public Module getModule(Long moduleId) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM Module WHERE ModuleId = ?", new String[]{String.valueOf(moduleId)})) {
            // Null when no module has that id.
            return c.moveToNext() ? toModule(c) : null;
        }
    }

    public List<Feed> getFeeds() {
        List<Feed> feeds = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM Feed ORDER BY FeedId", null)) {
            while (c.moveToNext()) {
                Feed feed = new Feed();
                feed.setFeedId(c.getLong(c.getColumnIndexOrThrow("FeedId")));
                feed.setModuleId(c.getLong(c.getColumnIndexOrThrow("ModuleId")));
                feed.setGuid(c.getString(c.getColumnIndexOrThrow("Guid")));
                feed.setTitle(c.getString(c.getColumnIndexOrThrow("Title")));
                feed.setLink(c.getString(c.getColumnIndexOrThrow("Link")));
                String type = c.getString(c.getColumnIndexOrThrow("FeedType"));
                // A null FeedType stays null; any other text must match a FeedTypeEnum name.
                feed.setFeedType(type == null ? null : Feed.FeedTypeEnum.valueOf(type));
                feeds.add(feed);
            }
        }
        return feeds;
    }

    /**
     * Stores the items the feed doesn't hold yet, matched by Guid, or by Link for an item without
     * one (deleted items count as held, so a sync doesn't bring them back). Each stored item gets
     * its id and feed. Returns how many were stored.
     */
    public int addFeedItems(Feed feed, List<FeedItem> items) {
        SQLiteDatabase db = getWritableDatabase();
        int added = 0;
        // One transaction covers the whole list, so an exception partway through rolls back the
        // rows already inserted.
        db.beginTransaction();
        try {
            for (FeedItem item : items) {
                // The key is the Guid, or the Link when there is none, and it is what the Guid
                // column receives. For example, an item with Guid null and Link L is stored with
                // Guid L, so a later fetch of the same item finds that row and skips it.
                String key = item.getGuid() != null ? item.getGuid() : item.getLink();
                try (Cursor c = db.rawQuery("SELECT 1 FROM FeedItem WHERE FeedId = ? AND Guid = ?", new String[]{String.valueOf(feed.getFeedId()), key})) {
                    if (c.moveToNext()) {
                        continue;
                    }
                }
                ContentValues values = new ContentValues();
                values.put("FeedId", feed.getFeedId());
                values.put("Guid", key);
                values.put("Title", item.getTitle());
                values.put("Link", item.getLink());
                values.put("Description", item.getDescription());
                values.put("ImageLink", item.getImageLink());
                // Items without a date are stamped with the time they are stored, so they sort as
                // if just published.
                values.put("PubDate", item.getPubDate() != null ? item.getPubDate().getTime() : System.currentTimeMillis());
                values.put("EnclosureLink", item.getEnclosureLink());
                values.put("EnclosureType", item.getEnclosureType());
                values.put("EnclosureDuration", item.getEnclosureDuration());
                values.put("EnclosureCurrentPosition", item.getEnclosureCurrentPosition());
                // insert returns -1 on failure; reloadFeedItems and markItemsRead then skip that
                // id, since they take only ids of 0 or more.
                item.setFeedItemId(db.insert("FeedItem", null, values));
                item.setFeed(feed);
                added++;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return added;
    }

    public List<FeedItem> getModuleFeedItems(Long moduleId, long limit, long offset) {
        return queryItems("FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)", new String[]{String.valueOf(moduleId)}, limit, offset);
    }

    public List<FeedItem> getAllFeedItems(long limit, long offset) {
        // 1 = 1 gives queryItems a condition to append its AND filters to.
        return queryItems("1 = 1", new String[0], limit, offset);
    }

    public List<FeedItem> getFeedGroupItems(FeedGroupData data, long limit, long offset) {
        return queryItems("FeedId IN (" + placeholders(data.feedIds.size()) + ")", toArgs(data.feedIds), limit, offset);
    }

    public List<FeedItem> searchFeedItems(String term, long limit, long offset) {
        // The term is wrapped in %, so searching for cat matches any title or description that
        // contains cat. SQLite's LIKE ignores case for ASCII letters.
        String like = "%" + term + "%";
        return queryItems("(Title LIKE ? OR Description LIKE ?)", new String[]{like, like}, limit, offset);
    }

    /**
     * Items that the given WHERE clause selects; with ids, only those items (none for an empty
     * list).
     */
    public List<FeedItem> getFeedItemsWhere(String where, List<Long> ids, long limit, long offset) {
        if (ids == null) {
            // The clause is put in parentheses so an OR inside it does not bind to the filters
            // appended after it. Without them, A OR B AND IsDeleted = 0 would keep deleted rows
            // that match A.
            return queryItems("(" + where + ")", new String[0], limit, offset);
        }
        if (ids.isEmpty()) {
            // An empty id list means no items rather than all items, so it returns at once without
            // querying.
            return new ArrayList<>();
        }
        return queryItems("(" + where + ") AND FeedItemId IN (" + placeholders(ids.size()) + ")", toArgs(ids), limit, offset);
    }

    /**
     * The stored state of the given items, deleted or read ones included.
     */
    public List<FeedItem> reloadFeedItems(List<FeedItem> items) {
        List<Long> ids = new ArrayList<>();
        for (FeedItem item : items) {
            if (item != null && item.getFeedItemId() != null && item.getFeedItemId() >= 0) {
                ids.add(item.getFeedItemId());
            }
        }
        if (ids.isEmpty()) {
            return new ArrayList<>();
        }
        // Goes to readItems directly, bypassing queryItems' filters, sort and limit. The rows
        // therefore come back in no set order, and there may be fewer of them than the items given
        // if some ids no longer exist.
        return readItems("SELECT * FROM FeedItem WHERE FeedItemId IN (" + placeholders(ids.size()) + ")", toArgs(ids));
    }

    public void setRead(FeedItem item, boolean read) {
        update("IsRead", read ? 1 : 0, "FeedItemId = ?", String.valueOf(item.getFeedItemId()));
    }

    public void setStarred(Long feedItemId, boolean star) {
        update("IsStar", star ? 1 : 0, "FeedItemId = ?", String.valueOf(feedItemId));
    }

    public void setEnclosurePosition(Long feedItemId, Integer position) {
        update("EnclosureCurrentPosition", position, "FeedItemId = ?", String.valueOf(feedItemId));
    }

    /**
     * Marks read the items of the module's feeds, or for a FeedGroup module, of the group's feeds.
     */
    public void markModuleItemsRead(Long moduleId) {
        Module module = getModule(moduleId);
        if (module != null && "FeedGroup".equals(module.getType())) {
            // For a FeedGroup, the feeds come from the module's JsonData, parsed by Gson into
            // FeedGroupData, rather than from Feed.ModuleId.
            List<Long> feedIds = new Gson().fromJson(module.getJsonData(), FeedGroupData.class).feedIds;
            update("IsRead", 1, "FeedId IN (" + placeholders(feedIds.size()) + ")", toArgs(feedIds));
        } else {
            // Also taken when no module has that id; it then marks the items of any feeds that
            // still carry that ModuleId.
            update("IsRead", 1, "FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)", String.valueOf(moduleId));
        }
    }

    public void markItemsRead(List<FeedItem> items) {
        // Each item is a separate update outside any transaction.
        for (FeedItem item : items) {
            if (item != null && item.getFeedItemId() != null && item.getFeedItemId() >= 0) {
                setRead(item, true);
            }
        }
    }

    /**
     * Marks read the items that the configured WHERE clause selects.
     */
    public void markReadByQuery(String query) {
        // The clause is inserted into the SQL as given, with no arguments bound.
        getWritableDatabase().execSQL("UPDATE FeedItem SET IsRead = 1 WHERE " + query);
    }

    /**
     * Writes the item's deleted state: true deletes it, false (undo) restores it.
     */
    public void deleteFeedItem(FeedItem item, boolean deleted) {
        // Setting the flag on the object as well keeps an in-memory row in step with the stored
        // one.
        item.setIsDeleted(deleted);
        update("IsDeleted", deleted ? 1 : 0, "FeedItemId = ?", String.valueOf(item.getFeedItemId()));
    }

    public int deleteFeedItems(List<FeedItem> items, boolean deleted) {
        SQLiteDatabase db = getWritableDatabase();
        // The transaction groups the per-item updates into one commit. Inside deleteFeedItem,
        // getWritableDatabase returns this same connection, so its updates join the transaction.
        db.beginTransaction();
        try {
            for (FeedItem item : items) {
                deleteFeedItem(item, deleted);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Counts the items given, not the rows changed.
        return items.size();
    }

    public void setModuleSubscribed(Long moduleId, boolean subscribed) {
        // Uses the table overload because the other helper always writes to FeedItem.
        update("Module", "IsSubscribed", subscribed ? 1 : 0, "ModuleId = ?", String.valueOf(moduleId));
    }

    public void setModuleLayout(Long moduleId, String layout) {
        // Builds its own ContentValues because the update helpers take an Integer value and Layout
        // is text.
        ContentValues values = new ContentValues();
        values.put("Layout", layout);
        getWritableDatabase().update("Module", values, "ModuleId = ?", new String[]{String.valueOf(moduleId)});
    }

    /**
     * Removes the items of unsubscribed modules, starred ones excepted.
     */
    public void cleanUp() {
        // Starred items survive, as do the Module and Feed rows themselves.
        getWritableDatabase().delete("FeedItem", "IsStar = 0 AND FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId IN (SELECT ModuleId FROM Module WHERE IsSubscribed = 0))", null);
    }

    private List<FeedItem> queryItems(String where, String[] args, long limit, long offset) {
        // A sort order setting of 1 gives oldest first; any other value gives newest first.
        // FeedItemId breaks ties in PubDate, so pages keep a stable order between calls.
        String sql = "SELECT * FROM FeedItem WHERE " + where + " AND IsDeleted = 0"
                + (context.settings.isHideRead() ? " AND IsRead = 0" : "")
                + " ORDER BY PubDate " + (context.settings.getSortOrder() == 1 ? "ASC" : "DESC") + ", FeedItemId"
                + " LIMIT ? OFFSET ?";
        // LIMIT and OFFSET are bound as the last two arguments. For example, args [5] with limit
        // 20 and offset 40 become [5, 20, 40], the third page of 20.
        String[] all = Arrays.copyOf(args, args.length + 2);
        all[args.length] = String.valueOf(limit);
        all[args.length + 1] = String.valueOf(offset);
        return readItems(sql, all);
    }

    private List<FeedItem> readItems(String sql, String[] args) {
        // All feeds are loaded once per call so that each row can take its Feed from the map; an
        // item whose feed row is gone gets a null Feed.
        Map<Long, Feed> feeds = new HashMap<>();
        for (Feed feed : getFeeds()) {
            feeds.put(feed.getFeedId(), feed);
        }
        List<FeedItem> items = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                FeedItem item = new FeedItem();
                item.setFeedItemId(c.getLong(c.getColumnIndexOrThrow("FeedItemId")));
                item.setFeed(feeds.get(c.getLong(c.getColumnIndexOrThrow("FeedId"))));
                item.setGuid(c.getString(c.getColumnIndexOrThrow("Guid")));
                item.setTitle(c.getString(c.getColumnIndexOrThrow("Title")));
                item.setLink(c.getString(c.getColumnIndexOrThrow("Link")));
                item.setDescription(c.getString(c.getColumnIndexOrThrow("Description")));
                item.setImageLink(c.getString(c.getColumnIndexOrThrow("ImageLink")));
                // PubDate holds epoch milliseconds, as written by addFeedItems.
                item.setPubDate(new Date(c.getLong(c.getColumnIndexOrThrow("PubDate"))));
                item.setEnclosureLink(c.getString(c.getColumnIndexOrThrow("EnclosureLink")));
                item.setEnclosureType(c.getString(c.getColumnIndexOrThrow("EnclosureType")));
                item.setEnclosureDuration(getInteger(c, "EnclosureDuration"));
                item.setEnclosureCurrentPosition(getInteger(c, "EnclosureCurrentPosition"));
                // Flags are stored as 0 or 1, and any value other than 1 reads as false.
                item.setIsRead(c.getInt(c.getColumnIndexOrThrow("IsRead")) == 1);
                item.setIsStar(c.getInt(c.getColumnIndexOrThrow("IsStar")) == 1);
                item.setIsDeleted(c.getInt(c.getColumnIndexOrThrow("IsDeleted")) == 1);
                items.add(item);
            }
        }
        return items;
    }

    private static Integer getInteger(Cursor c, String column) {
        int index = c.getColumnIndexOrThrow(column);
        // Checks isNull first, so a NULL column comes back as null, distinct from a stored 0.
        return c.isNull(index) ? null : c.getInt(index);
    }

    private static Module toModule(Cursor c) {
        Module module = new Module();
        module.setModuleId(c.getLong(c.getColumnIndexOrThrow("ModuleId")));
        module.setGuid(c.getString(c.getColumnIndexOrThrow("Guid")));
        module.setName(c.getString(c.getColumnIndexOrThrow("Name")));
        module.setType(c.getString(c.getColumnIndexOrThrow("Type")));
        module.setLayout(c.getString(c.getColumnIndexOrThrow("Layout")));
        module.setJsonData(c.getString(c.getColumnIndexOrThrow("JsonData")));
        module.setIsSubscribed(c.getInt(c.getColumnIndexOrThrow("IsSubscribed")) == 1);
        return module;
    }

    private void update(String column, Integer value, String where, String... args) {
        update("FeedItem", column, value, where, args);
    }

    private void update(String table, String column, Integer value, String where, String... args) {
        ContentValues values = new ContentValues();
        // A null value writes SQL NULL, so setEnclosurePosition with null clears the stored
        // position.
        values.put(column, value);
        getWritableDatabase().update(table, values, where, args);
    }

    private static String placeholders(int count) {
        // One ? per value, joined by commas; for example, placeholders(3) gives ?,?,?.
        return String.join(",", Collections.nCopies(count, "?"));
    }

    private static String[] toArgs(List<Long> ids) {
        // Ids are bound as strings, matching the String[] arguments that SQLiteDatabase queries
        // take.
        String[] args = new String[ids.size()];
        for (int i = 0; i < args.length; i++) {
            args[i] = String.valueOf(ids.get(i));
        }
        return args;
    }
}
