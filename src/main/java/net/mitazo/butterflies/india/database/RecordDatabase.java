/*
 * Serves read queries over a bundled SQLite file and passes favorites, checklist, notification,
 * random-key and stored-hotspot calls to a RecordsDatabase kept in a static field. This helper
 * creates no tables. The tables its queries read, such as records, galleries, contributors and
 * staterecords, arrive with the file that copyDatabase writes. Each query method builds its SQL as
 * a string, runs it on a database it obtains itself, maps the rows into model objects, and closes
 * the cursor and the database in a finally block. When SQLite throws, the method falls back to an
 * empty list, null or zero. The random widget record and random fact pickers pair a row count with
 * the store's list of keys already shown, so each pick skips earlier rows until all have been
 * shown and the list is reset. Caller text reaches SQL either through sqlValue, which quotes it,
 * or after its single quotes are doubled.
 */
package net.mitazo.butterflies.india.database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import app.util.ConnectivityUtil;

import com.google.maps.android.SphericalUtil;

import com.google.android.gms.maps.model.LatLng;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import net.mitazo.butterflies.india.enums.IucnStatus;
import net.mitazo.butterflies.india.enums.Language;
import net.mitazo.butterflies.india.model.Checklist;
import net.mitazo.butterflies.india.model.Hotspot;
import net.mitazo.butterflies.india.model.RecordSummary;
import net.mitazo.butterflies.india.model.Species;
import net.mitazo.butterflies.india.model.Notification2;
import net.mitazo.butterflies.india.model.SearchCriteria;
import net.mitazo.butterflies.india.model.SearchCriteria.MatchType;
import net.mitazo.butterflies.india.model.SearchCriteria.SearchField;
import net.mitazo.butterflies.india.model.Category;
import net.mitazo.butterflies.india.model.Caption;
import net.mitazo.butterflies.india.model.LanguageItem;
import net.mitazo.butterflies.india.model.Suggestion;
import net.mitazo.butterflies.india.model.RecordInfo;
import net.mitazo.butterflies.india.notification.AppPreferences;

public class RecordDatabase extends SQLiteOpenHelper {

    private static final String TAG = RecordDatabase.class.getSimpleName();

    /**
     * Directory of the recordscore file with a trailing slash, so copyDatabase can append the file
     * name directly.
     */
    private String databaseDirectory;
    /**
     * Built on the first getInstance call; the constructor is private, so every caller shares this
     * helper.
     */
    private static RecordDatabase instance = null;
    /**
     * Created together with the singleton, and the target of every favorites, checklist,
     * notification, random-key and stored-hotspot call below.
     */
    private static RecordsDatabase store = null;

    /**
     * Set by the constructor; copyDatabase uses it to open the asset and to create the database
     * file when it is absent.
     */
    private static Context appContext;

    private RecordDatabase(Context context) {
        // Opens the database named recordscore at version 2; since onCreate and onUpgrade are
        // empty, the version number changes nothing in the file.
        super(context, "recordscore", null, 2);
        appContext = context;
        // getParent drops the file name from the full database path, and the added slash lets
        // copyDatabase rebuild the path as this directory plus recordscore.
        this.databaseDirectory = context.getDatabasePath("recordscore").getParent() + "/";
    }

