/*
 * Wraps the app's default SharedPreferences and the RecordDatabase behind one process-wide object,
 * with typed getters and setters for user identity, search and display settings, notification
 * switches and timestamps, and cached statistics. init must run first, because every read and
 * write goes through the static context it stores, and the count getters also query the database
 * it opens. Counts are kept as strings, recomputed from the database by refreshCount or
 * saveWidgetRecordCount whenever a count getter runs, then parsed back to int. Each setter commits
 * synchronously, so a value is on disk before the setter returns.
 */
package net.mitazo.butterflies.india.notification;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Date;

import common.base.app.util.DatabaseSettings;

import net.mitazo.butterflies.india.database.RecordDatabase;
import net.mitazo.butterflies.india.enums.Language;
import net.mitazo.butterflies.india.model.SearchCriteria;
import net.mitazo.butterflies.india.model.UserProfile;

public class AppPreferences {

    // Singleton implementation
    private static AppPreferences instance = new AppPreferences();
    /**
     * Static state set by init and read by every instance method, so init must run before any
     * getter or setter; a later init call replaces both fields for every caller.
     */
    private static Context appContext;
    private static RecordDatabase database;

    private AppPreferences() {
    }

    /**
     * Looks up the default preferences of appContext on each call rather than caching them, so it
     * always follows the context init last stored.
     */
    private SharedPreferences getPreferences() {
        Context context = appContext;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences;
    }

    /**
     * The service and alarm receiver call this again on entry, so repeated calls are expected; it
     * also opens the database that refreshCount and saveWidgetRecordCount query.
     */
    public static void init(Context context) {
        appContext = context;
        DatabaseSettings.init(context);
        database = RecordDatabase.getInstance(context);
    }

    // Returns the singleton object
    public static AppPreferences getInstance() {
        return instance;
    }

    public boolean isRecordFactNotificationEnabled() {
        boolean returnValue = true;
        SharedPreferences sharedPreferences = getPreferences();
        // Defaults to true, so fact notifications stay on until false is stored.
        returnValue = sharedPreferences.getBoolean("recordfactnotification", true);
        return returnValue;
    }

    public int getNearbyHotspotsRange() {
        int returnValue = 5;
        SharedPreferences sharedPreferences = getPreferences();
        // Stored as an int, unlike the counts below, which are strings; 5 is used when unset.
        returnValue = sharedPreferences.getInt("nearbyhotspotsrange", returnValue);
        return returnValue;
    }

    /**
     * True only when getUser can build a profile with a non-null user id, not merely when some
     * JSON is stored.
     */
    public boolean hasUser() {
        return getUser() != null;
    }

    public void clearUserData() {
        // Leaves the topics that storeToken subscribes admin users to, then removes the user's
        // JSON, token and last sync date in one commit; other keys such as regId are kept.
        FirebaseMessaging.getInstance().unsubscribeFromTopic("testing");
        FirebaseMessaging.getInstance().unsubscribeFromTopic("butterfly_facts");
        SharedPreferences sharedPreferences = getPreferences();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove("userjson");
        editor.remove("usertoken");
        editor.remove("lastsyncdate");
        editor.commit();
    }

    public void clearCounts() {
        SharedPreferences sharedPreferences = getPreferences();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove("recordcount");
        editor.remove("threatenedrecordcount");
        editor.remove("categorycount");
        editor.remove("photocount");
        editor.remove("statecount");
        editor.remove("contributorcount");
        editor.remove("factcount");
        // Builds each language's key the same way getWidgetRecordCount does, so an enum constant X
        // maps to widgetrecordcount_x.
        for (Language language : Language.values()) {
            String key = "widgetrecordcount" + "_" + language.name().toLowerCase();
            editor.remove(key);
        }
        editor.commit();
    }

    public int getCategoryCount() {
        int returnValue = 0;
        SharedPreferences sharedPreferences = getPreferences();
        // Java evaluates the default argument first, so refreshCount runs on every call, recounts
        // from the database and commits the string before getString reads it back; the stored
        // value is replaced each time, not only when absent.
        String countStr = sharedPreferences.getString("categorycount", refreshCount("categorycount"));
        returnValue = Integer.parseInt(countStr);
        return returnValue;
    }

    public int getContributorCount() {
        int returnValue = 0;
        SharedPreferences sharedPreferences = getPreferences();
        String countStr = sharedPreferences.getString("contributorcount", refreshCount("contributorcount"));
        returnValue = Integer.parseInt(countStr);
        return returnValue;
    }

    public void setRegistrationId(String registrationId) {
        SharedPreferences sharedPreferences = getPreferences();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("regId", registrationId);
        editor.commit();
    }

    public int getFactCount() {
        int returnValue = 0;
        SharedPreferences sharedPreferences = getPreferences();
        String countStr = sharedPreferences.getString("factcount", refreshCount("factcount"));
        returnValue = Integer.parseInt(countStr);
        return returnValue;
    }

