/*
 * Starts NavigationActivity under Robolectric and checks what it shows: Home's counters and the
 * drawer badges against the database, the screen and toolbar title of each drawer entry, and the
 * toolbar search filter. It also covers the drawer position restored after recreation, the work
 * done on resume, and the order in which back presses are handled. Drawer entries are addressed by
 * request code through startApp. The private helpers read the drawer's NavigationAdapter directly
 * and build row views through it, so they do not depend on which rows the list has laid out. Every
 * helper that clicks idles the main looper afterwards, because fragment changes and view updates
 * are posted rather than run at once.
 */
package net.mitazo.butterflies.india;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static net.mitazo.butterflies.india.Screens.shown;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.miguelcatalan.materialsearchview.MaterialSearchView;
import com.tordanor.materialdesign.widget.AnimatedExpandableListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import net.mitazo.butterflies.india.adapters.NavigationAdapter;
import net.mitazo.butterflies.india.fragments.BaseListFragment;
import net.mitazo.butterflies.india.fragments.BlogPostListFragment;
import net.mitazo.butterflies.india.fragments.CategoryListFragment;
import net.mitazo.butterflies.india.fragments.CategoryListFragment2;
import net.mitazo.butterflies.india.fragments.CheckListFragment;
import net.mitazo.butterflies.india.fragments.ContributorListFragment;
import net.mitazo.butterflies.india.fragments.FavoritesFragment;
import net.mitazo.butterflies.india.fragments.HomeFragment;
import net.mitazo.butterflies.india.fragments.HotspotListFragment;
import net.mitazo.butterflies.india.fragments.LocationListFragment;
import net.mitazo.butterflies.india.fragments.NotificationListFragment;
import net.mitazo.butterflies.india.fragments.SearchMenuFragment;
import net.mitazo.butterflies.india.fragments.StateListFragment;
import net.mitazo.butterflies.india.model.TreeNode;
import net.mitazo.butterflies.india.notification.AppPreferences;

/** The start: Home with the drawer's counts, drawer entries, the toolbar search and back. */
public class StartTest extends AppTestCase {

    @Test
    public void appOpensOnHomeWithTheDrawerCountsOfTheDatabase() {
        // Two favourites are saved before the activity exists, so the first load must already
        // count them; the Favourites badge, request code 2, then reads 2.
        database().addToSaved("1");
        database().addToSaved("2");

        NavigationActivity activity = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        // setup runs the activity through to resume; the extra idle lets posted work, such as the
        // first fragment and the counts, complete.
        ShadowLooper.idleMainLooper();

        assertTrue(shown(activity) instanceof HomeFragment);
        assertEquals("Home", title(activity));
        // Records and categories are checked against fixed totals of the test data, 6 and 3.
        // Contributor and state counts use the database's own count methods, so those checks hold
        // whatever the data.
        assertEquals("6", text(activity, R.id.number_of_records));
        assertEquals("3", text(activity, R.id.number_of_categories));
        assertEquals(String.valueOf(database().countContributors()), text(activity, R.id.number_of_contributors));
        assertEquals("2", badge(activity, 2));
        // No checklists exist, so the My Checklists badge, request code 6, must be visible and
        // read 0 rather than be hidden.
        assertEquals("0", badge(activity, 6));
        assertEquals(String.valueOf(database().countStateRecords()), badge(activity, 4));
        assertEquals(String.valueOf(database().countContributors()), badge(activity, 8));
        // Home's tiles show the same counts as the drawer's Favourites, Checklists and Observed species.
        assertEquals(badge(activity, 2), text(activity, R.id.count1));
        assertEquals(badge(activity, 6), text(activity, R.id.count2));
        // Request code 17 is the Observed species entry, which opens ObservedSpeciesListActivity.
        assertEquals(badge(activity, 17), text(activity, R.id.count3));
    }

    @Test
    public void drawerEntriesOpenTheirScreensWithTheirTitles() {
        NavigationActivity activity = startApp(16);
        // The typed view is kept because clickRow builds row views through the list's flat
        // adapter.
        AnimatedExpandableListView list = activity.findViewById(R.id.list_view);

        // A group with children opens on a click; its child opens the child's screen.
        clickRow(list, ExpandableListView.getPackedPositionForGroup(2));
        assertTrue(list.isGroupExpanded(2));
        // A child's flat position exists only after its group has expanded, which is why the
        // expansion is asserted first.
        clickRow(list, ExpandableListView.getPackedPositionForChild(2, 0));
        assertTrue(shown(activity) instanceof CategoryListFragment2);
        assertEquals("Butterfly Families", title(activity));

        // A group without children is an entry itself.
        clickRow(list, ExpandableListView.getPackedPositionForGroup(3));
        assertTrue(shown(activity) instanceof HotspotListFragment);
        assertEquals("Nearby Hotspots", title(activity));
    }

