/*
 * Keeps the app's local SQLite store of wallpaper items and cached files behind one process-wide
 * instance, which init must create before getInstance is called. Item rows live in t_downloads,
 * keyed by a unique url_small. t_apply and t_fav hold only table_id links into that table, while
 * t_auto keeps its own copy of item rows and t_file_cache maps file names to sizes. Linking takes
 * two steps that share the lastInsertId field: addItem or changeItem stores a row and records its
 * id, then addApplyLast or addFavLast links that id. Every database call runs under one static
 * lock, and failures are logged rather than thrown.
 */
package com.braneno.goodfonandroid.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class DataBaseSqlite {

    /**
     * Static monitor guarding every database call and lastInsertId; Java monitors are reentrant,
     * so putToFavs can hold it while addItem and addFavLast take it again.
     */
    private static final Object lock = new Object();
    private static DataBaseSqlite instance;

    private final DBManager sdb;
    /**
     * Id of the t_downloads row touched by the latest addItem or changeItem, read by addApplyLast
     * and addFavLast; it starts at 0 and is set to -1 when addItem gets no item or no url_small.
     */
    private long lastInsertId;

    /**
     * Creates and upgrades the schema; SQLiteOpenHelper calls onCreate on a fresh database file
     * and onUpgrade when the stored version is lower than DB_VER.
     */
    private static final class SqlDb extends SQLiteOpenHelper {

        /**
         * Raising this number makes the next open run onUpgrade, which wipes all five tables.
         */
        private static final int DB_VER = 7;
        private static final String DB_NAME = "db_goodfon";

        public SqlDb(Context context) {
            super(context, DB_NAME, null, DB_VER);
        }

        @Override
        public final void onCreate(SQLiteDatabase db) {
            // The unique constraints on url_small here and in t_auto, on table_id in the link
            // tables and on filename in t_file_cache are what the ignore-on-conflict inserts and
            // the conflict handling in addItem and changeItem depend on.
            db.execSQL("create table t_downloads ( id integer primary key autoincrement, sid text, sizes text, url_small text unique, url_big text, url_site text, catalog_name text, url_original text, url_thumb_big text, filename_wall text, filename_original text, catalog integer, site_id integer  );");
            db.execSQL("create table t_apply ( id integer primary key autoincrement, table_id integer unique);");
            db.execSQL("create table t_fav ( id integer primary key autoincrement, table_id integer unique);");
            db.execSQL("create table t_file_cache (id integer primary key autoincrement, filename text unique, filesize integer );");
            db.execSQL("create table t_auto ( id integer primary key autoincrement, sid text, sizes text, url_small text unique, url_big text, url_site text, catalog_name text, url_original text, url_thumb_big text, filename_wall text, filename_original text, catalog integer, site_id integer  );");
            Utils.log();
        }

        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any upgrade drops every table and rebuilds it, so all stored items, links and cache
            // records are lost; nothing is migrated.
            if (newVersion > oldVersion) {
                db.execSQL("DROP TABLE IF EXISTS t_downloads;");
                db.execSQL("DROP TABLE IF EXISTS t_apply;");
                db.execSQL("DROP TABLE IF EXISTS t_fav;");
                db.execSQL("DROP TABLE IF EXISTS t_file_cache;");
                db.execSQL("DROP TABLE IF EXISTS t_auto;");

                onCreate(db);
                Utils.log();
            }
        }
    }

    /**
     * Holds one open database handle and reopens it lazily after closeFinally.
     */
    private static final class DBManager {

        private SQLiteDatabase db;
        private final SqlDb sdb;

        public DBManager(SqlDb sdb) {
            this.sdb = sdb;
            // Opens the database eagerly, so onCreate or onUpgrade runs when init first builds the
            // instance.
            db = sdb.getWritableDatabase();
        }

        /**
         * Reads use the same writable handle, since a writable SQLite handle also serves queries.
         */
        public final SQLiteDatabase getReadableDatabase() {
            return getWritableDatabase();
        }

        public final SQLiteDatabase getWritableDatabase() {
            if (db == null) {
                db = sdb.getWritableDatabase();
            }
            return db;
        }

        /**
         * Clears the field after closing so the next get call opens a fresh handle instead of
         * returning a closed one.
         */
        public final void closeFinally() {
            if (db != null) {
                db.close();
                db = null;
            }
        }
    }

    private DataBaseSqlite(Context context) {
        sdb = new DBManager(new SqlDb(context));
    }

    /**
     * Throws instead of returning null when init has not run yet.
     */
    public static DataBaseSqlite getInstance() {
        if (instance == null) {
            throw new RuntimeException("init(Context) must be called first");
        }
        return instance;
    }

    /**
     * Only the first call builds the instance and later calls are ignored; the application context
     * is kept so the singleton holds no activity.
     */
    public static void init(Context context) {
        if (instance == null) {
            instance = new DataBaseSqlite(context.getApplicationContext());
        }
    }

    /**
     * Relies on the select * column order from onCreate: 0 id, 1 filename, 2 filesize. The size is
     * the map key, so of two files with equal size only the one read last is kept.
     */
    private static void readFileCacheRow(Map<Integer, String> result,
            Cursor c) {
        String filename = c.getString(1);
        Integer size = c.getInt(2);
        result.put(size, filename);
    }

    public final void addFileCacheRecord(String filename, int filesize) {
        ContentValues cv = new ContentValues();
        cv.put("filename", filename);
        cv.put("filesize", filesize);
        synchronized (lock) {
            SQLiteDatabase db = sdb.getWritableDatabase();
            try {
                // A filename already present is ignored, so its stored size stays as first
                // written.
                db.insertWithOnConflict("t_file_cache", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
            } catch (Exception e) {
                Utils.logEx();
            }
        }
    }

    /**
     * Forgets the record of a cached file that was deleted.
     */
    public final void deleteFileCacheRecord(String filename) {
        synchronized (lock) {
            SQLiteDatabase db = sdb.getWritableDatabase();
            try {
                db.delete("t_file_cache", "filename = ?", new String[]{filename});
            } catch (Exception e) {
                Utils.logEx();
            }
        }
    }

    public final void clearAutoItems() {
        synchronized (lock) {
            SQLiteDatabase db = sdb.getWritableDatabase();
            try {
                db.delete("t_auto", null, null);
            } catch (Exception e) {
                Utils.logEx();
            }
        }
    }

    public final void clearFileCacheRecords() {
        synchronized (lock) {
            SQLiteDatabase db = sdb.getWritableDatabase();
            try {
                db.delete("t_file_cache", null, null);
            } catch (Exception e) {
                Utils.logEx();
            }
        }
    }

    /**
     * Returns size-to-filename pairs sorted by ascending size, as TreeMap orders its keys; an
     * empty table gives an empty map, and on an error the map holds whatever rows were read before
     * it.
     */
    public final TreeMap<Integer, String> getFileCacheRecords() {
        TreeMap<Integer, String> result = new TreeMap<Integer, String>();
        synchronized (lock) {
            SQLiteDatabase db = sdb.getReadableDatabase();
            try {
                Cursor c = db.rawQuery("select * from t_file_cache", null);
                if (c.moveToFirst()) {
                    readFileCacheRow(result, c);
                    while (c.moveToNext()) {
                        readFileCacheRow(result, c);
                    }
                }
                c.close();
            } catch (Exception e) {
                Utils.logEx();
            }
        }
        return result;
    }

    /**
     * Links the row stored by the latest addItem or changeItem into t_apply, and a table_id
     * already linked is ignored by its unique constraint. Call it only after storing the item,
     * within the same lock hold if other threads may insert in between.
     */
    public final void addApplyLast() {
        ContentValues cv = new ContentValues();
        cv.put("table_id", lastInsertId);
        synchronized (lock) {
            SQLiteDatabase db = sdb.getWritableDatabase();
            try {
                db.insertWithOnConflict("t_apply", null, cv,
                        SQLiteDatabase.CONFLICT_IGNORE);
            } catch (Exception e) {
                Utils.logEx();
            }
        }
    }

    public final void addFavLast() {
        // A negative id means the last addItem stored nothing, so no link row is written.
        if (lastInsertId < 0) {
            Utils.log("could not add fav last, last id was " + lastInsertId);
        } else {
            ContentValues cv = new ContentValues();
            cv.put("table_id", lastInsertId);
            synchronized (lock) {
                SQLiteDatabase db = sdb.getWritableDatabase();
                try {
                    db.insertWithOnConflict("t_fav", null, cv,
                            SQLiteDatabase.CONFLICT_IGNORE);
                } catch (Exception e) {
                    Utils.logEx();
                }
            }
        }
    }

    /**
     * Stores ii in t_downloads with its catalog set to index and leaves the row id in lastInsertId
     * for a following addApplyLast or addFavLast. Example: the first new item gets id 1. Adding
     * the same url_small again makes insertOrThrow raise a constraint SQLException, and the lookup
     * below sets lastInsertId to 1 again, so the row is not duplicated. Other exceptions are
     * logged and leave lastInsertId as it was.
     */
    public final void addItem(ItemInfo ii, int index) {
        if (ii != null && ii.url_small != null) {
            synchronized (lock) {
                SQLiteDatabase db = sdb.getWritableDatabase();
                try {
                    ContentValues cvInfo = getCvFromItemInfo(ii, index);
                    lastInsertId = db.insertOrThrow("t_downloads", null, cvInfo);
                    if (-1 == lastInsertId) {
                        Utils.log();
                    }
                } catch (SQLException e) {
                    // url_small is unique: take the id of the row already stored
                    Cursor c = db.rawQuery("select * from t_downloads where url_small = ?", new String[]{ii.url_small});
                    int idIndex = c.getColumnIndex("id");
                    if (c.moveToFirst()) {
                        lastInsertId = c.getInt(idIndex);
                    }
                    c.close();
                } catch (Exception e) {
                    Utils.logEx();
                }
            }
        } else {
            // nothing stored: a following link must not take an earlier row
            lastInsertId = -1;
            Utils.log();
        }
    }

    /**
     * Maps every ItemInfo field to the column of the same name, except catalog, which comes from
     * the index argument rather than from the item.
     */
    private static ContentValues getCvFromItemInfo(ItemInfo ii, int index) {
        ContentValues cv = new ContentValues();
        cv.put("sid", ii.sid);
        cv.put("sizes", ii.sizes);
        cv.put("url_small", ii.url_small);
        cv.put("url_big", ii.url_big);
        cv.put("url_site", ii.url_site);
        cv.put("catalog_name", ii.catalog_name);
        cv.put("url_original", ii.url_original);
        cv.put("url_thumb_big", ii.url_thumb_big);
        cv.put("filename_wall", ii.filename_wall);
        cv.put("filename_original", ii.filename_original);
        cv.put("catalog", index);
        cv.put("site_id", ii.site_id);
        return cv;
    }

    /**
     * Insert-or-update: a new url_small is inserted as in addItem, while an existing one has its
     * row overwritten with all fields of ii and the new index. Example: an item saved with catalog
     * 666 and passed here with 668 keeps its id and now has catalog 668. Unlike addItem, this
     * method does not check ii for null.
     */
    public final void changeItem(ItemInfo ii, int index) {
        synchronized (lock) {
            SQLiteDatabase db = sdb.getWritableDatabase();
            ContentValues cvInfo = getCvFromItemInfo(ii, index);
            try {
                lastInsertId = db.insertOrThrow("t_downloads", null, cvInfo);
                if (-1 == lastInsertId) {
                    Utils.log();
                }
            } catch (SQLException e) {
                Cursor c = db.rawQuery(
                        "select * from t_downloads where url_small = ?",
                        new String[]{ii.url_small});
                int idIndex = c.getColumnIndex("id");
                if (c.moveToFirst()) {
                    lastInsertId = c.getInt(idIndex);
                }
                c.close();
                // The update is keyed by the id just looked up; the values written carry the same
                // url_small, so the unique constraint still holds.
                try {
                    db.update("t_downloads", cvInfo, "id=?",
                            new String[]{Long.toString(lastInsertId)});
                } catch (Exception ex) {
                    Utils.log();
                }
                if (-1 == lastInsertId) {
                    Utils.log();
                }
            } catch (Exception e) {
                Utils.log("ex in db insertion " + e.getMessage());
            }
        }
    }

    public final void deleteFromApply(List<ItemInfo> selectedItems) {
        deleteItems("t_apply", selectedItems);
    }

    public final void deleteFromFav(List<ItemInfo> selectedItems) {
        deleteItems("t_fav", selectedItems);
    }

    /**
     * Removes link rows from the given table, t_apply or t_fav, whose item has a filename_original
     * among the selected ones, and leaves the t_downloads rows in place. Example: items a.jpg and
     * b.jpg give "in (?,?,?)" with arguments a.jpg, b.jpg and "". The loop appends one "?," per
     * item, so the closing "?" needs that extra empty argument.
     */
    private void deleteItems(String table, List<ItemInfo> selectedItems) {
        if (selectedItems != null && !selectedItems.isEmpty()) {
            synchronized (lock) {
                StringBuilder sb = new StringBuilder();
                List<String> args = new ArrayList<String>();
                Iterator<ItemInfo> iter = selectedItems.iterator();
                while (iter.hasNext()) {
                    sb.append("?,");
                    // String.valueOf turns a null filename_original into the text "null", so the
                    // argument array holds no null entries.
                    args.add(String.valueOf(iter.next().filename_original));
                }
                sb.append('?');
                args.add("");
                String fItems = sb.toString();
                String query = "table_id in (select id from t_downloads "
                        + " where filename_original in (" + fItems + "))";
                SQLiteDatabase db = sdb.getWritableDatabase();
                try {
                    db.delete(table, query, args.toArray(new String[args.size()]));
                } catch (Exception e) {
                    Utils.logEx();
                }
            }
        }
    }

    /**
     * Deletes the item rows themselves by filename_original, using the same placeholder scheme as
     * deleteItems with a trailing "" argument. Link rows in t_apply or t_fav that pointed at them
     * remain, but the inner joins in getFromApply and getFromFav no longer return them.
     */
    public final void deleteFromSaved(List<ItemInfo> selectedItems) {
        if (selectedItems != null && !selectedItems.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            List<String> args = new ArrayList<String>();
            Iterator<ItemInfo> iter = selectedItems.iterator();
            while (iter.hasNext()) {
                sb.append("?,");
                args.add(String.valueOf(iter.next().filename_original));
            }
            sb.append('?');
            args.add("");
            String fItems = sb.toString();
            String query = "filename_original in (" + fItems + ")";
            synchronized (lock) {
                SQLiteDatabase db = sdb.getWritableDatabase();
                try {
                    db.delete("t_downloads", query, args.toArray(new String[args.size()]));
                } catch (Exception e) {
                    Utils.logEx();
                }
            }
        }
    }

    /**
     * Reads columns by name, so it works on the plain t_downloads and t_auto queries and on the
     * joins with a link table; the catalog column comes back as ii.index.
     */
    private static ItemInfo getItemInfoFromDbCursor(Cursor t) {
        ItemInfo ii = new ItemInfo();
        ii.sid = t.getString(t.getColumnIndex("sid"));
        ii.sizes = t.getString(t.getColumnIndex("sizes"));
        ii.url_small = t.getString(t.getColumnIndex("url_small"));
        ii.url_big = t.getString(t.getColumnIndex("url_big"));
        ii.url_site = t.getString(t.getColumnIndex("url_site"));
        ii.catalog_name = t.getString(t.getColumnIndex("catalog_name"));
        ii.url_original = t.getString(t.getColumnIndex("url_original"));
        ii.url_thumb_big = t.getString(t.getColumnIndex("url_thumb_big"));
        ii.filename_wall = t.getString(t.getColumnIndex("filename_wall"));
        ii.filename_original = t.getString(t.getColumnIndex("filename_original"));
        ii.site_id = t.getInt(t.getColumnIndex("site_id"));
        ii.index = t.getInt(t.getColumnIndex("catalog"));
        return ii;
    }

    /**
     * Returns the items linked in t_apply, most recently stored t_downloads row first, as the join
     * orders by a.id descending; a link whose table_id has no t_downloads row is dropped by the
     * inner join.
     */
    public final List<ItemInfo> getFromApply() {
        List<ItemInfo> list = new ArrayList<ItemInfo>();
        String[] selection = new String[0];
        synchronized (lock) {
            SQLiteDatabase db = sdb.getReadableDatabase();
            try {
                Cursor t = db.rawQuery("select * from t_downloads a "
                        + "inner join t_apply b on a.id = b.table_id "
                        + "order by a.id desc;", selection);
                if (t.moveToFirst()) {
                    list.add(getItemInfoFromDbCursor(t));
                    while (t.moveToNext()) {
                        list.add(getItemInfoFromDbCursor(t));
                    }
                }
                t.close();
            } catch (Exception e) {
                Utils.logEx();
            }
        }
        return list;
    }

    /**
     * Adds each given item not yet linked in t_fav, storing it with catalog 668 and then linking
     * it. Membership is tested through ItemInfo's equals and hashCode against the list read by
     * getFromFav before the loop.
     */
    public final void putToFavs(List<ItemInfo> downloadedItems) {
        if (downloadedItems != null && !downloadedItems.isEmpty()) {
            HashSet<ItemInfo> set = new HashSet<ItemInfo>();
            set.addAll(getFromFav());
            for (ItemInfo i : downloadedItems) {
                if (!set.contains(i)) {
                    // held together, so no other insert comes between the two
                    synchronized (lock) {
                        // If this url_small is already stored, addItem keeps the existing row, so
                        // its catalog stays as before rather than becoming 668.
                        addItem(i, 668);
                        addFavLast();
                    }
                }
            }
        }
    }

    public final List<ItemInfo> getFromFav() {
        List<ItemInfo> list = new ArrayList<ItemInfo>();
        String[] selection = new String[0];
        synchronized (lock) {
            SQLiteDatabase db = sdb.getReadableDatabase();
            try {
                Cursor t = db.rawQuery("select * from t_downloads a "
                        + "inner join t_fav b on a.id = b.table_id "
                        + "order by a.id desc;", selection);
                if (t.moveToFirst()) {
                    list.add(getItemInfoFromDbCursor(t));
                    while (t.moveToNext()) {
                        list.add(getItemInfoFromDbCursor(t));
                    }
                }
                t.close();
            } catch (Exception e) {
                Utils.logEx();
            }
        }
        return list;
    }

    /**
     * Builds all values with catalog 777 before taking the lock, then inserts them into t_auto in
     * one transaction. A url_small already present is skipped by CONFLICT_IGNORE, and an exception
     * before setTransactionSuccessful makes endTransaction roll back the whole batch.
     */
    public final void addAutoItems(List<ItemInfo> list) {
        if (list != null && !list.isEmpty()) {
            ContentValues[] cvList = new ContentValues[list.size()];
            for (int i = 0; i < cvList.length; ++i) {
                cvList[i] = getCvFromItemInfo(list.get(i), 777);
            }
            synchronized (lock) {
                SQLiteDatabase db = sdb.getWritableDatabase();
                try {
                    try {
                        db.beginTransaction();
                        for (ContentValues cv : cvList) {
                            db.insertWithOnConflict("t_auto", null, cv,
                                    SQLiteDatabase.CONFLICT_IGNORE);
                        }
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                } catch (Exception e) {
                    Utils.logEx();
                } finally {
                    Utils.log();
                }
            }
        }
    }

    /**
     * Returns t_auto rows whose catalog is 777, the value addAutoItems writes, with the newest id
     * first.
     */
    public final List<ItemInfo> getFromAutoItems() {
        List<ItemInfo> list = new ArrayList<ItemInfo>();
        String[] selection = new String[]{String.valueOf(777)};
        synchronized (lock) {
            SQLiteDatabase db = sdb.getReadableDatabase();
            try {
                Cursor t = db.query(true, "t_auto", null, "catalog = ? ",
                        selection, null, null, "id desc ", null);
                if (t.moveToFirst()) {
                    list.add(getItemInfoFromDbCursor(t));
                    while (t.moveToNext()) {
                        list.add(getItemInfoFromDbCursor(t));
                    }
                }
                t.close();
            } catch (Exception e) {
                Utils.logEx();
            }
        }
        return list;
    }

    /**
     * Returns t_downloads rows whose catalog is 666, newest id first; rows written by putToFavs
     * carry 668 and are not included.
     */
    public final List<ItemInfo> getFromIndex() {
        List<ItemInfo> list = new ArrayList<ItemInfo>();
        String[] selection = new String[]{Integer.toString(666)};
        synchronized (lock) {
            SQLiteDatabase db = sdb.getReadableDatabase();
            try {
                Cursor t = db.query(true, "t_downloads", null, "catalog = ? ",
                        selection, null, null, "id desc ", null);
                if (t.moveToFirst()) {
                    list.add(getItemInfoFromDbCursor(t));
                    while (t.moveToNext()) {
                        list.add(getItemInfoFromDbCursor(t));
                    }
                }
                t.close();
            } catch (Exception e) {
                Utils.logEx();
            }
        }
        return list;
    }

    /**
     * Closes the shared handle; any later call reopens it through DBManager.getWritableDatabase.
     */
    public final void close() {
        sdb.closeFinally();
    }
}