    public long getLastFactNotificationTime() {
        long returnValue = 0;
        SharedPreferences sharedPreferences = getPreferences();
        // Times are stored as strings of epoch milliseconds; an unset value yields 0.
        String timeStr = sharedPreferences.getString("lastfactnotificationtime", "0");
        returnValue = Long.parseLong(timeStr);
        return returnValue;
    }

    public void setLastFactNotificationTime(Date timestamp) {
        SharedPreferences sharedPreferences = getPreferences();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Stores the Date as epoch milliseconds in text form, matching what
        // getLastFactNotificationTime parses.
        editor.putString("lastfactnotificationtime", String.valueOf(timestamp.getTime()));
        editor.commit();
    }

    public long getLastNotificationSyncTime() {
        long returnValue = 0;
        SharedPreferences sharedPreferences = getPreferences();
        String timeStr = sharedPreferences.getString("lastnotificationsynctime", "0");
        returnValue = Long.parseLong(timeStr);
        return returnValue;
    }

    public void setLastNotificationSyncTime(Date timestamp) {
        SharedPreferences sharedPreferences = getPreferences();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("lastnotificationsynctime", String.valueOf(timestamp.getTime()));
        editor.commit();
    }

    public String getLastSyncDate() {
        String returnValue = "";
        SharedPreferences sharedPreferences = getPreferences();
        // An empty string means no value was saved or clearUserData removed it.
        returnValue = sharedPreferences.getString("lastsyncdate", "");
        return returnValue;
    }

    public void setLastSyncDate(String lastSyncDate) {
        SharedPreferences sharedPreferences = getPreferences();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("lastsyncdate", lastSyncDate);
        editor.commit();
    }

    public UserProfile getUser() {
        UserProfile returnValue = null;
        String userJson = "";
        SharedPreferences sharedPreferences = getPreferences();
        userJson = sharedPreferences.getString("userjson", "");
        // Empty or missing JSON gives null without parsing; JSON that parses but has no user id is
        // also treated as no user.
        if (!TextUtils.isEmpty(userJson)) {
            returnValue = new UserProfile(userJson);
            if (returnValue.getUserId() == null)
                returnValue = null;
        }
        return returnValue;
    }

    public void setUserJson(String jsonStr) {
        SharedPreferences sharedPreferences = getPreferences();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("userjson", jsonStr);
        editor.commit();
    }

    public String getUserToken() {
        String returnValue = "";
        SharedPreferences sharedPreferences = getPreferences();
        returnValue = sharedPreferences.getString("usertoken", "");
        return returnValue;
    }

    public void setUserToken(String token) {
        SharedPreferences sharedPreferences = getPreferences();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("usertoken", token);
        editor.commit();
    }

    public String getViewType() {
        String returnValue = "grid";
        SharedPreferences sharedPreferences = getPreferences();
        returnValue = sharedPreferences.getString("viewtype", returnValue);
        return returnValue;
    }

    public String getSearchCondition() {
        String returnValue = "contains";
        SharedPreferences sharedPreferences = getPreferences();
        returnValue = sharedPreferences.getString("searchcondition", returnValue);
        return returnValue;
    }

    public SearchCriteria.MatchType getSearchMode(){
        // Converts the stored condition text, contains by default, through MatchType.fromName.
        SearchCriteria.MatchType returnValue = SearchCriteria.MatchType.fromName(getSearchCondition());
        return returnValue;
    }

    public String getSearchField() {
        String returnValue = "common"; //scientific/common
        SharedPreferences sharedPreferences = getPreferences();
        returnValue = sharedPreferences.getString("searchfield", returnValue);
        return returnValue;
    }

    public SearchCriteria.SearchField getSearchNameType() {
        SearchCriteria.SearchField returnValue = SearchCriteria.SearchField.RECORD_ALL_NAMES;
        String field = getSearchField();
        // Matches ignoring case; scientific gives SCIENTIFIC_NAME, and any other value, including
        // common or an unknown string, gives RECORD_ALL_NAMES.
        if ("scientific".equalsIgnoreCase(field))
            returnValue = SearchCriteria.SearchField.SCIENTIFIC_NAME;
        else if ("common".equalsIgnoreCase(field))
            returnValue = SearchCriteria.SearchField.RECORD_ALL_NAMES;
        return  returnValue;
    }

    public String getRecordWidgetLanguage() {
        String returnValue = "hindi";
        SharedPreferences sharedPreferences = getPreferences();
        returnValue = sharedPreferences.getString("recordwidgetlanguage", returnValue);
        return returnValue;
    }

    public int getRecordCount() {
        int returnValue = 0;
        SharedPreferences sharedPreferences = getPreferences();
        String countStr = sharedPreferences.getString("recordcount", refreshCount("recordcount"));
        returnValue = Integer.parseInt(countStr);
        return returnValue;
    }

