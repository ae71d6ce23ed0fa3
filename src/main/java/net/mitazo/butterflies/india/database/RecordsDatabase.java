/*
 * Keeps the app's local SQLite store of user checklists and their per-species counts, favourite
 * record ids, typed key values and notifications. Each public method opens a writable handle,
 * usually runs ensureSchema first so that missing tables and columns exist before it queries, does
 * its work and closes the handle itself. Reads that need hotspot or record details attach a second
 * database file, whose path comes from setCoreDatabasePath, under the alias coredb and join
 * against its views, so that path must be set before those calls. Multi-row writes run in one
 * transaction and report failure as false or -1 rather than by throwing. Flags such as deleted,
 * synced, read and haslocalimage are single-character 'Y'/'N' text columns.
 */
package net.mitazo.butterflies.india.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.mitazo.butterflies.india.model.Checklist;
import net.mitazo.butterflies.india.model.Hotspot;
import net.mitazo.butterflies.india.model.Notification2;
import net.mitazo.butterflies.india.model.RecordSummary;
import net.mitazo.butterflies.india.notification.DateUtils;

/**
 * Helper for the database file named records at version 1; onCreate builds only favrecord, and the
 * other tables are created on demand by ensureSchema and getRandomKeys.
 */
public class RecordsDatabase extends SQLiteOpenHelper {
    private static final String TAG = RecordsDatabase.class.getSimpleName();

    /**
     * Favourite records: one row per record id, with a deleted flag used for soft removal. There
     * is no key, so the same recordId can appear in several rows.
     */
    private static String CREATE_FAVRECORD_TABLE = String.format("CREATE TABLE IF NOT EXISTS %s (%s VARCHAR, %s VARCHAR(1));",
                                                                 "favrecord",
                                                                 "recordId",
                                                                 "deleted");
    /**
     * Typed values keyed by keytype; a type may hold many values and nothing enforces uniqueness.
     * This table is created only by getRandomKeys.
     */
    private static String CREATE_RANDOMKEYS_TABLE = String.format("CREATE TABLE IF NOT EXISTS %s (%s VARCHAR, %s VARCHAR);",
                                                                  "randomkeys",
                                                                  "keytype",
                                                                  "value");
    /**
     * Local checklists: id is the autoincrement local key, and checklistdate defaults to the
     * device's local time when the insert gives no date. checklistexternalid holds the id that
     * markChecklistSynced stores once a checklist has been uploaded.
     */
    private static String CREATE_CHECKLIST_TABLE = String.format("CREATE TABLE IF NOT EXISTS %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s VARCHAR, %s DATETIME NOT NULL DEFAULT (datetime('now', 'localtime')), %s VARCHAR( 255 ), %s VARCHAR(10), %s VARCHAR(1), %s VARCHAR(1));",
                                                                 "checklist",
                                                                 "id",
                                                                 "location_id",
                                                                 "checklistdate",
                                                                 "comments",
                                                                 "checklistexternalid",
                                                                 "deleted",
                                                                 "synced");
    /**
     * One row per record within a checklist, linked to checklist.id through checklistid. There is
     * no key or foreign key, so removing a checklist means deleting these rows explicitly, as
     * deleteChecklists does.
     */
    private static String CREATE_CHECKLISTSPECIES_TABLE = String.format("CREATE TABLE IF NOT EXISTS %s (%s INT, %s INT, %s INT, %s VARCHAR( 255 ));",
                                                                        "checklistspecies",
                                                                        "checklistid",
                                                                        "recordId",
                                                                        "numberofrecords",
                                                                        "comments");
    /**
     * Notifications: pubdatetime and expireson both default to local time at insert; localimage
     * holds downloaded image bytes, and haslocalimage flags whether those bytes are present.
     */
    private static String CREATE_NOTIFICATIONS_TABLE = String.format("CREATE TABLE IF NOT EXISTS %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s VARCHAR, %s VARCHAR, %s DATETIME NOT NULL DEFAULT (datetime('now', 'localtime')), %s DATETIME NOT NULL DEFAULT (datetime('now', 'localtime')), %s VARCHAR, %s VARCHAR, %s BLOB, %s VARCHAR(1), %s VARCHAR, %s VARCHAR, %s VARCHAR(1));",
                                                                     "notifications",
                                                                     "notificationid",
                                                                     "title",
                                                                     "contents",
                                                                     "pubdatetime",
                                                                     "expireson",
                                                                     "link",
                                                                     "image",
                                                                     "localimage",
                                                                     "haslocalimage",
                                                                     "source",
                                                                     "type",
                                                                     "read");
    /**
     * Per-record file data keyed by recordId, filename and a BLOB; it is created only through
     * ensureSchema.
     */
    private static String CREATE_DOWNLOADEDCALLS_TABLE = String.format("CREATE TABLE IF NOT EXISTS %s (%s INT, %s VARCHAR(500), %s BLOB);",
                                                                       "downloadedcalls",
                                                                       "recordId",
                                                                       "filename",
                                                                       "call");
    /**
     * Filesystem path of the database attached as coredb. It is null until setCoreDatabasePath is
     * called, and every query that joins coredb views reads it.
     */
    private String coreDatabasePath;

    /**
     * The null argument selects the default cursor factory; the version stays fixed at 1, so
     * schema changes are detected column by column in ensureSchema instead of through onUpgrade.
     */
    public RecordsDatabase(Context context) {
        super(context, "records", null, 1);
    }

    /**
     * Returns one column's values from the checklist rows whose deleted flag is 'Y'. Only the
     * field names "checklistexternalid" and "id" are read; any other name leaves every value
     * empty, so the list comes back empty. Because ensureSchema is not called, a missing checklist
     * table raises SQLiteException inside the try, which is logged and yields an empty list.
     */
    private List<String> queryChecklistColumn(String field) {
        List<String> columnValues = new ArrayList<>();
        SQLiteDatabase database = getWritableDatabase();
        Cursor c = null;
        try {
            c = database.query("checklist",
                               new String[]{field},
                               String.format("%s = 'Y'", "deleted"),
                               null,
                               null,
                               null,
                               null);
            // moveToFirst is false for an empty result, so the do/while body never runs on zero
            // rows.
            if (c != null && c.moveToFirst()) {
                do {
                    String columnValue = "";
                    if (field.equals("checklistexternalid")) {
                        columnValue = c.getString(c.getColumnIndex(field));
                    } else if (field.equals("id")) {
                        // The integer id is read with getLong and turned into text, so a stored 15
                        // is returned as "15".
                        columnValue = String.valueOf(c.getLong(c.getColumnIndex(field)));
                    }
                    // TextUtils.isEmpty treats null and "" alike, so rows that have no external id
                    // are left out of the external-id list.
                    if (!TextUtils.isEmpty(columnValue)) {
                        columnValues.add(columnValue);
                    }
                } while (c.moveToNext());
            }
        } catch (SQLiteException e) {
            Log.e(TAG, "Could not create or Open the database");
        } finally {
            if (c != null) {
                c.close();
            }

            // Closing here is required because every method opens its own handle through
            // getWritableDatabase and releases it before returning.
            database.close();
        }
        return columnValues;
    }

