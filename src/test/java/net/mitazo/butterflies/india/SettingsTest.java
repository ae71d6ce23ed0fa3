/*
 * Drives the Settings screen under Robolectric. It is opened from the navigation drawer or built
 * directly, and each list preference is changed by tapping its row and then the matching dialog
 * entry. The tests read the results back through AppPreferences and through a second
 * SettingsActivity. One test toggles the fact-notification row and watches the AlarmManager
 * shadow. Another feeds a GPS fix, opens Nearby, widens the range and hands the settings result
 * back to the navigation activity. Each private helper idles the main looper before returning, so
 * clicks, dialogs and fragment work have run before the next assertion.
 */
package net.mitazo.butterflies.india;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import net.mitazo.butterflies.india.adapters.NavigationAdapter;
import net.mitazo.butterflies.india.enums.Language;
import net.mitazo.butterflies.india.fragments.HotspotListFragment;
import net.mitazo.butterflies.india.model.SearchCriteria;
import net.mitazo.butterflies.india.notification.AppPreferences;

/** Issue 10: the Settings screen, what reads its values, and the lists re-filtered on return. */
public class SettingsTest extends AppTestCase {

    @Test
    public void settingsFromTheDrawerStoreEachChoiceAsItsReaderReadsIt() {
        // Request code 16 opens Home, as StartTest's table of drawer entries shows, so the drawer
        // is present to tap.
        NavigationActivity navigation = startApp(16);
        // The helper searches the drawer for request code 10 and returns the start it recorded, so
        // the test checks which activity the drawer asked for.
        ShadowActivity.IntentForResult started = openSettingsFromDrawer(navigation);
        assertEquals(SettingsActivity.class.getName(), started.intent.getComponent().getClassName());
        // Settings is started for a result, not with a plain start, so its result can come back to
        // the navigation activity under this request code.
        assertEquals(101, started.requestCode);
        // Building from the recorded intent gives the screen exactly what the drawer sent.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started.intent).setup().get();
        // Before any choice the summaries show the defaults, Grid and 5 km; the range test depends
        // on that 5 km default.
        assertEquals("Grid", settings.findPreference("viewtype").getSummary().toString());
        assertEquals("5 km", settings.findPreference("nearbyhotspotsrange").getSummary().toString());

        // The values passed are the stored list values, not the labels: "list" is displayed as
        // "List" and "25" as "25 km".
        choose(settings, "viewtype", "list");
        choose(settings, "searchfield", "scientific");
        choose(settings, "searchcondition", "starts_with");
        choose(settings, "recordwidgetlanguage", "tamil");
        choose(settings, "nearbyhotspotsrange", "25");

        // Each getter is checked in its typed form, so the test covers the conversion from the
        // stored string as well; for example "starts_with" must come back as
        // MatchType.STARTS_WITH.
        AppPreferences preferences = AppPreferences.getInstance();
        assertEquals("list", preferences.getViewType());
        assertEquals(SearchCriteria.SearchField.SCIENTIFIC_NAME, preferences.getSearchNameType());
        assertEquals(SearchCriteria.MatchType.STARTS_WITH, preferences.getSearchMode());
        // The widget language is compared after Language.fromName, the same conversion WidgetTest
        // applies to this preference.
        assertEquals(Language.TAMIL, Language.fromName(preferences.getRecordWidgetLanguage()));
        assertEquals(25, preferences.getNearbyHotspotsRange());
        assertEquals("List", settings.findPreference("viewtype").getSummary().toString());
        // A change must leave RESULT_OK as the screen's result; the range test passes this code
        // back to the navigation activity.
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());