    @Test
    public void toolbarSearchFiltersTheListAndClosingRestoresIt() {
        // Request code 4 opens States, a BaseListFragment that shows 10 rows before any search.
        NavigationActivity activity = startApp(4);
        BaseListFragment<?> states = (BaseListFragment<?>) shown(activity);
        assertEquals(10, shownRows(states));

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // performIdentifierAction fires the search menu item as a tap would, opening the search
        // view.
        toolbar.getMenu().performIdentifierAction(R.id.action_search, 0);
        EditText field = activity.findViewById(R.id.searchTextView);
        field.setText("Kera");
        // Filtering is triggered by the IME search action after setText; "Kera" must leave 2 of
        // the 10 rows.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(2, shownRows(states));

        ((MaterialSearchView) activity.findViewById(R.id.search_view)).closeSearch();
        // Closing the search view must drop the filter and bring all 10 rows back without another
        // query.
        assertEquals(10, shownRows(states));
    }

    @Test
    public void everyDrawerEntryOpensItsScreenWithItsTitle() {
        // Each row holds a request code, the expected fragment class and the expected toolbar
        // title. Codes 13 and 18 both open SearchMenuFragment, so only their titles tell them
        // apart.
        Object[][] fragments = {
                {16, HomeFragment.class, "Home"},
                {2, FavoritesFragment.class, "Favourites"},
                {6, CheckListFragment.class, "My Checklists"},
                {7, LocationListFragment.class, "Locations"},
                {1, CategoryListFragment2.class, "Butterfly Families"},
                {4, StateListFragment.class, "States"},
                {3, CategoryListFragment.class, "Languages"},
                {14, HotspotListFragment.class, "Nearby Hotspots"},
                {13, SearchMenuFragment.class, "Community"},
                {9, BlogPostListFragment.class, "Blog"},
                {18, SearchMenuFragment.class, "More Apps"},
                {5, NotificationListFragment.class, "Notifications"},
                {8, ContributorListFragment.class, "Contributors"}};
        for (Object[] entry : fragments) {
            // A fresh app for each entry keeps one entry's state out of the next, and the failure
            // message names the request code.
            NavigationActivity activity = startApp((Integer) entry[0]);
            assertEquals("entry " + entry[0], entry[1], shown(activity).getClass());
            assertEquals("entry " + entry[0], entry[2], title(activity));
        }
        // These entries start another activity instead of swapping the fragment, so only the
        // started component is checked.
        Object[][] activities = {
                {17, ObservedSpeciesListActivity.class},
                {10, SettingsActivity.class},
                {11, AboutUsActivity.class}};
        for (Object[] entry : activities) {
            // The first activity started after launch must be the entry's target, so nothing else
            // may be started earlier during startup.
            Intent started = shadowOf(startApp((Integer) entry[0])).getNextStartedActivity();
            assertEquals("entry " + entry[0], ((Class<?>) entry[1]).getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void savedDrawerPositionReopensTheChildOrTheLeafAfterRecreation() {
        Intent intent = new Intent(app(), NavigationActivity.class).putExtra("drawerTag", 16);
        // Building with request code 16 asks for Home, so the restored screen can only come from
        // the saved position.
        ActivityController<NavigationActivity> controller = Robolectric.buildActivity(NavigationActivity.class, intent).setup();

        // Locations is the third child of its group; the saved position wins over the intent's Home.
        controller.get().selectInitialItem(7, null);
        ShadowLooper.idleMainLooper();
        // recreate saves and restores instance state with the same intent, so only the saved
        // drawer position can bring Locations back.
        controller.recreate();
        ShadowLooper.idleMainLooper();
        assertTrue(shown(controller.get()) instanceof LocationListFragment);
        assertEquals("Locations", title(controller.get()));

        // Nearby is a group without children.
        controller.get().selectInitialItem(14, null);
        ShadowLooper.idleMainLooper();
        // The second round covers the other restore path: a group without children, which needs no
        // expansion.
        controller.recreate();
        ShadowLooper.idleMainLooper();
        assertTrue(shown(controller.get()) instanceof HotspotListFragment);
        assertEquals("Nearby Hotspots", title(controller.get()));
    }

    @Test
    public void resumeRefreshesTheBadgesAndStartsADueNotificationSync() throws Exception {
        // setup has already run the first resume, before any sync time is stored.
        ActivityController<NavigationActivity> controller = Robolectric.buildActivity(NavigationActivity.class).setup();
        JobScheduler jobs = app().getSystemService(JobScheduler.class);
        // Never synced: the first resume starts the sync.
        assertEquals(1, jobs.getAllPendingJobs().size());

        // Jobs are cleared and a sync time of now is stored, so the next resume sees a sync that
        // is not due and must schedule nothing.
        jobs.cancelAll();
        AppPreferences.getInstance().setLastNotificationSyncTime(new Date());
        controller.pause();
        database().addToSaved("3");
        // A favourite added while paused must show up after resume, so the badge is recounted
        // there and reads 1.
        controller.resume();

        assertEquals("1", badge(controller.get(), 2));
        assertTrue(jobs.getAllPendingJobs().isEmpty());
    }

    @Test
    public void backClosesSearchThenDrawerThenAsksBeforeExit() {
        NavigationActivity activity = startApp(16);
        MaterialSearchView search = activity.findViewById(R.id.search_view);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);

        // Both the search and the drawer are open; opening the drawer without animation makes it
        // count as open at once.
        search.showSearch();
        drawer.openDrawer(GravityCompat.START, false);
        // The first back closes only the search view and leaves the drawer open, so search is
        // handled first.
        activity.onBackPressed();
        assertFalse(search.isSearchOpen());
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        // The second back closes the drawer; settle is needed because the close animates.
        activity.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        // The third back only shows a toast and leaves the activity running; the next back must
        // finish it.
        activity.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** Runs the drawer's slide to its end, as the frames drawn during the animation would. */
    private static void settle(DrawerLayout drawer) {
        // Advancing the clock by a second lets the drawer's slide reach its end. computeScroll
        // applies the final offset, and the last idle runs whatever that schedules.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        drawer.computeScroll();
        ShadowLooper.idleMainLooper();
    }

    /** Taps the drawer row at that packed position, as the list does for a touch. */
    private static void clickRow(AnimatedExpandableListView list, long packedPosition) {
        int flat = list.getFlatListPosition(packedPosition);
        // The row is built from the adapter because the list may not have laid it out, and
        // performItemClick is given the view and id the list would pass.
        View row = list.getAdapter().getView(flat, null, list);
        list.performItemClick(row, flat, list.getAdapter().getItemId(flat));
        ShadowLooper.idleMainLooper();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String title(NavigationActivity activity) {
        return activity.getSupportActionBar().getTitle().toString();
    }

    private static int shownRows(BaseListFragment<?> fragment) {
        // This counts the adapter's items rather than the laid-out children, so rows off screen
        // are included.
        return ((RecyclerView) fragment.getView().findViewById(R.id.item_list)).getAdapter().getItemCount();
    }

    /** The badge text the drawer row of that request code shows, or "" when it shows none. */
    private static String badge(NavigationActivity activity, int requestCode) {
        AnimatedExpandableListView list = activity.findViewById(R.id.list_view);
        NavigationAdapter adapter = (NavigationAdapter) list.getExpandableListAdapter();
        // Both groups and their children are searched. When a group and one of its children both
        // match, the child's row wins because it is assigned later.
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            View row = null;
            if (adapter.getGroup(g).getItem().getRequestCode() == requestCode) {
                // Rows are inflated fresh with no recycled view, so the badge reflects the
                // adapter's current data, not a row already on screen.
                row = adapter.getGroupView(g, false, null, list);
            }
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                TreeNode child = adapter.getChild(g, c);
                if (child.getItem().getRequestCode() == requestCode) {
                    row = adapter.getChildView(g, c, false, null, list);
                }
            }
            if (row != null) {
                TextView count = row.findViewById(R.id.recordcount);
                // A count view that is not visible reads as "", which lets callers tell a hidden
                // badge from a visible 0.
                return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
            }
        }
        // A request code with no drawer row fails the test instead of returning a value.
        throw new AssertionError("no drawer entry " + requestCode);
    }
}