    /**
     * Convenience overload for conditions that need no bound arguments.
     */
    private int getRecordCount(String table, String whereClause) {
        return getRecordCount(table, whereClause, null);
    }

    /**
     * Counts the rows of table, optionally filtered by whereClause, and returns 0 when the result
     * is empty or SQLite fails. table is pasted in as raw SQL, so it may be a parenthesised
     * subquery with an alias, as getSpeciesCount passes. whereArgs bind to the ? placeholders in
     * table text and clause text in the order they appear.
     */
    private int getRecordCount(String table, String whereClause, String[] whereArgs) {
        int recordCount = 0;
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = null;
        try {
            // ensureSchema runs inside the try, so a failure while creating tables or columns is
            // caught as well and the count falls back to 0.
            ensureSchema(db);

            String query = String.format("SELECT COUNT(1) FROM %s", table);
            if (!TextUtils.isEmpty(whereClause)) {
                // An empty or null clause adds no WHERE, so the count covers the whole table or
                // subquery.
                query += " WHERE " + whereClause;
            }
            Log.e(TAG, "getRecordCount = " + query);
            cursor = db.rawQuery(query, whereArgs);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    recordCount = cursor.getInt(0);
                }
            }
        } catch (SQLiteException e) {
            Log.e(TAG, "Could not create or Open the database");
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            db.close();
        }

        return recordCount;
    }

    /**
     * A LIMIT 0 select returns no rows, but the cursor still reports the table's column names, so
     * getColumnIndex >= 0 means the column exists. The table itself must exist, otherwise rawQuery
     * throws.
     */
    private boolean hasColumn(SQLiteDatabase db, String tableName, String columnName) {
        Cursor cursor = db.rawQuery(String.format("SELECT * from %s LIMIT 0", tableName), null);
        boolean exists = cursor != null && cursor.getColumnIndex(columnName) >= 0;

        cursor.close();

        return exists;
    }

    /**
     * Looks the name up among sqlite_master rows of type table and reports true when the count is
     * above zero. A null name, a null handle or a closed handle gives false without querying.
     */
    private boolean tableExists(SQLiteDatabase database, String tableName) {
        boolean tableExists = false;

        if ((tableName != null) && (database != null) && database.isOpen()) {
            // Both values are bound as parameters, so the table name is compared literally.
            Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?", new String[]{"table", tableName});

            if (!cursor.moveToFirst()) {
                return false;
            }

            int count = cursor.getInt(0);
            cursor.close();
            tableExists = (count > 0);
        }

        return tableExists;
    }

    // Creates any missing tables and adds missing columns, filling defaults where needed.
    private void ensureSchema(SQLiteDatabase db) {
        // The checklist tables are created first because the hasColumn checks below query
        // checklist and would fail on a missing table.
        if (!tableExists(db, "checklist")) {
            db.execSQL(CREATE_CHECKLIST_TABLE);
        }

        if (!tableExists(db, "checklistspecies")) {
            db.execSQL(CREATE_CHECKLISTSPECIES_TABLE);
        }

        // For a table built by CREATE_CHECKLIST_TABLE these columns already exist, so the ALTER
        // statements only run on a table that lacks them.
        if (!hasColumn(db, "checklist", "checklistexternalid")) {
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s VARCHAR;", "checklist", "checklistexternalid"));
        }

        // Rows that exist when the deleted column is added get 'N'. Left null, they would fail
        // both deleted = 'N' in getChecklists and deleted != 'Y' in the counts, because a
        // comparison with null is never true in SQL.
        if (!hasColumn(db, "checklist", "deleted")) {
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s VARCHAR;", "checklist", "deleted"));
            ContentValues values = new ContentValues();
            values.put("deleted", "N");
            db.update("checklist", values, null, null);
        }

        // Rows that exist when synced is added are set to 'N', so getChecklistsToUpload, which
        // selects synced = 'N', will include them.
        if (!hasColumn(db, "checklist", "synced")) {
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s VARCHAR;", "checklist", "synced"));
            ContentValues values = new ContentValues();
            values.put("synced", "N");
            db.update("checklist", values, null, null);
        }

        // If the notifications table is created here, every following notifications column check
        // finds its column and skips the ALTER.
        if (!tableExists(db, "notifications")) {
            db.execSQL(CREATE_NOTIFICATIONS_TABLE);
        }

        if (!hasColumn(db, "notifications", "image")) {
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s VARCHAR;", "notifications", "image"));
        }

        if (!hasColumn(db, "notifications", "expireson")) {
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s DATETIME;", "notifications", "expireson"));
        }

        // After source is added, rows are labelled by the day part of pubdatetime; rows from other
        // days keep a null source. The doubled %% in the pattern makes String.format emit the
        // single % that strftime expects, since a single %Y would be read as a format specifier.
        if (!hasColumn(db, "notifications", "source")) {
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s VARCHAR;", "notifications", "source"));
            ContentValues values = new ContentValues();
            values.put("source", "TNW");
            db.update("notifications", values, String.format("strftime('%%Y-%%m-%%d', %s) = '2016-12-27'", "pubdatetime"), null);
            ContentValues values2 = new ContentValues();
            values2.put("source", "Insearch");
            db.update("notifications", values2, String.format("strftime('%%Y-%%m-%%d', %s) = '2017-01-02'", "pubdatetime"), null);
            // replace wraps every occurrence of the label in bold tags, limited to rows from the
            // second fixed day. Because this block runs only in the call that adds the column, the
            // wrapping is applied once.
            db.execSQL(String.format("update %s set %s = replace(%s, 'TNW', '<b>TNW</b>') where strftime('%%Y-%%m-%%d', %s) = '2017-01-02';",
                                     "notifications",
                                     "contents",
                                     "contents",
                                     "pubdatetime"));
        }

        // Like source, the new type column is filled only for rows matching the two fixed
        // publication days; all other existing rows stay null.
        if (!hasColumn(db, "notifications", "type")) {
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s VARCHAR;", "notifications", "type"));
            ContentValues values = new ContentValues();
            values.put("type", "Web");
            db.update("notifications", values, String.format("strftime('%%Y-%%m-%%d', %s) = '2016-12-27'", "pubdatetime"), null);
            values = new ContentValues();
            values.put("type", "Tour");
            db.update("notifications", values, String.format("strftime('%%Y-%%m-%%d', %s) = '2017-01-02'", "pubdatetime"), null);
        }

        if (!hasColumn(db, "notifications", "localimage")) {
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s BLOB;", "notifications", "localimage"));
        }

        if (!hasColumn(db, "notifications", "haslocalimage")) {
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s VARCHAR(1);", "notifications", "haslocalimage"));
        }

        // favrecord is not created in ensureSchema; it comes from onCreate, and hasColumn needs
        // that table to exist.
        if (!hasColumn(db, "favrecord", "deleted")) {
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s VARCHAR(1);", "favrecord", "deleted"));
        }

        if (!tableExists(db, "downloadedcalls")) {
            db.execSQL(CREATE_DOWNLOADEDCALLS_TABLE);
        }
    }

    /**
     * Lists checklists flagged deleted 'N', newest checklistdate first, optionally limited to one
     * exact hotspot id and to hotspot names containing location. Each row is combined with hotspot
     * details from coredb and with its number of species rows. Errors are logged, and whatever was
     * collected before the error is returned.
     */
    public List<Checklist> getChecklists(String hotspotId, String location) {

        List<Checklist> checklists = new ArrayList<>();

        SQLiteDatabase db = getWritableDatabase();
        ensureSchema(db);
        Cursor cursor = null;
        try {
            // The attachment lasts only as long as this connection. The handle is closed in
            // finally, so the next call can attach under the same alias again; a second attach on
            // one open connection would fail because the alias is already in use.
            db.execSQL("attach database ? as coredb", new String[]{coreDatabasePath});

            // The base condition is always present, so each optional filter is appended with AND,
            // and its bind value is added in the same order as its placeholder.
            String whereAdditional = String.format(" WHERE %s = 'N'", "deleted");
            List<String> whereArgs = new ArrayList<>();

            if (!TextUtils.isEmpty(hotspotId)) {
                whereAdditional += String.format(" AND cl.%s = ?", "hotspotid");
                whereArgs.add(hotspotId);
            }

            if (!TextUtils.isEmpty(location)) {
                whereAdditional += String.format(" AND cl.%s like ?", "name");
                // The value is wrapped in % on both sides: location "lake" matches any hotspot
                // name containing "lake". % or _ typed by the user still act as wildcards.
                whereArgs.add("%" + location + "%");
            }

            // The left outer join keeps checklists whose location_id has no match in v_hotspots,
            // with null hotspot columns. The inner join with the per-checklist count drops
            // checklists that have no checklistspecies rows at all: a checklist with three species
            // rows gets species = 3, and one with none is not listed. A hotspotid filter excludes
            // the unmatched checklists, since their cl.hotspotid is null.
            String query = String.format("select c.*, cs.%s, cl.%s, cl.%s, cl.%s, cl.%s, cl.%s, cl.%s, cl.%s from %s c left outer " +
                                         "join coredb.%s cl on c.%s = cl.%s inner join (select ic.%s, count(cs.%s) as %s from %s " +
                                         "ic inner join %s cs on ic.%s = cs.%s group by ic.%s) cs on c.%s = cs.%s %s order by %s desc",
                                         "species",
                                         "hotspotid",
                                         "name",
                                         "abbrv",
                                         "province",
                                         "county",
                                         "latitude",
                                         "longitude",
                                         "checklist",
                                         "v_hotspots",
                                         "location_id",
                                         "hotspotid",
                                         "id",
                                         "recordId",
                                         "species",
                                         "checklist",
                                         "checklistspecies",
                                         "id",
                                         "checklistid",
                                         "id",
                                         "id",
                                         "id",
                                         whereAdditional,
                                         "checklistdate");
            Log.e(TAG, "getCheckLists = " + query);
            // With no filters whereArgs is empty and an empty array is passed, which matches a
            // query with no placeholders.
            cursor = db.rawQuery(query, whereArgs.toArray(new String[0]));
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        long id = cursor.getLong(cursor.getColumnIndex("id"));
                        String externalId = cursor.getString(cursor.getColumnIndex("checklistexternalid"));
                        String checkListDate = cursor.getString(cursor.getColumnIndex("checklistdate"));
                        String comments = cursor.getString(cursor.getColumnIndex("comments"));
                        int species = cursor.getInt(cursor.getColumnIndex("species"));
                        String hId = cursor.getString(cursor.getColumnIndex("hotspotid"));
                        String name = cursor.getString(cursor.getColumnIndex("name"));
                        String abbrv = cursor.getString(cursor.getColumnIndex("abbrv"));
                        String province = cursor.getString(cursor.getColumnIndex("province"));
                        String county = cursor.getString(cursor.getColumnIndex("county"));
                        float lat = cursor.getFloat(cursor.getColumnIndex("latitude"));
                        float lng = cursor.getFloat(cursor.getColumnIndex("longitude"));
                        // The comparison ignores case and is written constant-first, so a null or
                        // 'N' value gives false without a null check.
                        boolean isSynced = "Y".equalsIgnoreCase(cursor.getString(cursor.getColumnIndex("synced")));
                        Checklist checklist = new Checklist(id,
                                                            externalId,
                                                            hId,
                                                            name,
                                                            county,
                                                            abbrv,
                                                            province,
                                                            lat,
                                                            lng,
                                                            checkListDate,
                                                            comments,
                                                            species,
                                                            isSynced);
                        checklists.add(checklist);
                    } while (cursor.moveToNext());
                }
            }
        } catch (SQLiteException e) {
            Log.e(TAG, "Could not create or Open the database");
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            db.close();
        }

        return checklists;
    }

    /**
     * Loads one checklist by local id with the same joins as getChecklists. It returns null when
     * the id is unknown, the row is not flagged deleted 'N', the checklist has no species rows
     * (because of the inner join), or SQLite fails.
     */
    public Checklist getChecklist(String id) {

        Checklist checklist = null;

        SQLiteDatabase db = getWritableDatabase();
        ensureSchema(db);
        Cursor cursor = null;
        try {
            db.execSQL("attach database ? as coredb", new String[]{coreDatabasePath});

            String query = String.format("select c.*, cs.%s, cl.%s, cl.%s, cl.%s, cl.%s, cl.%s, cl.%s, cl.%s from %s c left outer " +
                                         "join coredb.%s cl on c.%s = cl.%s inner join (select ic.%s, count(cs.%s) as %s from %s " +
                                         "ic inner join %s cs on ic.%s = cs.%s group by ic.%s) cs on c.%s = cs.%s where c.%s = ? " +
                                         "and %s = 'N'", "species",
                                         "hotspotid",
                                         "name",
                                         "abbrv",
                                         "province",
                                         "county",
                                         "latitude",
                                         "longitude",
                                         "checklist",
                                         "v_hotspots",
                                         "location_id",
                                         "hotspotid",
                                         "id",
                                         "recordId",
                                         "species",
                                         "checklist",
                                         "checklistspecies",
                                         "id",
                                         "checklistid",
                                         "id",
                                         "id",
                                         "id",
                                         "id",
                                         "deleted");
            Log.e(TAG, "getCheckList = " + query);
            cursor = db.rawQuery(query, new String[]{id});
            // Only the first row is read; the id is the table's primary key and the count subquery
            // groups by checklist id, so at most one row can match.
            if (cursor != null && cursor.moveToFirst()) {
                long checklistId = cursor.getLong(cursor.getColumnIndex("id"));
                String externalId = cursor.getString(cursor.getColumnIndex("checklistexternalid"));
                String checkListDate = cursor.getString(cursor.getColumnIndex("checklistdate"));
                String comments = cursor.getString(cursor.getColumnIndex("comments"));
                int species = cursor.getInt(cursor.getColumnIndex("species"));
                String hotspotId = cursor.getString(cursor.getColumnIndex("hotspotid"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                String abbrv = cursor.getString(cursor.getColumnIndex("abbrv"));
                String province = cursor.getString(cursor.getColumnIndex("province"));
                String county = cursor.getString(cursor.getColumnIndex("county"));
                float lat = cursor.getFloat(cursor.getColumnIndex("latitude"));
                float lng = cursor.getFloat(cursor.getColumnIndex("longitude"));
                boolean isSynced = "Y".equalsIgnoreCase(cursor.getString(cursor.getColumnIndex("synced")));
                checklist = new Checklist(checklistId,
                                          externalId,
                                          hotspotId,
                                          name,
                                          county,
                                          abbrv,
                                          province,
                                          lat,
                                          lng,
                                          checkListDate,
                                          comments,
                                          species,
                                          isSynced);
            }
        } catch (SQLiteException e) {
            Log.e(TAG, "Could not create or Open the database");
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            db.close();
        }

        return checklist;
    }

    /**
     * Rows with deleted 'N' are counted, but rows whose deleted is null are not, because null !=
     * 'Y' is not true in SQL.
     */
    public int getUndeletedChecklistCount() {
        return getRecordCount("checklist", String.format("%s != 'Y'", "deleted"));
    }

    /**
     * Returns every checklist with synced 'N', whatever its deleted flag, read straight from the
     * checklist table without coredb, so each Checklist carries only its hotspot id. A missing
     * external id is replaced with "-1".
     */
    public List<Checklist> getChecklistsToUpload() {

        List<Checklist> checklists = new ArrayList<>();

        SQLiteDatabase db = getWritableDatabase();
        ensureSchema(db);
        Cursor cursor = null;
        try {
            String query = String.format("select %s, %s, %s, %s, %s from %s where %s = 'N'",
                                         "id",
                                         "checklistexternalid",
                                         "location_id",
                                         "checklistdate",
                                         "comments",
                                         "checklist",
                                         "synced");
            Log.e(TAG, "getCheckListsToUpload = " + query);
            cursor = db.rawQuery(query, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        long id = cursor.getLong(cursor.getColumnIndex("id"));
                        String externalId = cursor.getString(cursor.getColumnIndex("checklistexternalid"));
                        String checkListDate = cursor.getString(cursor.getColumnIndex("checklistdate"));
                        String comments = cursor.getString(cursor.getColumnIndex("comments"));
                        String hId = cursor.getString(cursor.getColumnIndex("location_id"));
                        // Both null and empty external ids become "-1", so a caller sees a single
                        // marker for a checklist that has never been given an external id.
                        if (TextUtils.isEmpty(externalId)) {
                            externalId = "-1";
                        }
                        Checklist checklist = new Checklist(id, externalId, hId, checkListDate, comments);
                        checklists.add(checklist);
                    } while (cursor.moveToNext());
                }
            }
        } catch (SQLiteException e) {
            Log.e(TAG, "Could not create or Open the database");
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            db.close();
        }

        return checklists;
    }

    /**
     * Returns ids only from checklists flagged deleted 'Y', because queryChecklistColumn applies
     * that filter.
     */
    public List<String> getChecklistIds() {
        return queryChecklistColumn("id");
    }

    /**
     * Like getChecklistIds, this covers only checklists flagged deleted 'Y'; null and empty
     * external ids are left out.
     */
    public List<String> getChecklistExternalIds() {
        return queryChecklistColumn("checklistexternalid");
    }

    public List<String> getNonDeletedFavoriteRecordIds() {
        return getFavoriteRecordIds("N");
    }

    /**
     * Returns the recordId of every favrecord row whose deleted flag equals the given value
     * exactly. Repeated rows for one record give repeated ids, and an unknown flag value gives an
     * empty list.
     */
    public List<String> getFavoriteRecordIds(String deleted) {
        List<String> recordIds = new ArrayList<>();

        SQLiteDatabase db = getWritableDatabase();
        ensureSchema(db);
        Cursor cursor = null;
        try {
            cursor = db.query("favrecord",
                              new String[]{"recordId"},
                              String.format("%s = ?", "deleted"),
                              new String[]{deleted},
                              null,
                              null,
                              null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        String recordId = cursor.getString(cursor.getColumnIndex("recordId"));
                        recordIds.add(recordId);
                    } while (cursor.moveToNext());
                }
            }
        } catch (SQLiteException e) {
            Log.e(TAG, "Could not create or Open the database");
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            db.close();
        }

        return recordIds;
    }

    /**
     * Builds the full list of hotspots that have local checklists just to count it, so its cost
     * grows with the number of hotspots. Checklists flagged deleted are still counted, because the
     * aggregate in queryHotspots does not filter on deleted.
     */
    public int getHotspotCount() {
        return getHotspots(false).size();
    }

    /**
     * Returns every stored notification, newest pubdatetime first, including expired rows that
     * deleteExpiredNotifications has not yet removed. Local image bytes and their flag are set
     * after construction, since the constructor does not take them.
     */
    public List<Notification2> getNotifications() {
        List<Notification2> notifications = new ArrayList<>();

        SQLiteDatabase db = getWritableDatabase();
        ensureSchema(db);
        Cursor cursor = null;
        try {
            String query = String.format("select * from %s order by %s desc", "notifications", "pubdatetime");
            Log.e(TAG, "getNotifications = " + query);
            cursor = db.rawQuery(query, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        long id = cursor.getLong(cursor.getColumnIndex("notificationid"));
                        String title = cursor.getString(cursor.getColumnIndex("title"));
                        String contents = cursor.getString(cursor.getColumnIndex("contents"));
                        String pubDateTime = cursor.getString(cursor.getColumnIndex("pubdatetime"));
                        String link = cursor.getString(cursor.getColumnIndex("link"));
                        String image = cursor.getString(cursor.getColumnIndex("image"));
                        byte[] localImage = cursor.getBlob(cursor.getColumnIndex("localimage"));
                        boolean hasLocalImage = "Y".equalsIgnoreCase(cursor.getString(cursor.getColumnIndex("haslocalimage")));
                        String source = cursor.getString(cursor.getColumnIndex("source"));
                        String type = cursor.getString(cursor.getColumnIndex("type"));
                        // Only 'Y' in any case counts as read; 'N' or null gives unread.
                        boolean read = "Y".equalsIgnoreCase(cursor.getString(cursor.getColumnIndex("read")));
                        Notification2 notification = new Notification2(id,
                                                                       title,
                                                                       contents,
                                                                       pubDateTime,
                                                                       link,
                                                                       image,
                                                                       source,
                                                                       type,
                                                                       read);
                        notification.setImage(localImage);
                        notification.setHasLocalImage(hasLocalImage);
                        notifications.add(notification);
                    } while (cursor.moveToNext());
                }
            }
        } catch (SQLiteException e) {
            Log.e(TAG, "Could not create or Open the database");
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            db.close();
        }

        return notifications;
    }

    /**
     * Passes an empty hotspot id, so queryHotspots adds no id condition.
     */
    public List<Hotspot> getHotspots(boolean includeEmpty) {
        return queryHotspots("", includeEmpty);
    }

    /**
     * Returns the species rows of one checklist joined with record names from
     * coredb.v_checklistrecords, ordered by record name. The inner join drops any species row
     * whose recordId has no match in that view.
     */
    public List<RecordSummary> getChecklistSpecies(String checklistId) {
        List<RecordSummary> checklistSpecies = new ArrayList<>();

        SQLiteDatabase db = getWritableDatabase();
        ensureSchema(db);
        Cursor cursor = null;
        try {
            db.execSQL("attach database ? as coredb", new String[]{coreDatabasePath});

            String query = String.format("select cs.*, b.%s, b.%s, b.%s from %s cs " +
                                         "inner join coredb.%s b on cs.%s = b.%s where cs.%s = ? order by b.%s",
                                         "recordname",
                                         "scientificname",
                                         "showthumbnail",
                                         "checklistspecies",
                                         "v_checklistrecords",
                                         "recordId",
                                         "recordId",
                                         "checklistid",
                                         "recordname");
            Log.e(TAG, "getCheckListSpecies = " + query);
            cursor = db.rawQuery(query, new String[]{checklistId});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        long cId = cursor.getLong(cursor.getColumnIndex("checklistid"));
                        // recordId is read as a long and turned back into text, so the
                        // RecordSummary gets the decimal form, for example "42".
                        String recordId = String.valueOf(cursor.getLong(cursor.getColumnIndex("recordId")));
                        String name = cursor.getString(cursor.getColumnIndex("recordname"));
                        String scientificname = cursor.getString(cursor.getColumnIndex("scientificname"));
                        int records = cursor.getInt(cursor.getColumnIndex("numberofrecords"));
                        String comments = cursor.getString(cursor.getColumnIndex("comments"));
                        // Any value other than the text "true" in any case, including null, leaves
                        // the thumbnail flag off.
                        boolean showThumbnail = "true".equalsIgnoreCase(cursor.getString(cursor.getColumnIndex("showthumbnail")));
                        RecordSummary checklistSpecie = new RecordSummary(cId, recordId, name, scientificname, records, comments, showThumbnail);
                        checklistSpecies.add(checklistSpecie);
                    } while (cursor.moveToNext());
                }
            }
        } catch (SQLiteException e) {
            Log.e(TAG, "Could not create or Open the database");
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            db.close();
        }

        return checklistSpecies;
    }

    /**
     * Lists hotspots from coredb.v_hotspots, ordered by name, each with the number of local
     * checklists at that location and the latest checklistdate. An empty hotspotId means no id
     * filter; includeEmpty decides whether hotspots without local checklists are kept.
     */
    public List<Hotspot> queryHotspots(String hotspotId, boolean includeEmpty) {
        List<Hotspot> locations = new ArrayList<>();

        SQLiteDatabase db = getWritableDatabase();
        ensureSchema(db);
        Cursor cursor = null;
        try {
            db.execSQL("attach database ? as coredb", new String[]{coreDatabasePath});
            List<String> andClauses = new ArrayList<>();
            List<String> whereArgs = new ArrayList<>();
            String where = "";

            // After the left join a hotspot with no local checklists has a null checklistcount.
            // The grouped count(id) is at least 1 for every matched location, so this condition
            // keeps exactly the hotspots that have local checklists.
            if (!includeEmpty) {
                andClauses.add(String.format("(c.%s is not null OR c.%s > 0)", "checklistcount", "checklistcount"));
            }

            if (!TextUtils.isEmpty(hotspotId)) {
                andClauses.add(String.format("cl.%s = ?", "hotspotid"));
                whereArgs.add(hotspotId);
            }

            // With both conditions present this gives " WHERE (c.checklistcount is not null OR
            // c.checklistcount > 0) AND cl.hotspotid = ?"; with neither, where stays empty and all
            // hotspots are listed.
            if (!andClauses.isEmpty()) {
                where = " WHERE " + TextUtils.join(" AND ", andClauses);
            }

            // The aggregate covers every checklist row, including those flagged deleted, and
            // max(checklistdate) follows SQLite's ordering of the stored values, which is plain
            // text order for text dates.
            String query = String.format("select cl.*, c.* from coredb.%s cl left outer join (select %s, count(%s) as %s, max(%s) " +
                                         "as %s from %s group by %s) c on cl.%s = c.%s %s order by cl.%s",
                                         "v_hotspots",
                                         "location_id",
                                         "id",
                                         "checklistcount",
                                         "checklistdate",
                                         "recentdate",
                                         "checklist",
                                         "location_id",
                                         "hotspotid",
                                         "location_id",
                                         where,
                                         "name");
            Log.e(TAG, "getCheckListLocations = " + query);
            cursor = db.rawQuery(query, whereArgs.toArray(new String[0]));
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String hotspotIdClmn = cursor.getString(cursor.getColumnIndex("hotspotid"));
                    String nameClmnValue = cursor.getString(cursor.getColumnIndex("name"));
                    String abbrvClmnValue = cursor.getString(cursor.getColumnIndex("abbrv"));
                    String provinceClmnValue = cursor.getString(cursor.getColumnIndex("province"));
                    String countyClmnValue = cursor.getString(cursor.getColumnIndex("county"));
                    float latitudeClmnValue = cursor.getFloat(cursor.getColumnIndex("latitude"));
                    float longitudeClmnValue = cursor.getFloat(cursor.getColumnIndex("longitude"));
                    long checklistCountClmnValue = cursor.getLong(cursor.getColumnIndex("checklistcount"));
                    String recentClmnValue = cursor.getString(cursor.getColumnIndex("recentdate"));
                    Hotspot location = new Hotspot(hotspotIdClmn,
                                                   nameClmnValue,
                                                   countyClmnValue,
                                                   abbrvClmnValue,
                                                   provinceClmnValue,
                                                   latitudeClmnValue,
                                                   longitudeClmnValue,
                                                   checklistCountClmnValue,
                                                   recentClmnValue);
                    locations.add(location);
                } while (cursor.moveToNext());
            }
        } catch (SQLiteException e) {
            Log.e(TAG, "Could not create or Open the database");
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            db.close();
        }

        return locations;
    }

    /**
     * Counts the distinct recordIds that appear in checklists not flagged deleted 'Y', optionally
     * only at one location. It builds a derived table aliased a and hands it to getRecordCount
     * with an empty clause, so COUNT(1) runs over the distinct ids.
     */
    public int getSpeciesCount(String hotspotId) {
        List<String> whereValues = new ArrayList<>();
        List<String> whereArgs = new ArrayList<>();

        if (!TextUtils.isEmpty(hotspotId)) {
            String.format("where %s in (select %s from %s where %s = '%s')",
                          "checklistid",
                          "id",
                          "checklist",
                          "location_id",
                          hotspotId);
            // The hotspot id goes in as a ? placeholder inside the subquery, and its value travels
            // to getRecordCount through whereArgs.
            whereValues.add(String.format("%s = ?", "location_id"));
            whereArgs.add(hotspotId);
        }

        // deleted != 'Y' is always added, so the subquery's WHERE is never empty; checklists whose
        // deleted is null are excluded too.
        whereValues.add(String.format("%s != 'Y'", "deleted"));

        // With hotspotId "L1" the table is "(select distinct recordId from checklistspecies where
        // checklistid in (select id from checklist where location_id = ? AND deleted != 'Y') ) a "
        // and the arguments are ["L1"]; a result of 12 means twelve different records.
        String table = String.format("(select distinct %s from %s where %s in (select %s from %s where %s) ) a ",
                                     "recordId",
                                     "checklistspecies",
                                     "checklistid",
                                     "id",
                                     "checklist",
                                     TextUtils.join(" AND ", whereValues));
        return getRecordCount(table, "", whereArgs.toArray(new String[0]));
    }

    /**
     * Returns each recordId found in checklistspecies once, across all checklists, including those
     * flagged deleted.
     */
    public List<String> getDistinctRecordIds() {
        List<String> recordIds = new ArrayList<>();

        SQLiteDatabase db = getWritableDatabase();
        ensureSchema(db);
        Cursor cursor = null;
        try {
            String query = String.format("select distinct %s from %s", "recordId", "checklistspecies");
            cursor = db.rawQuery(query, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        // recordId is an INT column; getString returns its text form.
                        String recordId = cursor.getString(cursor.getColumnIndex("recordId"));
                        recordIds.add(recordId);
                    } while (cursor.moveToNext());
                }
            }
        } catch (SQLiteException e) {
            Log.e(TAG, "Could not create or Open the database");
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            db.close();
        }

        return recordIds;
    }

    /**
     * Returns every value stored under keyType. randomkeys is created only here: if it is missing
     * it is created and an empty list is returned straight away. insertRandomKey and
     * deleteRandomKeys expect the table to already exist.
     */
    public List<String> getRandomKeys(String keyType) {
        List<String> keys = new ArrayList<>();

        SQLiteDatabase db = getWritableDatabase();
        if (!tableExists(db, "randomkeys")) {
            db.execSQL(RecordsDatabase.CREATE_RANDOMKEYS_TABLE);
            // The handle is closed before the early return, just as it is on the normal path in
            // finally.
            db.close();
            return keys;
        }

        Cursor cursor = null;
        try {
            cursor = db.query("randomkeys",
                              new String[]{"value"},
                              String.format("%s = ?", "keytype"),
                              new String[]{keyType},
                              null,
                              null,
                              null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        String key = cursor.getString(cursor.getColumnIndex("value"));
                        keys.add(key);
                    } while (cursor.moveToNext());
                }
            }
        } catch (SQLiteException e) {
            Log.e(TAG, "Could not create or Open the database");
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            db.close();
        }

        return keys;
    }

    /**
     * Counts rows with read exactly 'N', the value insertNotification writes; rows with null read
     * are not counted.
     */
    public int getUnreadNotificationCount() {
        return getRecordCount("notifications", String.format("%s = 'N'", "read"));
    }

    /**
     * Stores the external id and sets synced to 'Y' in one update, so getChecklistsToUpload stops
     * returning this checklist. An unknown local id updates nothing and gives no error.
     */
    public void markChecklistSynced(long checklistId, String checklistExternalId) {
        SQLiteDatabase db = getWritableDatabase();
        ensureSchema(db);

        ContentValues values = new ContentValues();
        values.put("checklistexternalid", checklistExternalId);
        values.put("synced", "Y");
        db.update("checklist", values, "id=?", new String[]{String.valueOf(checklistId)});
        db.close();
    }

    /**
     * True when some row has both the same title and the same pubdatetime text; the match is
     * exact, so a timestamp written in another format does not match.
     */
    public boolean hasNotification(String title, String pubDateTime) {
        return getRecordCount("notifications", String.format("%s = ? AND %s = ?", "title", "pubdatetime"),
                              new String[]{title, pubDateTime}) > 0;
    }

    /**
     * Removes every value of the given type. ensureSchema does not create randomkeys, so this
     * relies on getRandomKeys having created it.
     */
    public void deleteRandomKeys(String keyType) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("randomkeys", "keytype=?", new String[]{keyType});
        db.close();
    }

    /**
     * Soft delete: sets the flag and keeps the species rows. The checklist then disappears from
     * getChecklists and getChecklist but shows up in getChecklistIds and getChecklistExternalIds.
     * The result is true even when no row has that id.
     */
    public boolean markChecklistDeleted(long id) {
        SQLiteDatabase db = getWritableDatabase();
        ensureSchema(db);

        ContentValues values = new ContentValues();
        values.put("deleted", "Y");
        db.update("checklist", values, "id=?", new String[]{String.valueOf(id)});
        db.close();

        return true;
    }

    /**
     * Sets read to 'Y' inside a transaction and returns true once the update runs without an
     * exception, even if no notification had that id, because the number of rows changed is not
     * checked.
     */
    public boolean markNotificationRead(String notificationId) {
        SQLiteDatabase db = getWritableDatabase();
        ensureSchema(db);
        db.beginTransaction();

        boolean success = false;
        try {
            ContentValues values = new ContentValues();

            values.put("read", "Y");

            db.update("notifications", values, "notificationid" + " = ?", new String[]{notificationId});

            db.setTransactionSuccessful();
            success = true;
        } catch (Exception ignored) {
        } finally {
            db.endTransaction();
        }
        db.close();

        return success;
    }

    /**
     * Hard-deletes each checklist together with its species rows in one transaction. Any exception
     * rolls back every deletion in the batch and gives false; an empty list commits nothing and
     * gives true.
     */
    public boolean deleteChecklists(List<String> checklistIds) {
        SQLiteDatabase db = getWritableDatabase();
        ensureSchema(db);
        db.beginTransaction();

        boolean success = false;
        try {
            for (String id : checklistIds) {
                // Species rows are removed alongside their checklist because nothing cascades from
                // checklist to checklistspecies.
                db.delete("checklistspecies", "checklistid" + " = ?", new String[]{id});
                db.delete("checklist", "id" + " = ?", new String[]{id});
            }

            db.setTransactionSuccessful();
            success = true;
        } catch (Exception ignored) {
        } finally {
            db.endTransaction();
        }
        db.close();

        return success;
    }

    /**
     * Deletes several notifications in one statement. The ids are joined into the IN list, so [3,
     * 8] becomes "notificationid in (3,8)"; an empty list returns before the database is opened.
     */
    public void deleteNotifications(List<Long> notificationIds) {
        if (notificationIds.isEmpty()) {
            return;
        }
        SQLiteDatabase db = getWritableDatabase();
        ensureSchema(db);

        String where = String.format("%s in (%s)", "notificationid", TextUtils.join(",", notificationIds));
        db.delete("notifications", where, null);
        db.close();
    }

    /**
     * The long id is formatted directly into the condition, so no bind arguments are needed.
     */
    public void deleteNotification(long id) {
        SQLiteDatabase db = getWritableDatabase();
        ensureSchema(db);

        String where = String.format("%s = %d", "notificationid", id);
        db.delete("notifications", where, null);
        db.close();
    }

    /**
     * Compares only the day parts, so a notification expiring today survives until the next day.
     * Rows with a null expireson are kept, because comparing null gives no true result.
     */
    public void deleteExpiredNotifications() {
        SQLiteDatabase db = getWritableDatabase();
        ensureSchema(db);

        // As in ensureSchema, the doubled %% becomes a single % in the SQL passed to strftime.
        String where = String.format("strftime('%%Y-%%m-%%d', %s) < strftime('%%Y-%%m-%%d', datetime('now', 'localtime'))", "expireson");
        db.delete("notifications", where, null);
        db.close();
    }

    /**
     * Flags every favrecord row with this recordId as deleted, leaving the rows in place. There is
     * no ensureSchema call, so it relies on favrecord and its deleted column already existing.
     */
    public void markFavoriteDeleted(String recordId) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("deleted", "Y");

        db.update("favrecord",
                  values,
                  "recordId" + "=?",
                  new String[]{recordId});
        db.close();
    }

    /**
     * Replaces all favourites with the given ids, each flagged 'N', in one transaction. If any
     * statement throws, the rollback keeps the previous favourites unchanged. Duplicate ids in the
     * list are stored as duplicate rows.
     */
    public void replaceFavoriteRecords(List<String> recordIds) {
        SQLiteDatabase db = getWritableDatabase();
        ensureSchema(db);

        db.beginTransaction();

        try {
            // An empty where clause puts no WHERE on the DELETE, so every favrecord row is
            // removed.
            db.delete("favrecord", "", null);

            ContentValues values = new ContentValues();
            for (String recordId : recordIds) {
                // One ContentValues object is reused; clearing it first ensures that each insert
                // carries only the current recordId and flag.
                values.clear();
                values.put("recordId", recordId);
                values.put("deleted", "N");

                db.insert("favrecord", "recordId", values);
            }

            db.setTransactionSuccessful();
        } catch (Exception ignored) {
        } finally {
            db.endTransaction();
        }
        db.close();
    }

    /**
     * Must be called before getChecklists, getChecklist, getChecklistSpecies or queryHotspots,
     * since each of them attaches this path as coredb.
     */
    public void setCoreDatabasePath(String coreDatabasePath) {
        this.coreDatabasePath = coreDatabasePath;
    }

    /**
     * Rewrites a checklist's fields and replaces its species rows in one transaction, returning
     * false and rolling everything back on any exception. synced is reset to 'N' so that
     * getChecklistsToUpload picks the checklist up again; the deleted flag is left unchanged.
     */
    public boolean updateChecklist(Checklist checklist, List<RecordSummary> records) {
        SQLiteDatabase db = getWritableDatabase();
        ensureSchema(db);
        db.beginTransaction();

        boolean success = false;
        try {
            ContentValues values = new ContentValues();
            values.put("checklistexternalid", checklist.getChecklistId());
            values.put("location_id", checklist.getHotspot().getCode());
            values.put("checklistdate", checklist.getObservationDate());
            values.put("comments", checklist.getComments());
            values.put("synced", "N");
            // The local id is pasted into the condition as a number; an id that matches no row
            // updates nothing, but the species rows below are still replaced for that id.
            db.update("checklist", values, "id" + " = " + checklist.getId(), null);
            // Species rows are deleted and re-inserted rather than merged, so records left out of
            // the list are removed from the checklist.
            db.delete("checklistspecies", "checklistid" + " = " + checklist.getId(), null);
            for (RecordSummary record : records) {
                values = new ContentValues();
                values.put("checklistid", checklist.getId());
                // Long.parseLong throws NumberFormatException for a non-numeric record id; the
                // catch below then rolls back the whole update and the method returns false.
                values.put("recordId", Long.parseLong(record.getRecordId()));
                values.put("numberofrecords", record.getCount());
                values.put("comments", record.getComments());
                db.insert("checklistspecies", null, values);
            }

            db.setTransactionSuccessful();
            success = true;
        } catch (Exception ignored) {
        } finally {
            db.endTransaction();
        }
        db.close();

        return success;
    }

    /**
     * Stores downloaded image bytes for a notification and sets haslocalimage to match. When the
     * image is null only the flag is set to 'N', and any bytes already stored in localimage stay
     * in the row.
     */
    public boolean updateNotificationImage(Notification2 notification) {
        SQLiteDatabase db = getWritableDatabase();
        ensureSchema(db);

        db.beginTransaction();

        boolean success = false;
        try {
            ContentValues values = new ContentValues();

            String flag = "N";
            if (notification.getImage() != null) {
                values.put("localimage", notification.getImage());
                flag = "Y";
            }
            values.put("haslocalimage", flag);

            db.update("notifications", values, "notificationid" + " = " + notification.getId(), null);

            db.setTransactionSuccessful();
            success = true;
        } catch (Exception ignored) {
        } finally {
            db.endTransaction();
        }
        db.close();

        return success;
    }

    /**
     * Inserts a checklist and its species rows in one transaction and returns the new local id, or
     * -1 when an exception rolls everything back. The checklist insert must come first, because
     * its returned row id is the checklistid written on each species row.
     */
    public long insertChecklist(Checklist checklist, List<RecordSummary> records) {
        SQLiteDatabase db = getWritableDatabase();
        ensureSchema(db);
        db.beginTransaction();
        long checklistId = -1;
        try {
            ContentValues values = new ContentValues();
            values.put("checklistexternalid", checklist.getChecklistId());
            values.put("location_id", checklist.getHotspot().getCode());
            values.put("checklistdate", checklist.getObservationDate());
            values.put("comments", checklist.getComments());
            values.put("deleted", "N");
            // The stored synced flag follows the checklist's own state, so a checklist already
            // marked synced is not returned by getChecklistsToUpload.
            values.put("synced", checklist.isSynced() ? "Y" : "N");

            checklistId = db.insert("checklist", null, values);

            for (RecordSummary record : records) {
                values = new ContentValues();
                values.put("checklistid", checklistId);
                values.put("recordId", Long.parseLong(record.getRecordId()));
                values.put("numberofrecords", record.getCount());
                values.put("comments", record.getComments());
                db.insert("checklistspecies", null, values);
            }

            db.setTransactionSuccessful();
        } catch (Exception ignored) {
            // An exception, such as a non-numeric record id, discards the id of the
            // already-inserted checklist, because endTransaction then rolls that insert back.
            checklistId = -1;
        } finally {
            db.endTransaction();
        }
        db.close();

        return checklistId;
    }

    /**
     * Rewrites notification source values inside one transaction: rows carrying either of the two
     * short labels that ensureSchema assigns get full image addresses, and then one host name is
     * swapped for another in every source value.
     */
    public void fixSourceUrls() {
        SQLiteDatabase db = getWritableDatabase();
        ensureSchema(db);

        db.beginTransaction();

        try {
            ContentValues values = new ContentValues();
            values.put("source", "http://www.app-old.example/Images/notification_tnw.png");
            // The labels are turned into addresses before the replace runs, so the newly written
            // addresses also receive the host swap; in the reverse order they would keep the old
            // host.
            db.update("notifications", values, "source" + " = 'TNW'", null);
            values = new ContentValues();
            values.put("source", "http://www.app-old.example/Images/notification_insearch.png");
            db.update("notifications", values, "source" + " = 'Insearch'", null);

            // replace changes only rows whose source contains the old host; other rows, including
            // those with a null source, are left as they are.
            db.execSQL(String.format("UPDATE %s SET %s=replace(%s,'www.app-old.example','www.app-new.example')", "notifications", "source", "source"));

            db.setTransactionSuccessful();
        } catch (Exception ignored) {
        } finally {
            db.endTransaction();
        }
        db.close();
    }

    /**
     * Counts every checklist row with this external id, including rows flagged deleted, so a
     * soft-deleted checklist still makes this true.
     */
    public boolean hasChecklistWithExternalId(String checklistExternalId) {
        return getRecordCount("checklist", String.format("%s = ?", "checklistexternalid"), new String[]{checklistExternalId}) > 0;
    }

    /**
     * Removes any soft-deleted rows for the record and then inserts a new row flagged 'N'. A row
     * already flagged 'N' is not removed, so adding the same id twice leaves two active rows and
     * getFavoriteRecordIds returns it twice.
     */
    public void addFavoriteRecord(String recordId) {
        SQLiteDatabase db = getWritableDatabase();

        db.delete("favrecord", String.format("%s = ? and %s = 'Y'", "recordId", "deleted"), new String[]{recordId});

        ContentValues values = new ContentValues();
        values.put("recordId", recordId);
        values.put("deleted", "N");
        // The second argument names recordId as the column SQLite may set to null if the values
        // were ever empty; here both columns are always supplied.
        db.insert("favrecord", "recordId", values);
        db.close();
    }

    /**
     * Inserts a notification in a transaction and returns the new notificationid, or -1 after
     * logging an exception. New rows are always unread, and haslocalimage follows whether image
     * bytes were supplied.
     */
    public long insertNotification(Notification2 notification) {
        SQLiteDatabase db = getWritableDatabase();
        ensureSchema(db);

        db.beginTransaction();
        long id = -1;
        try {
            // Values to be inserted in the Notifications table
            ContentValues values = new ContentValues();
            values.put("title", notification.getTitle());
            values.put("contents", notification.getMessage());
            values.put("pubdatetime", notification.getTimestamp());

            // Without an expiry date, the notification expires three months after publication
            String expiresOn = notification.getExpirationDate();
            if (TextUtils.isEmpty(expiresOn)) {
                // Calendar.add clamps the day of the month: a timestamp on the 31st whose month
                // three later has only 30 days expires on the 30th of that month.
                Calendar calendar = DateUtils.parseCalendar(notification.getTimestamp());
                calendar.add(Calendar.MONTH, 3);
                // The formatted pattern matches SQLite's datetime text layout, which
                // deleteExpiredNotifications needs so that strftime can read the value.
                expiresOn = DateUtils.formatDateWith(calendar.getTime(), "yyyy-MM-dd HH:mm:ss");
            }

            values.put("expireson", expiresOn);

            values.put("link", notification.getWebUrl());
            values.put("image", notification.getImageUrl());
            // 'N' is the exact value getUnreadNotificationCount counts, so every new row starts in
            // that count.
            values.put("read", "N");
            values.put("source", notification.getSource());
            values.put("type", notification.getType());
            if (notification.getImage() != null) {
                values.put("localimage", notification.getImage());
                values.put("haslocalimage", "Y");
            } else {
                values.put("haslocalimage", "N");
            }

            // Insert into Notifications table
            id = db.insert("notifications", null, values);

            // setTransactionSuccessful is reached only if no statement threw, so endTransaction
            // commits the row; otherwise it rolls the insert back.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "Exception:", e);
            id = -1;
        } finally {
            db.endTransaction();
        }
        db.close();

        return id;
    }

    /**
     * Adds one value under keyType with no duplicate check, so the same pair can be stored
     * repeatedly. The table is not created here; getRandomKeys creates it.
     */
    public void insertRandomKey(String keyType, String key) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("keytype", keyType);
        values.put("value", key);
        db.insert("randomkeys", null, values);
        db.close();
    }

    /**
     * Runs only when the database file is first created and makes only the favourites table; every
     * other table is created on demand by ensureSchema or getRandomKeys.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(RecordsDatabase.CREATE_FAVRECORD_TABLE);
    }

    /**
     * The version passed to the constructor stays at 1, so schema changes are made by the column
     * checks in ensureSchema rather than in this method.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
