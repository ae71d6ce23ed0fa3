/*
 * Exercises the place screens: the list of places that have checklists, a place's detail with its
 * checklists, and the nearby hotspot list, each with its Google Map. Tests seed checklists with
 * addChecklist, set a GPS location and the range preference through the helpers at the bottom,
 * open screens by drawer tag, and wait on background loads with waitFor before asserting. Maps are
 * reached through SupportMapFragment.getMapAsync after idling the main looper, so markers, circles
 * and the camera are read from the live map object. Across the tests L1001 is the Mumbai park,
 * L1002 the Bengaluru garden at 12.9507,77.5848 and L1003 the biological park.
 */
package net.mitazo.butterflies.india;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static net.mitazo.butterflies.india.Screens.listOf;
import static net.mitazo.butterflies.india.Screens.row;
import static net.mitazo.butterflies.india.Screens.sharedText;
import static net.mitazo.butterflies.india.Screens.shown;
import static net.mitazo.butterflies.india.Screens.text;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Issue 7: my locations, a location's detail and the nearby hotspots, with their maps. */
public class LocationTest extends AppTestCase {

    @Test
    public void myLocationsListsPlacesWithChecklistsAndMapsThem() throws Exception {
        addChecklist("L1001", "2024-05-01 08:00:00", "3");
        addChecklist("L1002", "2024-06-02 07:30:00", "2");
        addChecklist("L1003", "2024-06-09 07:30:00", "4");
        NavigationActivity navigation = startApp(7);
        Fragment fragment = shown(navigation);
        RecyclerView list = listOf(fragment);

        // One row per place, not per checklist: three keys give three rows.
        assertEquals(3, list.getAdapter().getItemCount());
        View row = row(list, 1);
        assertEquals("Lalbagh Botanical Garden", text(row, R.id.text1));
        assertEquals("Bengaluru Urban, IN-KA", text(row, R.id.text2));
        row.findViewById(R.id.share).performClick();
        // The shared text ends with a footer that begins with a blank line and "Shared from";
        // splitting there and keeping part 0 compares only the name, region and coordinates at six
        // decimals.
        assertEquals("Lalbagh Botanical Garden\nBengaluru Urban, IN-KA\n12.950700,77.584801\n",
                sharedText(navigation).split("\n\nShared from")[0]);

        assertTrue(shadowOf(navigation).clickMenuItem(R.id.action_map_toggle));
        final GoogleMap map = mapIn(fragment);
        // Toggling the menu item hides the list and shows the map in the same frame.
        assertEquals(View.GONE, list.getVisibility());
        // Markers are added asynchronously after the map opens, so the test polls until at least
        // one exists.
        waitFor(() -> !map.getMarkers().isEmpty());
        // At the opening zoom the two Bengaluru places share one cluster marker; Mumbai has its own.
        assertEquals(2, map.getMarkers().size());
        Marker sanjay = markerTitled(map, "Sanjay Gandhi National Park");
        // The info window adapter is called directly; snippet2 carries the checklist count, in the
        // singular for one.
        View info = map.getInfoWindowAdapter().getInfoWindow(sanjay);
        assertEquals("Mumbai Suburban, IN-MH", text(info, R.id.snippet1));
        assertEquals("1 checklist", text(info, R.id.snippet2));

        // Calling the listener by hand acts as a tap on the info window, which must start the
        // detail for the marker's place key.
        map.getOnInfoWindowClickListener().onInfoWindowClick(sanjay);
        Intent detail = shadowOf(navigation).getNextStartedActivity();
        assertEquals(LocationDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("L1001", detail.getStringExtra("key"));
    }

    @Test
    public void theLocationDetailShowsItsChecklistsAndOpensThem() throws Exception {
        long first = addChecklist("L1002", "2024-06-02 07:30:00", "2", "4");
        long last = addChecklist("L1002", "2024-06-09 07:30:00", "4", "5");
        // Built through the full lifecycle with the place key as the only extra, then the main
        // looper is drained so posted loads finish before the views are read.
        LocationDetailActivity detail = Robolectric.buildActivity(LocationDetailActivity.class,
                new Intent(app(), LocationDetailActivity.class).putExtra("key", "L1002")).setup().get();
        ShadowLooper.idleMainLooper();

        assertEquals("Lalbagh Botanical Garden", detail.getSupportActionBar().getTitle());
        // count1 is the number of checklists, 2. The checklists carry 2,4 and 4,5, three distinct
        // values, which is what count2 shows, and count3 is the later of the two dates.
        assertEquals("2", text(detail.getWindow().getDecorView(), R.id.count1));
        assertEquals("3", text(detail.getWindow().getDecorView(), R.id.count2));
        assertEquals("9-Jun-24", text(detail.getWindow().getDecorView(), R.id.count3));
        GoogleMap map = mapOf((SupportMapFragment) detail.getSupportFragmentManager().findFragmentById(R.id.map));
        assertEquals(1, map.getMarkers().size());
        // The single marker sits at the place's latitude, the same 12.9507 that the places list
        // shares.
        assertEquals(12.9507, map.getMarkers().get(0).getPosition().latitude, 1e-4);

        RecyclerView checklists = detail.findViewById(R.id.item_list);
        assertEquals(2, checklists.getAdapter().getItemCount());
        // Row 0 is the newest checklist, 9 June; its two values give "2 species".
        View newest = row(checklists, 0);
        assertEquals("2 species", text(newest, R.id.text2));
        newest.findViewById(R.id.share).performClick();
        String shared = sharedText(detail);
        assertTrue(shared, shared.startsWith("Checklist: 9-Jun-2024"));
        assertTrue(shared, shared.contains("Total species: 2"));

        newest.performClick();
        Intent edit = shadowOf(detail).getNextStartedActivity();
        assertEquals(CheckListDetailActivity.class.getName(), edit.getComponent().getClassName());
        // The editor gets the checklist id as a string in the key extra, the id addChecklist
        // returned for the later checklist.
        assertEquals(String.valueOf(last), edit.getStringExtra("key"));

        detail.findViewById(R.id.addChecklist).performClick();
        Intent add = shadowOf(detail).getNextStartedActivity();
        // The add button's intent is fed to a real editor to prove it preselects this place and
        // locks the hotspot field.
        CheckListDetailActivity editor = Robolectric.buildActivity(CheckListDetailActivity.class, add).setup().get();
        AutoCompleteTextView hotspot = editor.findViewById(R.id.checklist_detail_hotspot);
        assertEquals("Lalbagh Botanical Garden", hotspot.getText().toString());
        assertFalse(hotspot.isEnabled());
    }

    @Test
    public void openingThePlaceWithoutAMapsAppExplainsWhy() {
        addChecklist("L1002", "2024-06-02 07:30:00", "2");
        // With activity checking on, no maps app resolves the place intent, so the start fails and
        // the screen must show an alert instead.
        shadowOf(app()).checkActivities(true);
        LocationDetailActivity detail = Robolectric.buildActivity(LocationDetailActivity.class,
                new Intent(app(), LocationDetailActivity.class).putExtra("key", "L1002")).setup().get();

        detail.findViewById(R.id.float_button).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The alert's title is the platform's generic alert title.
        assertEquals(detail.getString(android.R.string.dialog_alert_title), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
    }

    @Test
    public void nearbyListsHotspotsInRangeByDistanceAndMapsThem() throws Exception {
        // This location lies 2.6 km from the garden: about 0.0209 degrees of latitude (2.3 km) and
        // 0.0098 degrees of longitude (1.1 km at this latitude) give roughly 2.55 km, shown
        // rounded as 2.6 km.
        grantLocation(12.9716, 77.5946);
        setRangeKm(25);
        NavigationActivity navigation = startApp(14);
        Fragment fragment = shown(navigation);
        final RecyclerView list = listOf(fragment);
        waitFor(() -> list.getAdapter().getItemCount() > 0);

        // Only the two Bengaluru places fall inside 25 km; the Mumbai park is far outside the
        // range.
        assertEquals(2, list.getAdapter().getItemCount());
        View nearest = row(list, 0);
        assertEquals("Lalbagh Botanical Garden", text(nearest, android.R.id.text1));
        assertEquals("2.6 km", text(nearest, R.id.overlaytext));
        assertEquals("Bannerghatta Biological Park", text(row(list, 1), android.R.id.text1));
        assertEquals("19.1 km", text(row(list, 1), R.id.overlaytext));

        assertTrue(shadowOf(navigation).clickMenuItem(R.id.action_map_toggle));
        final GoogleMap map = mapIn(fragment);
        waitFor(() -> !map.getCircles().isEmpty());
        Circle range = map.getCircles().get(0);
        // The range circle's radius is in metres, so 25 km is 25000, and it is centred on the set
        // location.
        assertEquals(25000, range.getRadius(), 0.1);
        assertEquals(12.9716, range.getCenter().latitude, 1e-6);
        assertNotNull(markerTitled(map, navigation.getString(R.string.label_current_position)));
        Marker bannerghatta = markerTitled(map, "Bannerghatta Biological Park");
        // Three markers: the current position and the two hotspots in range.
        assertEquals(3, map.getMarkers().size());

        map.getOnInfoWindowClickListener().onInfoWindowClick(bannerghatta);
        Intent detail = shadowOf(navigation).getNextStartedActivity();
        assertEquals(LocationDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("L1003", detail.getStringExtra("key"));

        // Shown again, the map is a new one and gets the hotspots too.
        assertTrue(shadowOf(navigation).clickMenuItem(R.id.action_map_toggle));
        assertTrue(shadowOf(navigation).clickMenuItem(R.id.action_map_toggle));
        // After the map is hidden and shown again, the new map must receive the hotspot markers
        // too, not only the first map.
        final GoogleMap again = mapIn(fragment);
        waitFor(() -> again.getMarkers().size() == 3);
        assertNotNull(markerTitled(again, "Bannerghatta Biological Park"));
    }

    @Test
    public void anEditedChecklistReloadsTheLocation() throws Exception {
        long id = addChecklist("L1002", "2024-06-02 07:30:00", "2");
        LocationDetailActivity detail = Robolectric.buildActivity(LocationDetailActivity.class,
                new Intent(app(), LocationDetailActivity.class).putExtra("key", "L1002")).setup().get();
        RecyclerView checklists = detail.findViewById(R.id.item_list);
        row(checklists, 0).performClick();
        Intent edit = shadowOf(detail).getNextStartedActivity();
        // The editor is built from the intent the detail started, so its result intent is what the
        // detail would get back.
        CheckListDetailActivity editor = Robolectric.buildActivity(CheckListDetailActivity.class, edit).setup().get();
        LinearLayout species = editor.findViewById(R.id.checklist_detail_species);
        // One press of plus on the first species, then save; the stored count checked below is 2.
        species.getChildAt(0).findViewById(R.id.checklist_detail_species_plus).performClick();
        editor.findViewById(R.id.checklist_detail_save).performClick();

        // Hands the editor's result to the detail as if the editor had finished, under the same
        // intent the detail started.
        shadowOf(detail).receiveResult(edit, Activity.RESULT_OK, shadowOf(editor).getResultIntent());

        assertEquals(detail.getString(R.string.message_checklist_update_success), ShadowToast.getTextOfLatestToast());
        checklists = detail.findViewById(R.id.item_list);
        // The list is looked up again after the reload and still holds the one checklist.
        assertEquals(1, checklists.getAdapter().getItemCount());
        assertEquals(2, database().getGroupItems(String.valueOf(id)).get(0).getCount());
        detail.onBackPressed();
        assertTrue(detail.isFinishing());
        // A back press after the update finishes with RESULT_CANCELED rather than passing a result
        // on.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(detail).getResultCode());
    }

    @Test
    public void nearbyAsksForLocationAccessAndLoadsOnceGranted() throws Exception {
        setRangeKm(25);
        NavigationActivity navigation = startApp(14);
        Fragment fragment = shown(navigation);
        final RecyclerView list = listOf(fragment);
        // Without a granted permission the nearby screen asks for fine location when opened; the
        // request code is reused below to answer it.
        ShadowActivity.PermissionsRequest request = shadowOf(navigation).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);

        grantLocation(12.9716, 77.5946);
        // Answering the request with a grant must start the load with no further user action.
        navigation.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        assertEquals(2, list.getAdapter().getItemCount());

        // A plain tap on row 1, the farther hotspot, opens its detail.
        row(list, 1).performClick();
        Intent detail = shadowOf(navigation).getNextStartedActivity();
        assertEquals(LocationDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("L1003", detail.getStringExtra("key"));
    }

    @Test
    public void nearbyWithoutALocationSaysSoAndANewRangeReloadsIt() throws Exception {
        // The permission is granted but no last-known location is set, so the load finds no
        // position.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        NavigationActivity navigation = startApp(14);
        final RecyclerView list = listOf(shown(navigation));
        ShadowLooper.idleMainLooper();
        assertEquals(navigation.getString(R.string.error_no_location_detected), ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.getAdapter().getItemCount());

        // Back from the settings with a location now known and the range cut to 5 km.
        grantLocation(12.9716, 77.5946);
        // At 5 km only the garden (2.6 km) is in range; the biological park at 19.1 km is not.
        setRangeKm(5);
        // The floating button reloads with the new location and range.
        navigation.findViewById(R.id.float_button).performClick();
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        assertEquals(1, list.getAdapter().getItemCount());
        setRangeKm(20);
        // At 20 km both hotspots fit. No waitFor follows, so the reload on this result path must
        // update the list before onActivityResult returns.
        navigation.onActivityResult(101, Activity.RESULT_OK, null);
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void theLocationDetailOpensWithoutAKeyAndARecycledRowSharesItsOwnChecklist() {
        // With no key extra at all, the title falls back to the app name instead of a place name.
        LocationDetailActivity none = Robolectric.buildActivity(LocationDetailActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(none.getString(R.string.app_name), none.getSupportActionBar().getTitle());

        // Twenty checklists, days 10 to 29, make the list longer than the 400-pixel frame laid out
        // below, so rows get recycled.
        for (int day = 10; day < 30; day++) {
            addChecklist("L1002", "2024-06-" + day + " 07:30:00", "2");
        }
        LocationDetailActivity detail = Robolectric.buildActivity(LocationDetailActivity.class,
                new Intent(app(), LocationDetailActivity.class).putExtra("key", "L1002")).setup().get();
        RecyclerView checklists = detail.findViewById(R.id.item_list);
        // The list is measured and laid out by hand because no window is drawn; this creates the
        // child views that scrolling later rebinds.
        checklists.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        checklists.layout(0, 0, 1080, 400);
        View first = checklists.getChildAt(0);
        first.findViewById(R.id.share).performClick();
        // Child 0 starts bound to the newest checklist, 29 June.
        assertTrue(sharedText(detail).startsWith("Checklist: 29-Jun-2024"));

        // Scrolling down binds the first row's view to a later checklist.
        while (checklists.getChildAdapterPosition(first) <= 0 && checklists.canScrollVertically(1)) {
            checklists.scrollBy(0, 50);
        }
        assertTrue(checklists.getChildAdapterPosition(first) > 0);
        first.findViewById(R.id.share).performClick();
        // The share must use the checklist now bound to the view, whose date text1 shows, not the
        // one the view was first bound to.
        assertTrue(sharedText(detail).startsWith("Checklist: " + text(first, R.id.text1)));
    }

    @Test
    public void aPlaceRowSharesItsOwnPlaceAfterAPlaceLeavesTheList() {
        addChecklist("L1001", "2024-05-01 08:00:00", "3");
        addChecklist("L1002", "2024-06-02 07:30:00", "2");
        addChecklist("L1003", "2024-06-09 07:30:00", "4");
        NavigationActivity navigation = startApp(7);
        RecyclerView list = listOf(shown(navigation));
        row(list, 0).findViewById(R.id.share).performClick();
        // Before the removal, row 0 is the biological park, L1003.
        assertTrue(sharedText(navigation).startsWith("Bannerghatta Biological Park\n"));

        // Back from the detail of a place left with no checklists.
        navigation.onActivityResult(109, Activity.RESULT_OK, new Intent().putExtra("removeRecordId", "L1003"));
        // Removing L1003 moves the garden to row 0; the share must follow the current position,
        // not a stale one.
        row(list, 0).findViewById(R.id.share).performClick();
        assertTrue(sharedText(navigation).startsWith("Lalbagh Botanical Garden\n"));
    }

    @Test
    public void leavingAMapBeforeItsMarkersArriveIsQuiet() throws Exception {
        addChecklist("L1002", "2024-06-02 07:30:00", "2");
        grantLocation(12.9716, 77.5946);
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // Uncaught exceptions from any thread are collected instead of ending the run; the
        // previous handler is put back in finally.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // My locations, then nearby: each screen is left right after its map opens.
            for (int drawerTag : new int[] {7, 14}) {
                ActivityController<NavigationActivity> screen = Screens.launchApp(drawerTag);
                final RecyclerView list = listOf(shown(screen.get()));
                waitFor(() -> list.getAdapter().getItemCount() > 0);
                assertTrue(shadowOf(screen.get()).clickMenuItem(R.id.action_map_toggle));
                ShadowLooper.idleMainLooper();
                // Tearing the screen down right after the map toggle leaves marker work pending,
                // which must not throw once the activity is gone.
                screen.pause().stop().destroy();
            }
            // Sleeps so background work started before the teardown has time to finish and report
            // any crash.
            Thread.sleep(3500);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // An empty list of collected throwables means no thread crashed.
        assertEquals(Collections.emptyList(), crashes);
    }

    @Test
    public void nearbyWithLocationDeniedShowsItsEmptyListInsteadOfWaiting() {
        NavigationActivity navigation = startApp(14);
        View page = shown(navigation).getView();
        ShadowActivity.PermissionsRequest request = shadowOf(navigation).getLastRequestedPermission();
        navigation.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();
        // A denial must end the waiting state: the progress view is hidden at once and stays
        // hidden after the button press, with the empty view shown.
        assertEquals(View.GONE, page.findViewById(R.id.result_progress_view).getVisibility());

        page.findViewById(R.id.float_button).performClick();
        assertEquals(View.GONE, page.findViewById(R.id.result_progress_view).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(android.R.id.empty).getVisibility());
    }

    @Test
    @Config(qualifiers = "xxxhdpi")
    public void theNearbyMapOpensOnTheHotspotsInRange() throws Exception {
        grantLocation(12.9716, 77.5946);
        setRangeKm(25);
        NavigationActivity navigation = startApp(14);
        Fragment fragment = shown(navigation);
        final RecyclerView list = listOf(fragment);
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        assertTrue(shadowOf(navigation).clickMenuItem(R.id.action_map_toggle));
        GoogleMap map = mapIn(fragment);
        // Lalbagh and Bannerghatta both fit, around their middle.
        assertEquals((12.9507 + 12.8003) / 2, map.getCameraPosition().target.latitude, 1e-3);

        setRangeKm(5);
        // Cutting the range to 5 km and reloading leaves one hotspot, and the same map moves its
        // camera onto it.
        navigation.onActivityResult(101, Activity.RESULT_OK, null);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(12.9507, map.getCameraPosition().target.latitude, 1e-4);
        assertEquals(77.5848, map.getCameraPosition().target.longitude, 1e-4);
    }

    // --- helpers ---

    private void grantLocation(double latitude, double longitude) {
        // Grants the permission, enables GPS and gives it a last-known location stamped with the
        // current time.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager locations = shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    private void setRangeKm(int km) {
        // commit writes synchronously, so the screen reads the new range on its next load.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putInt("nearbyhotspotsrange", km).commit();
    }

    /** The map of the map fragment a list screen shows in its map frame. */
    private static GoogleMap mapIn(Fragment listFragment) {
        // Drains the main looper first so the map fragment added by the toggle is in the child
        // fragment manager.
        ShadowLooper.idleMainLooper();
        return mapOf((SupportMapFragment) listFragment.getChildFragmentManager().findFragmentById(R.id.map_frame));
    }

    private static GoogleMap mapOf(SupportMapFragment fragment) {
        // A one-element array holds the map from the callback, since the lambda can't assign a
        // local variable.
        final GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(m -> map[0] = m);
        // The callback runs on the main looper; if it never ran, null is returned.
        ShadowLooper.idleMainLooper();
        return map[0];
    }

    private static Marker markerTitled(GoogleMap map, String title) {
        for (Marker marker : map.getMarkers()) {
            if (title.equals(marker.getTitle())) {
                return marker;
            }
        }
        // Fails with the number of markers present, which tells an empty map apart from a wrong
        // title.
        throw new AssertionError("no marker titled " + title + " among " + map.getMarkers().size());
    }
}