    /**
     * The context is used only on the first call; later calls return the same helper and store
     * whatever context they pass. The store is given the full path of the recordscore file.
     */
    public static RecordDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new RecordDatabase(context);
            store = new RecordsDatabase(context);
            store.setCoreDatabasePath(context.getDatabasePath("recordscore").getPath());
        }
        return instance;
    }

    public boolean hasChecklistWithExternalId(String checklistExternalId) {
        return store.hasChecklistWithExternalId(checklistExternalId);
    }

    /**
     * Replaces the recordscore file with the asset db/records.sqlite after passing its bytes
     * through ConnectivityUtil.decrypt; the declared crypto exceptions come from that step.
     */
    public void copyDatabase() throws IOException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Log.e(TAG, "start - copyDataBase");

        // When opening throws, an empty database is created first, so the file and its directory
        // exist before FileOutputStream writes to that path.
        if (!checkDatabaseExists()) {
            //Create empty database so we can override it with our own
            appContext.openOrCreateDatabase("recordscore", Context.MODE_PRIVATE, null);
        }

        InputStream input = appContext.getAssets().open("db/records.sqlite");
        // The asset is read into memory in full because decrypt takes one byte array rather than a
        // stream.
        byte[] buffer = ConnectivityUtil.decrypt(readAllBytes(input));
        String local = this.databaseDirectory + "recordscore";
        // FileOutputStream truncates the existing file, so the written bytes replace the old
        // database instead of being appended to it.
        OutputStream output = new FileOutputStream(local);
        output.write(buffer);
        output.flush();
        output.close();
        input.close();

        Log.e(TAG, "end - copyDataBase");
    }

    /**
     * Reads in 1024-byte chunks until read returns -1 and returns everything gathered. A 2500-byte
     * asset takes reads of 1024, 1024 and 452 bytes. The stream is left open for the caller to
     * close.
     */
    private byte[] readAllBytes(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        while (true) {
            int read = input.read(buffer);
            if (read == -1) {
                return output.toByteArray();
            }
            output.write(buffer, 0, read);
        }
    }

    /**
     * No schema is created here; the tables this class queries come with the file written by
     * copyDatabase.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    /**
     * Nothing is migrated, so raising the version leaves the existing file as it is.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Returns true when getReadableDatabase yields a handle and false only when it throws
     * SQLiteException. The handle is closed at once, so no connection stays open.
     */
    private boolean checkDatabaseExists() {
        SQLiteDatabase checkDb = null;
        try {
            checkDb = getReadableDatabase();
        } catch (SQLiteException e) { //database doesn't exist yet.
        }
        if (checkDb != null) {
            checkDb.close();
        }
        return checkDb != null ? true : false;
    }

    /**
     * Counts recordfacts rows that join to a records row, leaving out facts whose factid is in
     * storedFacts. A null or empty list counts every joined fact. With 50 joined facts and three
     * of their ids stored, the result is 47. It is 0 when the query fails.
     */
    private int countRecordFacts(List<String> storedFacts) {
        int records = 0;
        Cursor cursor = null;
        SQLiteDatabase database = getWritableDatabase();
        try {
            String query = String.format("SELECT COUNT(bf.%s) FROM %s bf INNER JOIN %s b ON bf.%s = b.%s",
                    "recordid", "recordfacts", "records", "recordid", "recordid");

            // toSqlList gives an empty string for an empty list, so the exclusion is added only
            // when there are ids to leave out.
            if (storedFacts != null && !storedFacts.isEmpty()) {
                query += String.format(" WHERE %s NOT IN (%s)", "factid", toSqlList(storedFacts));
            }

            Log.e(TAG, "getRecordFactsCount = " + query);

            cursor = database.rawQuery(query, null);
            if (cursor != null && cursor.moveToFirst()) {
                records = cursor.getInt(0);
            }
        } catch (SQLiteException sqliteException) {
            Log.e(TAG, "Could not create or Open the database");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // Each query closes the database in finally, after its cursor, so the next call gets a
            // fresh connection from getWritableDatabase.
            database.close();
        }
        return records;
    }

    /**
     * An empty where clause makes countRows count every row of the table.
     */
    private int getCount(String tableName) {
        return countRows(tableName, "");
    }

    /**
     * The where clause is appended as raw SQL, so callers must pass it already quoted. A null or
     * empty clause counts the whole table. A missing table or failed query gives 0.
     */
    private int countRows(String tableName, String whereClause) {
        int records = 0;
        Cursor cursor = null;
        SQLiteDatabase database = getWritableDatabase();
        try {
            String query = String.format("SELECT COUNT(1) FROM %s", tableName);
            if (!TextUtils.isEmpty(whereClause)) {
                query += " WHERE " + whereClause;
            }

            Log.e(TAG, "getRecordCount = " + query);

            cursor = database.rawQuery(query, null);
            if (cursor != null && cursor.moveToFirst()) {
                records = cursor.getInt(0);
            }
        } catch (SQLiteException sqliteException) {
            Log.e(TAG, "Could not create or Open the database");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            database.close();
        }
        return records;
    }

    /**
     * Counts every row of the language's widget table, with nothing excluded.
     */
    public int countWidgetRecords(Language language) {
        return countWidgetRecordsExcluding(language, null);
    }

    /**
     * Counts the widget rows whose recordid is not in exclusions, and counts all rows when
     * exclusions is null or empty. getRandomWidgetIndex uses this count to size the pool of
     * records not yet shown.
     */
    public int countWidgetRecordsExcluding(Language language, List<String> exclusions) {
        int records = 0;
        Cursor cursor = null;
        SQLiteDatabase database = getWritableDatabase();
        try {
            String query = String.format("SELECT COUNT(1) FROM %s", getWidgetTableName(language));
            if (exclusions != null && !exclusions.isEmpty()) {
                query += String.format(" WHERE %s NOT IN (%s)", "recordid", toSqlList(exclusions));
            }

            Log.e(TAG, "getWidgetRecordsCount = " + query);

            cursor = database.rawQuery(query, null);
            if (cursor != null && cursor.moveToFirst()) {
                records = cursor.getInt(0);
            }
        } catch (SQLiteException sqliteException) {
            Log.e(TAG, "Could not create or Open the database");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            database.close();
        }
        return records;
    }

    /**
     * Appends the enum constant's name in lower case, so a constant named ABC maps to
     * widgetrecords_abc.
     */
    private String getWidgetTableName(Language language) {
        return "widgetrecords_" + language.name().toLowerCase();
    }

    /**
     * Gives SQL NULL for null. Any other value is wrapped in single quotes by
     * DatabaseUtils.sqlEscapeString, with inner quotes doubled, so o'k becomes 'o''k'. In an
     * equality test, NULL matches no row.
     */
    private static String sqlValue(String value) {
        return value == null ? "NULL" : DatabaseUtils.sqlEscapeString(value);
    }

    /**
     * Quotes each value and joins them with commas for an IN list, so 3 and 7 become '3','7'. An
     * empty list yields an empty string, which is why callers check for emptiness first or supply
     * a placeholder id.
     */
    private static String toSqlList(List<String> values) {
        List<String> literals = new ArrayList<>();
        for (String value : values) {
            literals.add(sqlValue(value));
        }
        return TextUtils.join(",", literals);
    }

    /**
     * Lists staterecords rows ordered by statetype and then statename, with an optional raw where
     * clause. The availability flag is true only when isavailable holds exactly the lower-case
     * text yes.
     */
    private List<Suggestion> getStateRecords(String whereClause) {
        List<Suggestion> records = new ArrayList<>();
        Cursor cursor = null;
        SQLiteDatabase database = getWritableDatabase();
        try {
            String query = String.format("SELECT * FROM %s", "staterecords");

            if (!TextUtils.isEmpty(whereClause)) {
                query += " WHERE " + whereClause;
            }

            query += String.format(" ORDER BY %s, %s", "statetype", "statename");

            Log.e(TAG, "getStateRecordsFromDB = " + query);

            cursor = database.rawQuery(query, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String stateName = cursor.getString(cursor.getColumnIndex("statename"));
                    String stateType = cursor.getString(cursor.getColumnIndex("statetype"));
                    String recordid = cursor.getString(cursor.getColumnIndex("recordid"));
                    String recordname = cursor.getString(cursor.getColumnIndex("recordname"));
                    String isavailable = cursor.getString(cursor.getColumnIndex("isavailable"));

                    records.add(new Suggestion(stateName, stateType, recordid, recordname, isavailable.equals
                            ("yes")));
                } while (cursor.moveToNext());
            }

        } catch (SQLiteException sqliteException) {
            Log.e(TAG, "Could not create or Open the database");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            database.close();
        }
        return records;
    }

    /**
     * Matches statename containing the keyword anywhere. Single quotes are doubled so the literal
     * stays closed, while % and _ typed by the user keep their LIKE wildcard meaning. A null or
     * empty keyword lists every state.
     */
    public List<Suggestion> searchStates(String searchKeyword) {
        String whereClause = "";
        if (!TextUtils.isEmpty(searchKeyword)) {
            whereClause = String.format("%s like '%%%s%%'", "statename", searchKeyword.replace("'", "''"));
        }
        return getStateRecords(whereClause);
    }

    /**
     * The hotspot id is handed to store.getSpeciesCount; an empty one counts over every hotspot.
     */
    public int getSpeciesCount(String hotspotId) {
        return store.getSpeciesCount(hotspotId);
    }

    public List<Species> getContributorsByIds(List<String> contributorIds) {
        // An empty id list becomes contributorid in (0) instead of an empty IN list. The where
        // clause is then never empty, so getContributors does not take its full-list branch, which
        // adds the creator entries.
        String filter = contributorIds.isEmpty() ? String.format("%s in (0)", "contributorid") : String.format("%s in (%s)", "contributorid", toSqlList(contributorIds));
        return getContributors(filter);
    }

    /**
     * The empty where clause selects the full-list branch of getContributors.
     */
    public List<Species> getAllContributors() {
        return getContributors("");
    }

    /**
     * Orders contributors by sortorder, then by recordcount descending, then by contributorname,
     * and applies an optional raw where clause.
     */
    private List<Species> getContributors(String whereClause) {
        List<Species> contributors = new ArrayList<>();
        Cursor cursor = null;
        SQLiteDatabase database = getWritableDatabase();
        try {
            String query = String.format("SELECT * FROM %s ", "contributors");

            if (!TextUtils.isEmpty(whereClause)) {
                query += " WHERE " + whereClause;
            }

            query += String.format(" ORDER BY %s, %s desc, %s", "sortorder", "recordcount", "contributorname");

            Log.e(TAG, "getContributorsFromDB = " + query);

            cursor = database.rawQuery(query, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    //Contributors.
                    String id = String.valueOf(cursor.getInt(cursor.getColumnIndex("contributorid")));
                    // Arguments go to Species by position: contributorname, then address, then
                    // contributorpage.
                    String contributorName = cursor.getString(cursor.getColumnIndex("contributorname"));
                    String address = cursor.getString(cursor.getColumnIndex("address"));
                    String contributorPage = cursor.getString(cursor.getColumnIndex("contributorpage"));
                    int cnt = cursor.getInt(cursor.getColumnIndex("recordcount"));
                    String level = cursor.getString(cursor.getColumnIndex("level"));

                    contributors.add(new Species(id, contributorName, address, contributorPage, cnt, level));
                } while (cursor.moveToNext());
            }
        } catch (SQLiteException sqliteException) {
            Log.e(TAG, "Could not create or Open the database");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            database.close();
        }

        // A list of given ids is returned as found; only the full list starts with the creators'
        // row.
        if (!TextUtils.isEmpty(whereClause)) {
            return contributors;
        }

        // The creators are listed first and replace the first stored row.
        List<Species> assistance = new ArrayList<>();
        assistance.add(new Species("2", "Alex Rowan", "Rivertown, XY", "", 0, "creator"));
        assistance.add(new Species("3", "Sam Rowan", "Rivertown, XY", "", 0, "creator"));
        if (!contributors.isEmpty()) {
            // subList(1, size) skips the first stored row. Stored rows A, B and C give the two
            // creator entries followed by B and C. A single stored row leaves only the creator
            // entries.
            assistance.addAll(contributors.subList(1, contributors.size()));
        }
        return assistance;
    }

    /**
     * Returns the stored row count minus one, in line with the full list that drops the first
     * stored row. An empty or unreadable table gives -1.
     */
    public int countContributors() {
        return getCount("contributors") - 1;
    }

    //Region Hotspots.
    public int getHotspotCount() {
        return store.getHotspotCount();
    }

    /**
     * Returns the store's hotspots with false as its flag; getAllHotspots reads v_hotspots in this
     * file instead.
     */
    public List<Hotspot> getHotspotsList() {
        return store.getHotspots(false);
    }

    /**
     * A null location returns the immutable empty list from Collections.emptyList.
     */
    public List<Hotspot> getNearbyHotspots(LatLng location, double distance) {
        if (location == null) {
            return Collections.emptyList();
        }

        // Prefilters on a box one degree either side of the location, so exact distances are
        // computed only inside it. At latitude 12.5 the box runs from 11.5 to 13.5. A hotspot
        // outside the box is never returned, whatever distance is passed. The bounds go into the
        // SQL as Java's text form of a double.
        String whereClause = String.format("%s >= " + (location.latitude - 1) + " AND %s <= " + (location.latitude + 1) + " AND %s >= " + (location.longitude - 1) + " AND %s <= " + (location.longitude + 1), "latitude", "latitude", "longitude", "longitude");
        List<Hotspot> hotspots = getHotspots(whereClause, false);

        List<Hotspot> result = new ArrayList<>();
        for (Hotspot hotspot : hotspots) {
            LatLng hotspotLocation = new LatLng(hotspot.getLatitude(), hotspot.getLongitude());
            // The computed distance is stored with setDistance and compared with distance, so
            // distance must use the same unit.
            double hotspotDistance = SphericalUtil.computeDistanceBetween(location, hotspotLocation);
            // Every candidate gets its distance set, including those filtered out next. These
            // Hotspot objects are new ones built by getHotspots for this call.
            hotspot.setDistance(hotspotDistance);
            // The bound is inclusive, and SphericalUtil measures in metres: a distance of 5000
            // keeps hotspots up to five kilometres away.
            if (hotspotDistance <= distance) {
                result.add(hotspot);
            }
        }

        if (!result.isEmpty()) {
            // Sorted ascending by the value stored with setDistance.
            Collections.sort(result, new Comparator<Hotspot>() {
                @Override
                public int compare(Hotspot left, Hotspot right) {
                    return Double.compare(left.getDistance(), right.getDistance());
                }
            });
        }

        return result;
    }

    /**
     * Reads v_hotspots with an optional raw where clause, ordered by name, and caps the result at
     * ten rows when limitToTen is set. The abbrv column becomes the location argument, province
     * the state and county the district.
     */
    private List<Hotspot> getHotspots(String whereClause, boolean limitToTen) {
        List<Hotspot> hotspots = new ArrayList<>();
        Cursor cursor = null;
        SQLiteDatabase database = getWritableDatabase();
        try {
            String query = String.format("SELECT * FROM %s ", "v_hotspots");

            if (!TextUtils.isEmpty(whereClause)) {
                query += " WHERE " + whereClause;
            }

            query += String.format(" ORDER BY %s", "name");

            if (limitToTen) {
                query += " LIMIT 10";
            }

            Log.e(TAG, "getHotspotsFromDB = " + query);

            cursor = database.rawQuery(query, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String id = cursor.getString(cursor.getColumnIndex("hotspotid"));
                    String name = cursor.getString(cursor.getColumnIndex("name"));
                    String location = cursor.getString(cursor.getColumnIndex("abbrv"));
                    String state = cursor.getString(cursor.getColumnIndex("province"));
                    String district = cursor.getString(cursor.getColumnIndex("county"));

                    // getFloat narrows each stored coordinate to float precision, about seven
                    // significant digits.
                    float latitude = cursor.getFloat(cursor.getColumnIndex("latitude"));
                    float longitude = cursor.getFloat(cursor.getColumnIndex("longitude"));

                    Hotspot hotspot = new Hotspot(id, name, district, location, state, latitude, longitude);
                    hotspots.add(hotspot);
                } while (cursor.moveToNext());
            }
        } catch (SQLiteException sqliteException) {
            Log.e(TAG, "Could not create or Open the database");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            database.close();
        }
        return hotspots;
    }

    /**
     * Returns store's unread notification count, read after resetCache.
     */
    public int getUnreadNotificationCount() {
        resetCache();
        return store.getUnreadNotificationCount();
    }

    /**
     * Removes the store's expired notifications; getUnreadNotificationCount calls this before it
     * counts.
     */
    public void resetCache() {
        store.deleteExpiredNotifications();
    }

    /**
     * Returns the fact count kept in AppPreferences; the where clause argument has no effect on
     * the result.
     */
    private int getFactCount(String whereClause) {
        return AppPreferences.getInstance().getFactCount();
    }

    /**
     * Sizes the pool for the next random widget pick. With no shown keys, the pool is the record
     * count saved in AppPreferences. Otherwise it is the number of widget rows not yet shown. When
     * every row has been shown, the cycle restarts from the full count.
     */
    private int getRandomWidgetIndex(String randomType, Language language, List<String> allKeys) {
        int total;
        if (allKeys.isEmpty()) {
            total = AppPreferences.getInstance().getWidgetRecordCount(language);
        } else {
            total = countWidgetRecordsExcluding(language, allKeys);
            if (total == 0) {
                // Clearing the caller's own list matters, because getRandomWidgetRecord builds its
                // NOT IN clause from the same list. With 10 rows and 10 shown keys the count is 0,
                // so the keys are cleared and the store's keys for this type and language are
                // deleted. Total then becomes the saved count of 10, and the offset ranges over
                // all rows.
                allKeys.clear();
                total = AppPreferences.getInstance().getWidgetRecordCount(language);
                store.deleteRandomKeys(randomType + language.name().toLowerCase());
            }
        }

        // -1 is returned when there are no rows, and callers treat it as nothing to pick.
        if (total == 0) {
            return -1;
        }

        // The offset is used in LIMIT offset,1 over the same filtered rows that were just counted,
        // so it must stay below total to land on a row.
        return ConnectivityUtil.randomOffset(total);
    }

    /**
     * Runs the same cycle as getRandomWidgetIndex for facts. The pool is the preference fact count
     * when nothing has been shown, otherwise the joined facts not yet shown. An exhausted pool
     * clears the list and the store's FACT keys.
     */
    private int getRandomFactIndex(String randomType, List<String> allKeys) {
        int total;
        if (allKeys.isEmpty()) {
            total = getFactCount(randomType);
        } else {
            total = countRecordFacts(allKeys);
            if (total == 0) {
                allKeys.clear();
                total = getFactCount(randomType);
                store.deleteRandomKeys(randomType);
            }
        }

        // A result of -1 makes getRandomRecordFact return null without querying.
        if (total == 0) {
            return -1;
        }

        return ConnectivityUtil.randomOffset(total);
    }

    /**
     * An empty clause lists every state row.
     */
    public List<Suggestion> getAllStates() {
        return getStateRecords("");
    }

    /**
     * Maps each status to its getCode value and keeps the list order.
     */
    private List<String> toStatusNames(List<IucnStatus> conservationStatus) {
        List<String> statusNames = new ArrayList<>();
        for (IucnStatus status : conservationStatus) {
            statusNames.add(status.getCode());
        }
        return statusNames;
    }

    /**
     * The threatened set is fixed at these four statuses, and countThreatenedRecords uses it as
     * its filter.
     */
    public List<IucnStatus> getConservationStatuses() {
        return Arrays.asList(
                IucnStatus.NEAR_THREATENED,
                IucnStatus.VULNERABLE,
                IucnStatus.ENDANGERED,
                IucnStatus.CRITICALLY_ENDANGERED);
    }

    /**
     * Joins the codes with ',' inside a single pair of quotes, so codes A and B give
     * conservationstatus in ('A','B'). The codes are inserted without escaping, so none may
     * contain a single quote.
     */
    public int countThreatenedRecords() {
        return countRows("records", String.format("%s in ('%s')", "conservationstatus",
                TextUtils.join("','", toStatusNames(getConservationStatuses()))));
    }

    public int countStateRecords() {
        return getCount("staterecords");
    }

    /**
     * Lists every galleries row in the order SQLite returns them, since there is no ORDER BY, with
     * categoryid read as an integer and turned into text.
     */
    public List<Category> getGalleries() {
        List<Category> galleries = new ArrayList<>();
        Cursor cursor = null;
        SQLiteDatabase database = getWritableDatabase();
        try {
            String query = String.format("SELECT * FROM %s", "galleries");
            Log.e(TAG, "getCategories = " + query);

            cursor = database.rawQuery(query, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    //Categories.
                    String categoryId = String.valueOf(cursor.getInt(cursor.getColumnIndex("categoryid")));
                    String categoryName = cursor.getString(cursor.getColumnIndex("categoryname"));
                    int recordCount = cursor.getInt(cursor.getColumnIndex("recordcount"));

                    galleries.add(new Category(categoryId, categoryName, recordCount));
                } while (cursor.moveToNext());
            }
        } catch (SQLiteException sqliteException) {
            Log.e(TAG, "Could not create or Open the database");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            database.close();
        }
        return galleries;
    }

    /**
     * Returns the first galleries row with this categoryid, or null when nothing matches, the id
     * is null or the query fails. The Category keeps the passed id string, not the stored one.
     */
    public Category getGallery(String categoryId) {
        Category category = null;
        Cursor cursor = null;
        SQLiteDatabase database = getWritableDatabase();
        try {
            String query = String.format("SELECT * FROM %s WHERE %s = %s", "galleries", "categoryid", sqlValue(categoryId));
            Log.e(TAG, "getCategory = " + query);

            cursor = database.rawQuery(query, null);
            if (cursor != null && cursor.moveToFirst()) {
                String categoryName = cursor.getString(cursor.getColumnIndex("categoryname"));
                int recordCount = cursor.getInt(cursor.getColumnIndex("recordcount"));

                category = new Category(categoryId, categoryName, recordCount);
            }
        } catch (SQLiteException sqliteException) {
            Log.e(TAG, "Could not create or Open the database");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            database.close();
        }
        return category;
    }

    /**
     * Shared reader behind most record lists. It applies the raw where clause, orders by
     * recordname and maps each row to a SearchCriteria with empty strings in the two slots after
     * the names.
     */
    private List<SearchCriteria> getRecords(String whereClause) {
        List<SearchCriteria> records = new ArrayList<>();
        Cursor cursor = null;
        SQLiteDatabase database = getWritableDatabase();
        try {
            String query = String.format("SELECT * FROM %s", "records");

            if (!TextUtils.isEmpty(whereClause)) {
                query += " WHERE " + whereClause;
            }

            query += " ORDER BY recordname";

            Log.e(TAG, "getRecordsFromDB = " + query);

            cursor = database.rawQuery(query, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String id = String.valueOf(cursor.getInt(cursor.getColumnIndex("recordid")));
                    String categoryId = String.valueOf(cursor.getInt(cursor.getColumnIndex("categoryid")));
                    String recordName = cursor.getString(cursor.getColumnIndex("recordname"));
                    String scientificName = cursor.getString(cursor.getColumnIndex("scientificname"));
                    int contributorCount = cursor.getInt(cursor.getColumnIndex("contributorcount"));
                    // The last argument is contributorcount plus one, so a stored 3 becomes 4, the
                    // same as in getRecordByName and getRecordById.
                    records.add(new SearchCriteria(id, categoryId, recordName, scientificName, "", "", contributorCount + 1));
                } while (cursor.moveToNext());
            }
        } catch (SQLiteException sqliteException) {
            Log.e(TAG, "Could not create or Open the database");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            database.close();
        }
        return records;
    }

    /**
     * A non-empty keyword must appear as a substring in one of six name columns, with single
     * quotes doubled. An empty keyword applies no filter. Results come from v_checklistrecords.
     */
    public List<SearchCriteria> searchRecords(String searchKeyword) {
        List<String> orConditions = new ArrayList<>();

        if (!TextUtils.isEmpty(searchKeyword)) {
            String keyword = searchKeyword.replace("'", "''");
            orConditions.add(String.format("(%s like '%%%s%%' OR %s like '%%%s%%' OR " +
                            "%s like '%%%s%%' OR %s like '%%%s%%' OR %s like '%%%s%%' OR %s like '%%%s%%')",
                    "recordname", keyword, "alternatename", keyword,
                    "temp_recordname", keyword, "temp_alternatename", keyword,
                    "scientificname", keyword, "acronym", keyword));
        }

        String whereClause = "";
        if (!orConditions.isEmpty()) {
            // With only one condition, join adds no AND, so the clause is just the parenthesized
            // OR group.
            whereClause += TextUtils.join(" AND ", orConditions);
        }

        return getCheckListRecords(whereClause);
    }

    /**
     * Reads v_checklistrecords ordered by recordname and capped at 20 rows, so a broad search
     * returns only the first 20 names in that order.
     */
    private List<SearchCriteria> getCheckListRecords(String whereClause) {
        List<SearchCriteria> records = new ArrayList<>();
        Cursor cursor = null;
        SQLiteDatabase database = getWritableDatabase();
        try {
            String query = String.format("SELECT * FROM %s", "v_checklistrecords");

            if (!TextUtils.isEmpty(whereClause)) {
                query += " WHERE " + whereClause;
            }

            query += String.format(" ORDER BY %s LIMIT 20", "recordname");

            Log.e(TAG, "getCheckListRecordsFromDB = " + query);

            cursor = database.rawQuery(query, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String id = String.valueOf(cursor.getInt(cursor.getColumnIndex("recordid")));
                    String categoryId = String.valueOf(cursor.getInt(cursor.getColumnIndex("categoryid")));
                    String recordName = cursor.getString(cursor.getColumnIndex("recordname"));
                    String scientificName = cursor.getString(cursor.getColumnIndex("scientificname"));
                    // showthumbnail is compared ignoring case, so TRUE and true both set it.
                    boolean showThumbnail = cursor.getString(cursor.getColumnIndex("showthumbnail")).
                            equalsIgnoreCase("true");

                    records.add(new SearchCriteria(id, categoryId, recordName, scientificName, showThumbnail));
                } while (cursor.moveToNext());
            }
        } catch (SQLiteException sqliteException) {
            Log.e(TAG, "Could not create or Open the database");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            database.close();
        }
        return records;
    }

    public int countRecords() {
        return getCount("records");
    }

    public int getGroupTotal() {
        return  store.getUndeletedChecklistCount();
    }

    /**
     * Puts id 0 first so the list is never empty. With no favorites, getRecordsForIds would
     * otherwise drop the recordid filter and return every record. The 0 entry matches only a
     * record whose id is 0, if there is one.
     */
    public List<SearchCriteria> getSavedRecords() {
        List<SearchCriteria> savedRecords = new ArrayList<>();
        List<String> allIds = new ArrayList<>();
        allIds.add("0");
        allIds.addAll(getIdList());
        savedRecords.addAll(getAllRecordsForIds(allIds));
        return savedRecords;
    }

    /**
     * Uses the same id-0 guard over every distinct record id from the store, plus an optional
     * exact conservationstatus filter.
     */
    public List<SearchCriteria> getSavedRecordsByStatus(String conservationStatus) {
        List<SearchCriteria> savedRecords = new ArrayList<>();
        List<String> allIds = new ArrayList<>();
        allIds.add("0");
        allIds.addAll(store.getDistinctRecordIds());
        savedRecords.addAll(getRecordsForIds(allIds, conservationStatus));
        return savedRecords;
    }

    /**
     * ANDs together optional exact categoryid and conservationstatus filters and a keyword test
     * chosen by searchField. For SCIENTIFIC_NAME with keyword abc, STARTS_WITH gives like 'abc%',
     * ENDS_WITH gives like '%abc', CONTAINS gives like '%abc%', and any other or null matchType
     * tests equality. RECORD_ALL_NAMES searches recordname, alternatename and acronym. Any other
     * field adds no keyword test, and no filters at all list every record.
     */
    public List<SearchCriteria> queryRecords(String categoryId, String conservationStatus,
                                             SearchField searchField, MatchType matchType, String searchKeyword) {
        List<String> whereClause = new ArrayList<>();

        if (!TextUtils.isEmpty(categoryId)) {
            whereClause.add(String.format("%s = %s", "categoryid", sqlValue(categoryId)));
        }

        if (!TextUtils.isEmpty(conservationStatus)) {
            whereClause.add(String.format("%s = %s", "conservationstatus", sqlValue(conservationStatus)));
        }

        if (!TextUtils.isEmpty(searchKeyword)) {
            String keyword = searchKeyword.replace("'", "''");
            if (searchField == SearchField.SCIENTIFIC_NAME) {
                String fieldName = "scientificname";
                // Equality is the default and is replaced only for the three LIKE match types.
                String clause = String.format("%s = '%s'", fieldName, keyword);
                if (matchType == MatchType.STARTS_WITH) {
                    clause = String.format("%s like '%s%%'", fieldName, keyword);
                } else if (matchType == MatchType.ENDS_WITH) {
                    clause = String.format("%s like '%%%s'", fieldName, keyword);
                } else if (matchType == MatchType.CONTAINS) {
                    clause = String.format("%s like '%%%s%%'", fieldName, keyword);
                }

                whereClause.add(clause);
            } else if (searchField == SearchField.RECORD_ALL_NAMES) {
                String clause = String.format("(%s like '%%%s%%' OR %s like '%%%s%%' OR %s like '%%%s%%')",
                        "recordname", keyword,
                        "alternatename", keyword,
                        "acronym", keyword);
                whereClause.add(clause);
            }
        }

        String condition = "";
        if (!whereClause.isEmpty()) {
            condition += TextUtils.join(" AND ", whereClause);
        }

        return getRecords(condition);
    }

    /**
     * Uses the same keyword rules as queryRecords, limited to recordIds. An empty id list drops
     * the id filter, so the search then covers all records rather than none.
     */
    public List<SearchCriteria> queryRecordsByIds(List<String> recordIds, SearchField searchField,
                                                  MatchType matchType, String searchKeyword) {
        List<String> whereClause = new ArrayList<>();

        if (!recordIds.isEmpty()) {
            whereClause.add(String.format("%s in (%s)", "recordid", toSqlList(recordIds)));
        }

        if (!TextUtils.isEmpty(searchKeyword)) {
            String keyword = searchKeyword.replace("'", "''");
            if (searchField == SearchField.SCIENTIFIC_NAME) {
                String fieldName = "scientificname";
                String clause = String.format("%s = '%s'", fieldName, keyword);
                if (matchType == MatchType.STARTS_WITH) {
                    clause = String.format("%s like '%s%%'", fieldName, keyword);
                } else if (matchType == MatchType.ENDS_WITH) {
                    clause = String.format("%s like '%%%s'", fieldName, keyword);
                } else if (matchType == MatchType.CONTAINS) {
                    clause = String.format("%s like '%%%s%%'", fieldName, keyword);
                }

                whereClause.add(clause);
            } else if (searchField == SearchField.RECORD_ALL_NAMES) {
                String clause = String.format("(%s like '%%%s%%' OR %s like '%%%s%%' OR %s like '%%%s%%')",
                        "recordname", keyword,
                        "alternatename", keyword,
                        "acronym", keyword);
                whereClause.add(clause);
            }
        }

        String condition = "";
        if (!whereClause.isEmpty()) {
            condition += TextUtils.join(" AND ", whereClause);
        }

        return getRecords(condition);
    }

    /**
     * Either filter may be null or empty; when both are, every record is listed, ordered by
     * recordname.
     */
    public List<SearchCriteria> getRecordsByCategoryAndStatus(String categoryId, String conservationStatus) {
        String condition = "";
        List<String> whereClause = new ArrayList<>();

        if (!TextUtils.isEmpty(categoryId)) {
            whereClause.add(String.format("%s = %s", "categoryid", sqlValue(categoryId)));
        }

        if (!TextUtils.isEmpty(conservationStatus)) {
            whereClause.add(String.format("%s = %s", "conservationstatus", sqlValue(conservationStatus)));
        }

        if (!whereClause.isEmpty()) {
            condition += TextUtils.join(" AND ", whereClause);
        }

        return getRecords(condition);
    }

    /**
     * An empty id list adds no filter and returns every record.
     */
    public List<SearchCriteria> getAllRecordsForIds(List<String> ids) {
        return getRecordsForIds(ids, "");
    }

    /**
     * Both ids and status are quoted through sqlValue. An empty id list together with an empty
     * status gives no where clause.
     */
    public List<SearchCriteria> getRecordsForIds(List<String> ids, String conservationStatus) {
        String condition = "";
        List<String> whereClause = new ArrayList<>();

        if (!ids.isEmpty()) {
            whereClause.add(String.format("%s in (%s)", "recordid", toSqlList(ids)));
        }

        if (!TextUtils.isEmpty(conservationStatus)) {
            whereClause.add(String.format("%s = %s", "conservationstatus", sqlValue(conservationStatus)));
        }

        if (!whereClause.isEmpty()) {
            condition += TextUtils.join(" AND ", whereClause);
        }

        return getRecords(condition);
    }

    /**
     * Starts from the id-0 guard plus the store's distinct record ids, so the search stays inside
     * those records even when the store returns none. Status and keyword follow the same rules as
     * queryRecords.
     */
    public List<SearchCriteria> getRecordsByNameMatch(String conservationStatus, SearchField searchField, MatchType matchType, String searchKeyword) {
        List<String> ids = new ArrayList<>();
        ids.add("0");
        ids.addAll(store.getDistinctRecordIds());

        String condition = "";
        List<String> whereClause = new ArrayList<>();

        if (!ids.isEmpty()) {
            whereClause.add(String.format("%s in (%s)", "recordid", toSqlList(ids)));
        }

        if (!TextUtils.isEmpty(conservationStatus)) {
            whereClause.add(String.format("%s = %s", "conservationstatus", sqlValue(conservationStatus)));
        }

        if (!TextUtils.isEmpty(searchKeyword)) {
            String keyword = searchKeyword.replace("'", "''");
            if (searchField == SearchField.SCIENTIFIC_NAME) {
                String fieldName = "scientificname";
                String clause = String.format("%s = '%s'", fieldName, keyword);
                if (matchType == MatchType.STARTS_WITH) {
                    clause = String.format("%s like '%s%%'", fieldName, keyword);
                } else if (matchType == MatchType.ENDS_WITH) {
                    clause = String.format("%s like '%%%s'", fieldName, keyword);
                } else if (matchType == MatchType.CONTAINS) {
                    clause = String.format("%s like '%%%s%%'", fieldName, keyword);
                }

                whereClause.add(clause);
            } else if (searchField == SearchField.RECORD_ALL_NAMES) {
                String clause = String.format("(%s like '%%%s%%' OR %s like '%%%s%%' OR %s like '%%%s%%')",
                        "recordname", keyword,
                        "alternatename", keyword,
                        "acronym", keyword);
                whereClause.add(clause);
            }
        }

        if (!whereClause.isEmpty()) {
            condition += TextUtils.join(" AND ", whereClause);
        }

        return getRecords(condition);
    }

    /**
     * Matches recordname exactly, with single quotes doubled; replaceAll reads the quote as a
     * regex that matches only itself. Returns the first matching row with its detail setters
     * filled, or null when no row matches or the query fails.
     */
    public SearchCriteria getRecordByName(String name) {
        SearchCriteria item = null;
        Cursor cursor = null;
        SQLiteDatabase database = getWritableDatabase();
        try {
            String querySql = String.format("SELECT * FROM %s WHERE %s = '%s'", "records", "recordname", name.replaceAll("'", "''"));
            Log.e(TAG, "getRecordByName = " + querySql);

            cursor = database.rawQuery(querySql, null);
            if (cursor != null && cursor.moveToFirst()) {
                String id = String.valueOf(cursor.getInt(cursor.getColumnIndex("recordid")));
                String groupId = String.valueOf(cursor.getInt(cursor.getColumnIndex("categoryid")));
                String scientific = cursor.getString(cursor.getColumnIndex("scientificname"));
                String alternate = cursor.getString(cursor.getColumnIndex("alternatename"));
                String common = cursor.getString(cursor.getColumnIndex("info"));

                String webUrl = cursor.getString(cursor.getColumnIndex("weburl"));
                String sexes = cursor.getString(cursor.getColumnIndex("sexes"));
                String sexualDifference = cursor.getString(cursor.getColumnIndex("sexualdiff"));
                String facts = cursor.getString(cursor.getColumnIndex("facts"));
                String habitat = cursor.getString(cursor.getColumnIndex("habitat"));

                String videoId = cursor.getString(cursor.getColumnIndex("videoid"));
                String relatedRecords = cursor.getString(cursor.getColumnIndex("relatedrecords"));
                String acronym = cursor.getString(cursor.getColumnIndex("acronym"));
                int limit = cursor.getInt(cursor.getColumnIndex("parentid"));
                int images = cursor.getInt(cursor.getColumnIndex("contributorcount"));

                String hostPlants = cursor.getString(cursor.getColumnIndex("hostplant"));
                String flightPeriod = cursor.getString(cursor.getColumnIndex("flightperiod"));
                String wingspan = cursor.getString(cursor.getColumnIndex("wingspan"));
                String distribution = cursor.getString(cursor.getColumnIndex("distribution"));

                // The name argument is stored, not the recordname column.
                item = new SearchCriteria(id, groupId, name, scientific, "", "", images + 1);
                item.setAlternateNames(alternate);
                item.setCommonName(common);

                item.setRelativePath(webUrl);
                item.setSexes(sexes);
                item.setSexualDifference(sexualDifference);
                item.setFacts(facts);
                item.setHabitat(habitat);

                item.setVideoId(videoId);
                item.setRelatedRecords(relatedRecords);
                item.setAcronym(acronym);
                item.setLimit(limit);

                item.setHostPlants(hostPlants);
                item.setFlightPeriod(flightPeriod);
                item.setWingspan(wingspan);
                item.setDistribution(distribution);
            }
        } catch (SQLiteException sqliteException) {
            Log.e(TAG, "Could not create or Open the database");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            database.close();
        }
        return item;
    }

    /**
     * Looks up one record by an id quoted through sqlValue. A null id compares with NULL, which
     * matches no row, so null is returned. The fields match getRecordByName, except that the name
     * is read from recordname.
     */
    public SearchCriteria getRecordById(String id) {
        SearchCriteria item = null;
        Cursor cursor = null;
        SQLiteDatabase database = getWritableDatabase();
        try {
            String querySql = String.format("SELECT * FROM %s WHERE %s = %s", "records", "recordid", sqlValue(id));
            Log.e(TAG, "getRecordById = " + querySql);

            cursor = database.rawQuery(querySql, null);
            if (cursor != null && cursor.moveToFirst()) {
                String groupId = String.valueOf(cursor.getInt(cursor.getColumnIndex("categoryid")));
                String name = cursor.getString(cursor.getColumnIndex("recordname"));
                String scientific = cursor.getString(cursor.getColumnIndex("scientificname"));
                String alternate = cursor.getString(cursor.getColumnIndex("alternatename"));
                String common = cursor.getString(cursor.getColumnIndex("info"));

                String webUrl = cursor.getString(cursor.getColumnIndex("weburl"));
                String sexes = cursor.getString(cursor.getColumnIndex("sexes"));
                String sexualDifference = cursor.getString(cursor.getColumnIndex("sexualdiff"));
                String facts = cursor.getString(cursor.getColumnIndex("facts"));
                String habitat = cursor.getString(cursor.getColumnIndex("habitat"));

                String videoId = cursor.getString(cursor.getColumnIndex("videoid"));
                String relatedRecords = cursor.getString(cursor.getColumnIndex("relatedrecords"));
                String acronym = cursor.getString(cursor.getColumnIndex("acronym"));
                int limit = cursor.getInt(cursor.getColumnIndex("parentid"));
                int images = cursor.getInt(cursor.getColumnIndex("contributorcount"));

                String hostPlants = cursor.getString(cursor.getColumnIndex("hostplant"));
                String flightPeriod = cursor.getString(cursor.getColumnIndex("flightperiod"));
                String wingspan = cursor.getString(cursor.getColumnIndex("wingspan"));
                String distribution = cursor.getString(cursor.getColumnIndex("distribution"));

                // As in getRecordByName, the id argument is reused rather than read back.
                item = new SearchCriteria(id, groupId, name, scientific, "", "", images + 1);
                item.setAlternateNames(alternate);
                item.setCommonName(common);

                item.setRelativePath(webUrl);
                item.setSexes(sexes);
                item.setSexualDifference(sexualDifference);
                item.setFacts(facts);
                item.setHabitat(habitat);

                item.setVideoId(videoId);
                item.setRelatedRecords(relatedRecords);
                item.setAcronym(acronym);
                item.setLimit(limit);

                item.setHostPlants(hostPlants);
                item.setFlightPeriod(flightPeriod);
                item.setWingspan(wingspan);
                item.setDistribution(distribution);
            }
        } catch (SQLiteException sqliteException) {
            Log.e(TAG, "Could not create or Open the database");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            database.close();
        }
        return item;
    }

    public int countGalleries() {
        return getCount("galleries");
    }

    /**
     * Picks a widget record not yet shown for this language and stores its id so later picks skip
     * it. The key list is read before getRandomWidgetIndex runs, and that call may clear the list,
     * so the NOT IN clause below reflects any reset. Returns null when there is no row, the offset
     * falls past the end or the query fails.
     */
    public RecordInfo getRandomWidgetRecord(Language language) {
        RecordInfo recordInfo = null;

        List<String> allKeys = store.getRandomKeys("WIDGET_RECORD_" + language.name().toLowerCase());
        int random = getRandomWidgetIndex("WIDGET_RECORD_", language, allKeys);
        // A result of -1 means there is nothing to show, and null is returned.
        if (random < 0) {
            return recordInfo;
        }

        Cursor cursor = null;
        SQLiteDatabase database = getWritableDatabase();
        try {
            String conditions = "";
            if (allKeys != null && !allKeys.isEmpty()) {
                conditions = String.format(" WHERE w.%s NOT IN (%s)", "recordid", toSqlList(allKeys));
            }

            // Joins the language's widget table to records and galleries, leaves out shown ids and
            // takes one row at the chosen offset. With 7 unshown rows and offset 4, LIMIT 4,1
            // returns the fifth of them in the order SQLite produces.
            String query = String.format("select w.*, b.%s, c.%s, b.%s, b.%s, b.%s FROM %s w " +
                    "inner join %s b on w.%s = b.%s inner join %s c on b.%s = c.%s %s LIMIT %d,1",
                    "recordname", "categoryname",
                    "sexes", "flightperiod", "wingspan",
                    getWidgetTableName(language),
                    "records", "recordid", "recordid",
                    "galleries", "categoryid", "categoryid", conditions, random);
            Log.e(TAG, "getRandomWidgetRecord = " + query);

            cursor = database.rawQuery(query, null);
            if (cursor != null && cursor.moveToFirst()) {
                // scientificname, alternatename, hostplant and regionalname are not among the
                // explicitly selected columns, so they must come from w.*, and the widget table
                // must have them.
                String recordId = String.valueOf(cursor.getInt(cursor.getColumnIndex("recordid")));
                String recordName = cursor.getString(cursor.getColumnIndex("recordname"));
                String categoryName = cursor.getString(cursor.getColumnIndex("categoryname"));
                String scientificName = cursor.getString(cursor.getColumnIndex("scientificname"));
                String alternate = cursor.getString(cursor.getColumnIndex("alternatename"));
                String sexes = cursor.getString(cursor.getColumnIndex("sexes"));
                String hostplant = cursor.getString(cursor.getColumnIndex("hostplant"));
                String wingspan = cursor.getString(cursor.getColumnIndex("wingspan"));
                String flightperiod = cursor.getString(cursor.getColumnIndex("flightperiod"));
                String regional = cursor.getString(cursor.getColumnIndex("regionalname"));

                recordInfo = new RecordInfo(recordId, recordName, categoryName, scientificName, alternate,
                        hostplant, sexes, wingspan, flightperiod, regional);

                // The key is stored only after a row has been read, so a failed query marks
                // nothing as shown.
                store.insertRandomKey("WIDGET_RECORD_" + language.name().toLowerCase(), recordId);
            }
        } catch (SQLiteException sqliteException) {
            Log.e(TAG, "Could not create or Open the database");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            database.close();
        }
        return recordInfo;
    }

    public int countPhotoLocations() {
        return getCount("photolocations");
    }

    /**
     * Returns the first hotspot the store finds for the abbreviation, with true as its flag, or
     * null when there is none.
     */
    public Hotspot getHotspot(String abbreviation) {
        List<Hotspot> hotspots = store.queryHotspots(abbreviation, true);
        if (hotspots.isEmpty()) {
            return null;
        }

        return hotspots.get(0);
    }

    public List<String> getDeletedFavoriteRecordIds() {
        return store.getFavoriteRecordIds("Y");
    }

    public List<String> getIdList() {
        return store.getNonDeletedFavoriteRecordIds();
    }

    public List<String> getDeletedChecklistExternalIds() {
        return store.getChecklistExternalIds();
    }

    public List<String> getDeletedChecklistIds() {
        return store.getChecklistIds();
    }

    /**
     * Returns the record ids linked to a contributor as text, in table order. A null id matches
     * nothing and gives an empty list.
     */
    public List<String> getContributions(String contributorId) {
        List<String> ids = new ArrayList<>();
        Cursor cursor = null;
        SQLiteDatabase database = getWritableDatabase();
        try {
            String query = String.format("SELECT c.* FROM %s c WHERE c.%s = %s",
                    "recordcontributions",
                    "contributorid", sqlValue(contributorId));

            Log.e(TAG, "getContributions = " + query);

            cursor = database.rawQuery(query, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String recordId = String.valueOf(cursor.getInt(cursor.getColumnIndex("recordid")));
                    ids.add(recordId);
                } while (cursor.moveToNext());
            }
        } catch (SQLiteException sqliteException) {
            Log.e(TAG, "Could not create or Open the database");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            database.close();
        }
        return ids;
    }

    public boolean markNotificationRead(String notificationId) {
        return store.markNotificationRead(notificationId);
    }

    public boolean hasPair(String title, String pubDateTime) {
        return store.hasNotification(title, pubDateTime);
    }

    /**
     * Reloads the non-deleted favorite ids from the store on every call and tests string equality,
     * so 12 and 012 are different ids.
     */
    public boolean hasRecord(String value) {
        return store.getNonDeletedFavoriteRecordIds().contains(value);
    }

    /**
     * The pattern puts % only in front, so this finds the first record whose weburl ends with the
     * given text: abc/def matches any weburl ending in abc/def. Returns null when nothing matches
     * or the query fails.
     */
    public String getRecordIdByUrl(String recordUrl) {
        String recordId = null;
        Cursor cursor = null;
        SQLiteDatabase database = getWritableDatabase();
        try {
            String querySql = String.format("SELECT * FROM %s WHERE %s like '%%%s'", "records", "weburl",
                    recordUrl == null ? null : recordUrl.replace("'", "''"));
            Log.e(TAG, "getRecordIdByUrl = " + querySql);

            cursor = database.rawQuery(querySql, null);
            if (cursor != null && cursor.moveToFirst()) {
                recordId = String.valueOf(cursor.getInt(cursor.getColumnIndex("recordid")));
            }
        } catch (SQLiteException sqliteException) {
            Log.e(TAG, "Could not create or Open the database");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            database.close();
        }
        return recordId;
    }

    /**
     * Picks one fact not yet shown, joined to its record for the name, and stores its factid under
     * FACT. It catches every Exception, not just SQLiteException, so a missing column also results
     * in null.
     */
    public Caption getRandomRecordFact() {
        List<String> allKeys = store.getRandomKeys("FACT");
        int random = getRandomFactIndex("FACT", allKeys);
        if (random < 0) {
            return null;
        }

        Caption info = null;
        Cursor cursor = null;
        SQLiteDatabase database = getWritableDatabase();
        try {
            String whereClause = "";
            if (allKeys != null && !allKeys.isEmpty()) {
                whereClause = String.format(" WHERE bf.%s NOT IN (%s)", "factid", toSqlList(allKeys));
            }

            // The offset was drawn from countRecordFacts, which uses the same join and exclusion,
            // and the two must stay aligned for the offset to land on a row.
            String query = String.format("SELECT bf.*, b.%s FROM %s bf INNER JOIN %s b ON " +
                            "bf.%s = b.%s %s LIMIT %d,1",
                    "recordname",
                    "recordfacts", "records", "recordid", "recordid",
                    whereClause, random);

            Log.e(TAG, "getRandomRecordFact = " + query);
            cursor = database.rawQuery(query, null);
            if (cursor != null && cursor.moveToFirst()) {
                String factId = String.valueOf(cursor.getInt(cursor.getColumnIndex("factid")));
                String recordId = String.valueOf(cursor.getInt(cursor.getColumnIndex("recordid")));
                String recordName = cursor.getString(cursor.getColumnIndex("recordname"));
                String caption = cursor.getString(cursor.getColumnIndex("fact"));
                info = new Caption(recordId, recordName, factId, caption);

                // Storing the factid only after a successful read shrinks the pool by exactly one
                // per pick.
                store.insertRandomKey("FACT", factId);
            }
        } catch (Exception exception) {
            Log.e(TAG, "Could not create or Open the database");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            database.close();
        }
        return info;
    }

    public boolean markChecklistDeleted(long localId) {
        return store.markChecklistDeleted(localId);
    }

    /**
     * Null exclusions count every fact that joins to a record.
     */
    public int getRecordFactsTotal() {
        return countRecordFacts(null);
    }

    /**
     * Pairs each checklist from the store's upload list with its species and leaves out checklists
     * that have none.
     */
    public List<Pair<Checklist, List<RecordSummary>>> getGroupsWithItems() {
        List<Pair<Checklist, List<RecordSummary>>> result = new ArrayList<>();
        List<Checklist> allGroups = store.getChecklistsToUpload();
        for (Checklist group : allGroups) {
            List<RecordSummary> groupItems = store.getChecklistSpecies(String.valueOf(group.getId()));
            if (!groupItems.isEmpty()) {
                result.add(new Pair<>(group, groupItems));
            }
        }
        return result;
    }

    /**
     * Removes duplicate notifications in two stages: three passes that target fixed titles, then a
     * general pass that keeps one entry per title, ignoring case.
     */
    public void cleanupSightings() {
        List<Notification2> totalNotifications = getSightings();

        //Cleanup pangolin.
        List<Long> ids = new ArrayList<>();
        for (Notification2 notification : totalNotifications) {
            if ("Pangolin - World's most trafficked animal!".equalsIgnoreCase(notification.getTitle())) {
                ids.add(notification.getId());
            }
        }
        // For this title the smallest id is kept: ids 9, 2 and 5 sort to 2, 5, 9, and 5 and 9 are
        // deleted. A single match leaves an empty list for deleteNotifications.
        if (!ids.isEmpty()) {
            Collections.sort(ids);
            ids.remove(0);
            store.deleteNotifications(ids);
        }

        //Cleanup pench.
        ids = new ArrayList<>();
        for (Notification2 notification : totalNotifications) {
            // Only entries with a null or empty message count here, so an entry with message text
            // is not deleted in this pass.
            if ("Mystical Pench".equalsIgnoreCase(notification.getTitle()) && TextUtils.isEmpty(notification.getMessage())) {
                ids.add(notification.getId());
            }
        }
        if (!ids.isEmpty()) {
            // Here the largest id is kept, and fewer than two matches change nothing: ids 4 and 7
            // delete 4 and keep 7.
            if (ids.size() > 1) {
                Collections.sort(ids);
                ids.remove(ids.size() - 1);
                store.deleteNotifications(ids);
            }
        }

        //Cleanup ghanta.
        ids = new ArrayList<>();
        for (Notification2 notification : totalNotifications) {
            if ("Son Ghanta - A rare spectacle within Western Ghats".equalsIgnoreCase(notification.getTitle())) {
                ids.add(notification.getId());
            }
        }
        if (!ids.isEmpty()) {
            if (ids.size() > 1) {
                Collections.sort(ids);
                ids.remove(ids.size() - 1);
                store.deleteNotifications(ids);
            }
        }

        //Remove duplicate titles, keeping the last entry of each.
        List<Notification2> remainingNotifications = getSightings();
        List<Long> toDeleteIds = new ArrayList<>();

        Map<String, List<Long>> allEntries = new HashMap<>();
        for (Notification2 notification : remainingNotifications) {
            // Titles are grouped in lower case, so Abc and ABC fall into one group.
            String key = notification.getTitle().toLowerCase();
            List<Long> notificationIds = allEntries.get(key);
            if (notificationIds == null) {
                notificationIds = new ArrayList<>();
                allEntries.put(key, notificationIds);
            }
            notificationIds.add(notification.getId());
        }

        for (Map.Entry<String, List<Long>> entry : allEntries.entrySet()) {
            List<Long> values = entry.getValue();
            if (values.isEmpty()) {
                continue;
            }

            // The entry kept is the last one in the order the store returned, not necessarily the
            // largest id. A group with one entry adds nothing to the delete list.
            values.remove(values.size() - 1);
            toDeleteIds.addAll(values);
        }

        if (!toDeleteIds.isEmpty()) {
            store.deleteNotifications(toDeleteIds);
        }
    }

    public List<Notification2> getSightings() {
        return  store.getNotifications();
    }

    public void fixSourceUrls() {
        store.fixSourceUrls();
    }

    /**
     * Lists regional names for the language, joined to their records and ordered by regionalname.
     * A keyword, with quotes doubled, filters on the regional name or on the record's name,
     * alternate name or acronym. An empty keyword lists every name for the language.
     */
    public List<LanguageItem> getRegionalNames(Language language, String searchKeyword) {
        List<LanguageItem> languages = new ArrayList<>();
        Cursor cursor = null;
        SQLiteDatabase database = getWritableDatabase();
        try {
            // The language column is compared with the enum constant's name in lower case.
            String query = String.format("SELECT r.*, b.%s FROM %s r INNER JOIN %s b ON r.%s = b.%s WHERE r.%s = '%s'",
                    "recordname",
                    "regionalnames", "records", "recordid", "recordid", "language", language.name().toLowerCase());

            if (!TextUtils.isEmpty(searchKeyword)) {
                String keyword = searchKeyword.replace("'", "''");
                query += String.format(" AND (%s like '%%%s%%' OR b.%s like '%%%s%%' OR " +
                                "b.%s like '%%%s%%' OR b.%s like '%%%s%%')",
                        "regionalname", keyword,
                        "recordname", keyword,
                        "alternatename", keyword,
                        "acronym", keyword);
            }

            query += " ORDER BY r.regionalname";

            Log.e(TAG, "getRegionalNames = " + query);
            cursor = database.rawQuery(query, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String recordId = cursor.getString(cursor.getColumnIndex("recordid"));
                    String name = cursor.getString(cursor.getColumnIndex("regionalname"));
                    String recordName = cursor.getString(cursor.getColumnIndex("recordname"));
                    languages.add(new LanguageItem(recordId, recordName, name));
                } while (cursor.moveToNext());
            }
        } catch (SQLiteException sqliteException) {
            Log.e(TAG, "Could not create or Open the database");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            database.close();
        }
        return languages;
    }

    public List<LanguageItem> getAllRegionalNames(Language language) {
        return getRegionalNames(language, "");
    }

    /**
     * Returns the regional names of one record, matched by exact recordname and by language, in
     * table order; an empty list means no match or a failed query.
     */
    public List<String> getRegionalNamesForRecord(Language language, String recordName) {
        List<String> names = new ArrayList<>();
        Cursor cursor = null;
        SQLiteDatabase database = getWritableDatabase();
        try {
            String query = String.format("SELECT r.* FROM %s r INNER JOIN %s b ON r.%s = b.%s WHERE r.%s = '%s' AND b.%s = '%s'",
                    "regionalnames",
                    "records", "recordid", "recordid", "language", language.name().toLowerCase(),
                    "recordname", recordName.replaceAll("'", "''"));
            Log.e(TAG, "getRegionalNamesForRecord = " + query);
            cursor = database.rawQuery(query, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String name = cursor.getString(cursor.getColumnIndex("regionalname"));
                    names.add(name);
                } while (cursor.moveToNext());
            }
        } catch (SQLiteException sqliteException) {
            Log.e(TAG, "Could not create or Open the database");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            database.close();
        }
        return names;
    }

    /**
     * Reads every v_hotspots row in this file, ordered by name and not capped.
     */
    public List<Hotspot> getAllHotspots() {
        return getHotspots("", false);
    }

    /**
     * Checks the current non-deleted favorites first, so a second call with the same id does not
     * call addFavoriteRecord again.
     */
    public void addToSaved(String recordId) {
        if (!getIdList().contains(recordId)) {
            store.addFavoriteRecord(recordId);
        }
    }

    /**
     * Calls markFavoriteDeleted only for an id that is currently among the non-deleted favorites;
     * any other id is ignored.
     */
    public void removeFromSaved(String recordId) {
        if (getIdList().contains(recordId)) {
            store.markFavoriteDeleted(recordId);
        }
    }

    /**
     * Matches the keyword in hotspot name or county, with quotes doubled, and returns at most ten
     * hotspots ordered by name. An empty keyword returns the first ten.
     */
    public List<Hotspot> getHotspotsByName(String searchKeyword) {
        String whereClause = "";
        if (!TextUtils.isEmpty(searchKeyword)) {
            String keyword = searchKeyword.replace("'", "''");
            whereClause = String.format("(%s like '%%%s%%' OR %s like '%%%s%%')",
                    "name", keyword, "county", keyword);
        }

        return getHotspots(whereClause, true);
    }

    public long insertSighting(Notification2 notification) {
        return store.insertNotification(notification);
    }

    /**
     * Passes the name as the second argument with an empty first argument; getGroupsFiltered
     * passes its filter first and an empty name.
     */
    public List<Checklist> getGroupsByName(String name) {
        return store.getChecklists("", name);
    }

    public void deleteNotification(long notificationId) {
        store.deleteNotification(notificationId);
    }

    public long insertGroup(Checklist group, List<RecordSummary> items) {
        return store.insertChecklist(group, items);
    }

    public void markChecklistSynced(long groupId, String checklistExternalId) {
        store.markChecklistSynced(groupId, checklistExternalId);
    }

    public boolean saveGroupItems(Checklist group, List<RecordSummary> items) {
        return store.updateChecklist(group, items);
    }

    public List<Checklist> getGroupsFiltered(String filter) {
        return store.getChecklists(filter, "");
    }

    public void deleteChecklists(List<String> ids) {
        store.deleteChecklists(ids);
    }

    public List<Checklist> getGroups() {
        return getGroupsFiltered("");
    }

    public List<RecordSummary> getGroupItems(String groupId) {
        return store.getChecklistSpecies(groupId);
    }

    public void replaceFavoriteRecords(List<String> recordIds) {
        store.replaceFavoriteRecords(recordIds);
    }

    public Checklist getRecordGroup(String groupId) {
        return store.getChecklist(groupId);
    }

    public boolean updateNotificationImage(Notification2 notification) {
        return store.updateNotificationImage(notification);
    }

    /**
     * The argument is matched against records.recordid, and an empty value lists
     * contributor ids across all records. The inner joins drop contributions whose contributor or
     * record row is missing.
     */
    public List<String> getContributorsForRecord(String recordId) {
        String whereClause = "";
        if (!TextUtils.isEmpty(recordId)) {
            whereClause = String.format("b.%s = %s", "recordid", sqlValue(recordId));
        }
        List<String> ids = new ArrayList<>();
        Cursor cursor = null;
        SQLiteDatabase database = getWritableDatabase();
        try {
            String query = String.format("SELECT bc.%s FROM %s bc " +
                            "INNER JOIN %s c ON bc.%s = c.%s " +
                            "INNER JOIN %s b ON bc.%s = b.%s",
                    "contributorid",
                    "recordcontributions",
                    "contributors", "contributorid", "contributorid",
                    "records", "recordid", "recordid");

            if (!TextUtils.isEmpty(whereClause)) {
                query += " WHERE " + whereClause;
            }

            query += String.format(" ORDER BY c.%s, c.%s", "sortorder", "contributorname");

            Log.e(TAG, "getContributorsForRecord = " + query);
            cursor = database.rawQuery(query, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String id = cursor.getString(cursor.getColumnIndex("contributorid"));
                    ids.add(id);
                } while (cursor.moveToNext());
            }
        } catch (SQLiteException sqliteException) {
            Log.e(TAG, "Could not create or Open the database");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            database.close();
        }
        return ids;
    }

    /**
     * Returns the contributor with this id, or null when none matches, the id is null or the query
     * fails. The Species keeps the passed id string.
     */
    public Species getContributorById(String contributorId) {
        Species contributor = null;
        Cursor cursor = null;
        SQLiteDatabase database = getWritableDatabase();
        try {
            String query = String.format("SELECT * FROM %s WHERE %s = %s", "contributors", "contributorid", sqlValue(contributorId));
            Log.e(TAG, "getContributorById = " + query);

            cursor = database.rawQuery(query, null);
            if (cursor != null && cursor.moveToFirst()) {
                String contributorName = cursor.getString(cursor.getColumnIndex("contributorname"));
                String address = cursor.getString(cursor.getColumnIndex("address"));
                String profile = cursor.getString(cursor.getColumnIndex("contributorpage"));
                int records = cursor.getInt(cursor.getColumnIndex("recordcount"));
                String level = cursor.getString(cursor.getColumnIndex("level"));

                contributor = new Species(contributorId, contributorName, address, profile, records, level);
            }
        } catch (SQLiteException sqliteException) {
            Log.e(TAG, "Could not create or Open the database");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            database.close();
        }
        return contributor;
    }

}