    public int getWidgetRecordCount(Language language) {
        int returnValue = 0;
        String prefix = "widgetrecordcount" + "_";
        SharedPreferences sharedPreferences = getPreferences();
        // Key is the prefix plus the lower-cased enum name, the same scheme clearCounts removes.
        String key = prefix + language.name().toLowerCase();
        // As with the other counts, saveWidgetRecordCount runs before getString and writes a fresh
        // database count under this key, so the value read back is that new count.
        String countStr = sharedPreferences.getString(key, saveWidgetRecordCount(prefix, language));
        returnValue = Integer.parseInt(countStr);
        return returnValue;
    }

    public int getStateCount() {
        int returnValue = 0;
        SharedPreferences sharedPreferences = getPreferences();
        String countStr = sharedPreferences.getString("statecount", refreshCount("statecount"));
        returnValue = Integer.parseInt(countStr);
        return returnValue;
    }

    /**
     * Returns a preference as text with the same defaults as the typed getters: an unset range
     * gives "5", an unset fact switch gives "true", and any name not listed gives an empty string.
     */
    public String getPreference(String name) {
        String returnValue = "";

        if (name.equals("viewtype"))
            returnValue = getViewType();
        else if (name.equals("searchfield"))
            returnValue = getSearchField();
        else if (name.equals("searchcondition"))
            returnValue = getSearchCondition();
        else if (name.equals("recordwidgetlanguage"))
            returnValue = getRecordWidgetLanguage();
        else if (name.equals("recordfactnotification"))
            returnValue = String.valueOf(isRecordFactNotificationEnabled());
        else if (name.equals("nearbyhotspotsrange"))
            returnValue = String.valueOf(getNearbyHotspotsRange());

        return returnValue;
    }

    public boolean isNotificationOn() {
        boolean returnValue = false;

        String key = "notificationon";

        // From API 21 the key gets an _l suffix, so the switch is kept separately per API level: a
        // device on API 21 reads notificationon_l and never sees a value stored under
        // notificationon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            key += "_" + "l";
        }

        SharedPreferences sharedPreferences = getPreferences();
        returnValue = sharedPreferences.getBoolean(key, returnValue);

        return returnValue;
    }

    public void setNotificationOn(boolean notificationOn) {

        String key = "notificationon";

        // Must build the key exactly as isNotificationOn does, or the stored value would not be
        // read back.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            key += "_" + "l";
        }

        SharedPreferences sharedPreferences = getPreferences();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, notificationOn);
        editor.commit();
    }

    /**
     * Recomputes one named statistic from the database, stores it as text under that same name and
     * returns the text; the count getters pass it as a getString default, so it runs on each of
     * their calls.
     */
    public String refreshCount(String name) {
        String returnValue = "";
        int count = 0;
        boolean isKnownCount = true;

        if (name.equals("recordcount"))
            count = database.countRecords();
        else if (name.equals("threatenedrecordcount"))
            count = database.countThreatenedRecords();
        else if (name.equals("categorycount"))
            count = database.countGalleries();
        else if (name.equals("photocount"))
            count = database.countPhotoLocations();
        else if (name.equals("statecount"))
            count = database.countStateRecords();
        else if (name.equals("contributorcount"))
            count = database.countContributors();
        else if (name.equals("factcount"))
            count = database.getRecordFactsTotal();
        else
            isKnownCount = false;

        // Unknown names are stored as an empty string
        if (isKnownCount)
            returnValue = String.valueOf(count);

        // The getters here pass only known names, since Integer.parseInt would throw on the empty
        // string left for any other name.
        SharedPreferences sharedPreferences = getPreferences();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(name, returnValue);
        editor.commit();

        return returnValue;
    }

    /**
     * Counts the widget records for one language, stores the count as text under the prefix plus
     * the lower-cased language name, and returns that text for getWidgetRecordCount.
     */
    public String saveWidgetRecordCount(String prefix, Language language) {
        int count = 0;
        count = database.countWidgetRecords(language);

        String returnValue = String.valueOf(count);

        SharedPreferences sharedPreferences = getPreferences();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        String key = prefix + language.name().toLowerCase();
        editor.putString(key, returnValue);
        editor.commit();

        return returnValue;
    }

    /**
     * True only when a valid user is stored and its email matches one of two fixed addresses,
     * ignoring case; storeToken uses this to decide the extra topic subscriptions.
     */
    public boolean isAdminUser() {
        boolean returnVal = false;
        UserProfile userProfile = getUser();
        if (userProfile != null && ("first.admin@mail.example".equalsIgnoreCase(userProfile.getEmail()) || "second.admin@mail.example".equalsIgnoreCase(userProfile.getEmail()))) {
            returnVal = true;
        }
        return returnVal;
    }
}