        // Opened again, each summary and the unpersisted range list come from the stored values.
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("Scientific names", again.findPreference("searchfield").getSummary().toString());
        assertEquals("Starts with", again.findPreference("searchcondition").getSummary().toString());
        assertEquals("Tamil", again.findPreference("recordwidgetlanguage").getSummary().toString());
        ListPreference range = (ListPreference) again.findPreference("nearbyhotspotsrange");
        assertEquals("25 km", range.getSummary().toString());
        // Checking getValue as well as the summary catches a list whose text is updated while its
        // selected entry is left at the default.
        assertEquals("25", range.getValue());
    }

    @Test
    public void factNotificationSwitchCancelsAndReschedulesTheAlarm() {
        // The assertion right after setup requires an alarm to be scheduled already, with the
        // switch in its starting state.
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());

        // Turning the switch off must both store false and cancel the alarm, leaving none
        // scheduled.
        click(settings, settings.findPreference("recordfactnotification"));
        assertFalse(AppPreferences.getInstance().isRecordFactNotificationEnabled());
        assertNull(shadowOf(alarms).getNextScheduledAlarm());

        // A second click must turn it back on and schedule an alarm again, so the switch works in
        // both directions.
        click(settings, settings.findPreference("recordfactnotification"));
        assertTrue(AppPreferences.getInstance().isRecordFactNotificationEnabled());
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void returningFromSettingsReloadsNearbyWithTheNewRange() {
        // At Lalbagh: Bannerghatta, the other Bengaluru hotspot, is about 17 km away.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The permission is granted and the fix simulated before startApp, so Nearby has a
        // location when it first loads.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(12.9507);
        here.setLongitude(77.5848);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        NavigationActivity navigation = startApp(14);
        Fragment nearby = navigation.getSupportFragmentManager().findFragmentById(R.id.content_navigation);
        assertTrue(nearby instanceof HotspotListFragment);
        RecyclerView list = nearby.requireView().findViewById(R.id.item_list);
        // With the default 5 km range only one hotspot is in reach; at 25 km the second one, about
        // 17 km off, must also appear.
        assertEquals(1, list.getAdapter().getItemCount());

        ShadowActivity.IntentForResult started = openSettingsFromDrawer(navigation);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started.intent).setup().get();
        choose(settings, "nearbyhotspotsrange", "25");
        // receiveResult delivers the settings result to the navigation activity under the request
        // code of the recorded intent; the idle lets the reload finish.
        shadowOf(navigation).receiveResult(started.intent, shadowOf(settings).getResultCode(), null);
        ShadowLooper.idleMainLooper();

        // The same RecyclerView is checked again, so Nearby must reload its existing list rather
        // than be replaced by a new fragment.
        assertEquals(2, list.getAdapter().getItemCount());
    }

    /** Taps the Settings entry in the drawer and returns the activity start it asked for. */
    private static ShadowActivity.IntentForResult openSettingsFromDrawer(NavigationActivity navigation) {
        // Groups are searched by request code instead of a fixed index, so reordering the drawer
        // does not break this. Only groups are searched, so Settings must stay a group without
        // children.
        ExpandableListView drawer = navigation.findViewById(R.id.list_view);
        NavigationAdapter adapter = (NavigationAdapter) drawer.getExpandableListAdapter();
        for (int group = 0; group < adapter.getGroupCount(); group++) {
            if (adapter.getGroup(group).getItem().getRequestCode() == 10) {
                // The packed group position is turned into a flat row because performItemClick
                // works on flat rows, and those shift when other groups expand.
                int flat = drawer.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
                drawer.performItemClick(null, flat, 0);
            }
        }
        ShadowLooper.idleMainLooper();
        // Robolectric hands out each recorded start once, so a second call would not return this
        // one again.
        return shadowOf(navigation).getNextStartedActivityForResult();
    }

    /** Taps the preference's row on the settings screen. */
    private static void click(SettingsActivity settings, Preference preference) {
        // The adapter holds the Preference objects themselves, so rows are matched by identity; a
        // preference not on screen gets no click.
        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int position = 0; position < adapter.getCount(); position++) {
            if (adapter.getItem(position) == preference) {
                list.performItemClick(null, position, 0);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Opens the list's dialog and taps the entry for value. */
    private static void choose(SettingsActivity settings, String key, String value) {
        ListPreference preference = (ListPreference) settings.findPreference(key);
        click(settings, preference);
        // The latest alert dialog is the one the row click just opened. The index comes from the
        // preference's own entry values, so the tap follows the list's order.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(preference.findIndexOfValue(value));
        ShadowLooper.idleMainLooper();
    }
}
