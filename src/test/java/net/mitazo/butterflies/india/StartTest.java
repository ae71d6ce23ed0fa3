package net.mitazo.butterflies.india;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.miguelcatalan.materialsearchview.MaterialSearchView;
import com.tordanor.materialdesign.widget.AnimatedExpandableListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashMap;
import java.util.Map;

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

/** The start: Home with the drawer's counts, drawer entries, the toolbar search and back. */
public class StartTest extends AppTestCase {

    @Test
    public void appOpensOnHomeWithTheDrawerCountsOfTheDatabase() {
        database().addToSaved("1");
        database().addToSaved("2");

        NavigationActivity activity = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        assertTrue(shown(activity) instanceof HomeFragment);
        assertEquals("Home", activity.getSupportActionBar().getTitle().toString());
        assertEquals("6", text(activity, R.id.number_of_records));
        assertEquals("3", text(activity, R.id.number_of_categories));
        assertEquals(String.valueOf(database().countContributors()), text(activity, R.id.number_of_contributors));
        assertEquals("2", badge(activity, 2));
        assertEquals("0", badge(activity, 6));
        assertEquals(String.valueOf(database().countStateRecords()), badge(activity, 4));
        assertEquals(String.valueOf(database().countContributors()), badge(activity, 8));
        assertEquals("2", text(activity, R.id.count1));
    }

    @Test
    public void drawerChildOpensItsScreenWithItsTitle() {
        NavigationActivity activity = startApp(16);
        AnimatedExpandableListView list = activity.findViewById(R.id.list_view);
        list.expandGroup(2);

        long packed = ExpandableListView.getPackedPositionForChild(2, 0);
        list.performItemClick(null, list.getFlatListPosition(packed), 0);
        ShadowLooper.idleMainLooper();

        assertTrue(shown(activity) instanceof CategoryListFragment2);
        assertEquals("Butterfly Families", activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void toolbarSearchFiltersTheListAndClosingRestoresIt() {
        NavigationActivity activity = startApp(4);
        BaseListFragment<?> states = (BaseListFragment<?>) shown(activity);
        int all = adapterCount(states);
        assertEquals(10, all);

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_search, 0);
        EditText field = activity.findViewById(R.id.searchTextView);
        field.setText("Kera");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(2, adapterCount(states));

        ((MaterialSearchView) activity.findViewById(R.id.search_view)).closeSearch();
        assertEquals(all, adapterCount(states));
    }

    @Test
    public void drawerPositionsDecodeToTheChildOrTheLeafGroup() {
        NavigationActivity activity = startApp(16);

        activity.selectInitialItem(7, null);
        ShadowLooper.idleMainLooper();
        assertTrue(shown(activity) instanceof LocationListFragment);
        assertEquals("Locations", activity.getSupportActionBar().getTitle().toString());

        activity.selectInitialItem(14, null);
        ShadowLooper.idleMainLooper();
        assertTrue(shown(activity) instanceof HotspotListFragment);
        assertEquals("Nearby Hotspots", activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void backClosesSearchThenDrawerThenAsksBeforeExit() {
        NavigationActivity activity = startApp(16);
        MaterialSearchView search = activity.findViewById(R.id.search_view);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);

        search.showSearch();
        drawer.openDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        assertFalse(search.isSearchOpen());
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        activity.onBackPressed();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void everyDrawerEntryOpensItsScreen() {
        Map<Integer, Class<?>> fragments = new LinkedHashMap<>();
        fragments.put(16, HomeFragment.class);
        fragments.put(2, FavoritesFragment.class);
        fragments.put(6, CheckListFragment.class);
        fragments.put(7, LocationListFragment.class);
        fragments.put(1, CategoryListFragment2.class);
        fragments.put(4, StateListFragment.class);
        fragments.put(3, CategoryListFragment.class);
        fragments.put(14, HotspotListFragment.class);
        fragments.put(13, SearchMenuFragment.class);
        fragments.put(9, BlogPostListFragment.class);
        fragments.put(18, SearchMenuFragment.class);
        fragments.put(5, NotificationListFragment.class);
        fragments.put(8, ContributorListFragment.class);
        for (Map.Entry<Integer, Class<?>> entry : fragments.entrySet()) {
            assertEquals("entry " + entry.getKey(), entry.getValue(), shown(startApp(entry.getKey())).getClass());
        }
        Map<Integer, Class<? extends Activity>> activities = new LinkedHashMap<>();
        activities.put(17, ObservedSpeciesListActivity.class);
        activities.put(10, SettingsActivity.class);
        activities.put(11, AboutUsActivity.class);
        for (Map.Entry<Integer, Class<? extends Activity>> entry : activities.entrySet()) {
            Intent started = shadowOf(startApp(entry.getKey())).getNextStartedActivity();
            assertEquals("entry " + entry.getKey(), entry.getValue().getName(), started.getComponent().getClassName());
        }
    }

    private static Fragment shown(NavigationActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_navigation);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int adapterCount(BaseListFragment<?> fragment) {
        return ((androidx.recyclerview.widget.RecyclerView) fragment.getView().findViewById(R.id.item_list)).getAdapter().getItemCount();
    }

    /** The badge text the drawer row of that request code shows, or "" when it shows none. */
    private static String badge(NavigationActivity activity, int requestCode) {
        AnimatedExpandableListView list = activity.findViewById(R.id.list_view);
        NavigationAdapter adapter = (NavigationAdapter) list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            View row = null;
            if (adapter.getGroup(g).getItem().getRequestCode() == requestCode) {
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
                return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
            }
        }
        throw new AssertionError("no drawer entry " + requestCode);
    }
}
