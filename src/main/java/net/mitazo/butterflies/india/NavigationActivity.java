/*
 * Hosts the app's main screen: a navigation drawer whose two-level menu, built in code, either
 * swaps a list fragment into the content area or starts another activity. Menu entries are
 * addressed by a flat position, group * 100 + child + 1, which findFlatPosition produces from an
 * item id, splitPosition decodes, and selectedIndex and the saved instance state keep. onCreate
 * builds the menu before the drawer list, and the drawer list then selects the entry named by the
 * launching intent or by the restored selection. Toolbar search, local push broadcasts and
 * activity results all act on whichever fragment is current. Badge counts are refreshed from the
 * database on later resumes and after pushes.
 */
package net.mitazo.butterflies.india;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import common.base.app.utils.InterstitialHelper;
import com.tracking.core.app.session.AdTracker;

import com.tordanor.materialdesign.widget.AnimatedExpandableListView;
import com.google.android.material.navigation.NavigationView;
import com.miguelcatalan.materialsearchview.MaterialSearchView;

import java.util.ArrayList;
import java.util.List;

import net.mitazo.butterflies.india.adapters.NavigationAdapter;
import net.mitazo.butterflies.india.database.RecordDatabase;
import net.mitazo.butterflies.india.model.MenuItem2;
import net.mitazo.butterflies.india.model.TreeNode;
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
import net.mitazo.butterflies.india.fragments.SettingsAwareListFragment;
import net.mitazo.butterflies.india.fragments.StateListFragment;
import net.mitazo.butterflies.india.notification.AppHelper;
import net.mitazo.butterflies.india.notification.AppPreferences;

public class NavigationActivity extends AppCompatActivity {

    /**
     * The fragment last created by selectItem, which search, push and activity-result handlers act
     * on; it stays null until a fragment entry is first selected.
     */
    private BaseListFragment<?> currentFragment;
    /**
     * Encoded flat position of the selected fragment entry, with -1 meaning none, so the first
     * selectItem call never returns early. It is saved as oldSelection across recreation.
     */
    private int selectedIndex = -1;
    private DrawerLayout drawerLayout;
    private AnimatedExpandableListView expandableListView;
    private ActionBar actionBar;
    private MaterialSearchView searchView;
    private BroadcastReceiver pushReceiver;
    private InterstitialHelper interstitialAd;
    /**
     * Set at the end of onCreate so that the onResume directly after it skips refreshCounts and
     * the interstitial resume.
     */
    private boolean skipNextResume = false;
    /**
     * Prevents a second registration, since both onCreate and onResume call registerPushReceiver.
     */
    private boolean receiverRegistered = false;
    /**
     * Time of the last back press that showed the exit toast; starting at 0 makes the first press
     * always show it.
     */
    private long lastBackPressTime = 0L;
    private Toast exitToast;
    private AdTracker adTracker;
    private RecordDatabase database;
    private NavigationView navigationView;
    private Handler handler;
    private Toolbar toolbar;

    /**
     * Top-level menu groups; a group's index in this list is the group part of every encoded
     * position.
     */
    private List<TreeNode> menuItems;
    private NavigationAdapter menuAdapter;


    private void postFragment(Fragment frag){
        // Posting defers the transaction until the current callback has finished, instead of
        // running it inside it.
        handler.post(new NavigationActivity.PostFragmentRunnable(frag));
    }

    private void applySearchQuery(String query) {
        // Does nothing before any fragment has been selected.
        if(currentFragment != null){
            currentFragment.applyFilter(query);
        }
    }

    // Positions are encoded as group * 100 + child + 1
    private int findFlatPosition(int menuId) {
        // foundGroup and childPos record a child match, and the outer loop keeps going after it.
        // An id found nowhere leaves both at 0 and encodes to 1, the first group. With the built
        // menu, id 17 is child 3 of group 1, giving 1 * 100 + 3 + 1 = 104.
        int foundGroup = 0;
        int childPos = 0;
        for (int g = 0; g < menuItems.size(); g++) {
            TreeNode node = menuItems.get(g);

            // A group with children is searched only through its children; the group's own id is
            // never compared.
            if (!node.getChildren().isEmpty()) {
                int c = 0;
                for (TreeNode child : node.getChildren()) {
                    if (child.getItem().getRequestCode() == menuId) {
                        foundGroup = g;
                        childPos = c;
                        break;
                    }
                    c++;
                }
            } else if (node.getItem().getRequestCode() == menuId) {
                // A leaf group matches on its own id and returns at once. Home's 16 gives 1, and
                // the notifications leaf at index 7 gives 701.
                return g * 100 + childPos + 1;
            }
        }
        return foundGroup * 100 + childPos + 1;
    }

    private MenuItem2 getItemAtPosition(int menuId) {
        // The id goes through the encoding and back to locate its node, so an unknown id yields
        // the first group's item.
        int expandablePos = findFlatPosition(menuId);

        Pair<Integer, Integer> groupAndChild = splitPosition(expandablePos);

        int group = groupAndChild.first;
        int child = groupAndChild.second;

        TreeNode groupNode = menuItems.get(group);

        TreeNode node;
        // Only a parent's children are indexed by the child part; for a leaf group, the decoded
        // child is ignored.
        if (!groupNode.getChildren().isEmpty()) {
            node = groupNode.getChildren().get(child);
        } else {
            node = groupNode; // leaf, no children
        }

        return node.getItem();
    }


    private List<TreeNode> buildMenuItems() {
        // The badge counts here come from the database and preferences, so database must be
        // assigned and AppPreferences initialised before this runs.
        AppPreferences prefs = AppPreferences.getInstance();
        List<TreeNode> menuItems = new ArrayList<>();
        MenuItem2 item;
        TreeNode leaf;
        // ==================== Section 16: Home ====================
        item = new MenuItem2(R.string.material_icon_home, R.string.title_section16, 0, true, 16, MenuItem2.Target.FRAGMENT, HomeFragment.class, "");
        menuItems.add(new TreeNode(item));

        // ==================== Parent section 1 ====================
        TreeNode parent = new TreeNode(new MenuItem2(R.string.material_icon_account, R.string.parent_title_section1, 0, true, 0, MenuItem2.Target.PARENT, null, ""));
        // Section 2: Favorites
        leaf = new TreeNode(new MenuItem2(R.string.material_icon_heart, R.string.title_section2, database.getSavedRecords().size(), false, 2, MenuItem2.Target.FRAGMENT, FavoritesFragment.class, ""));
        parent.getChildren().add(leaf);
        // Section 6: Check Lists
        leaf = new TreeNode(new MenuItem2(R.string.material_icon_check_list, R.string.title_section6, database.getGroupTotal(), false, 6, MenuItem2.Target.FRAGMENT, CheckListFragment.class, ""));
        parent.getChildren().add(leaf);

        // Section 7: Locations
        leaf = new TreeNode(new MenuItem2(R.string.material_icon_location, R.string.title_section7, database.getHotspotCount(), false, 7, MenuItem2.Target.FRAGMENT, LocationListFragment.class, ""));
        parent.getChildren().add(leaf);

        // Section 17: Observed species
        leaf = new TreeNode(new MenuItem2(R.string.material_icon_record, MenuItem2.Size.LARGE, R.string.title_section17, database.getSpeciesCount(""), false, 17, MenuItem2.Target.CALLBACK_ACTIVITY, ObservedSpeciesListActivity.class, "", 110));
        parent.getChildren().add(leaf);

        menuItems.add(parent);

        // ==================== Parent section 0: Lists ====================
        parent = new TreeNode(new MenuItem2(R.string.material_icon_list, R.string.parent_title_section0, 0, true, 0, MenuItem2.Target.PARENT, null, ""));
        leaf = new TreeNode(new MenuItem2(R.string.material_icon_record, MenuItem2.Size.LARGE, R.string.title_section1, 0, true, 1, MenuItem2.Target.FRAGMENT, CategoryListFragment2.class, ""));
        parent.getChildren().add(leaf);

        leaf = new TreeNode(new MenuItem2(R.string.material_icon_state_records, R.string.title_section4, prefs.getStateCount(), false, 4, MenuItem2.Target.FRAGMENT, StateListFragment.class, ""));
        parent.getChildren().add(leaf);

        leaf = new TreeNode(new MenuItem2(R.string.material_icon_language, R.string.title_section3, 0, true, 3, MenuItem2.Target.FRAGMENT, CategoryListFragment.class, ""));
        parent.getChildren().add(leaf);
        menuItems.add(parent);

        // ==================== Section 14: Nearby ====================
        item = new MenuItem2(R.string.material_icon_nearby, R.string.title_section21, 0, true, 14, MenuItem2.Target.FRAGMENT, HotspotListFragment.class, "");
        menuItems.add(new TreeNode(item));

        // ==================== Section 13 ====================
        item = new MenuItem2(R.string.material_icon_id_record, MenuItem2.Size.SMALL, R.string.parent_title_section2, 0, true, 13, MenuItem2.Target.FRAGMENT, SearchMenuFragment.class, "selectedCategory=13");
        menuItems.add(new TreeNode(item));

        // ==================== Section 9: Blog ====================
        item = new MenuItem2(R.string.material_icon_blogger, MenuItem2.Size.REGULAR, R.string.parent_title_section4, 0, true, 9, MenuItem2.Target.FRAGMENT, BlogPostListFragment.class, "");
        menuItems.add(new TreeNode(item));

        // ==================== Section 18 ====================
        item = new MenuItem2(R.string.material_icon_exit_app, MenuItem2.Size.SMALL, R.string.parent_title_section3, 0, true, 18, MenuItem2.Target.FRAGMENT, SearchMenuFragment.class, "selectedCategory=18");
        menuItems.add(new TreeNode(item));

        // ==================== Section 5: Notifications ====================
        leaf = new TreeNode(new MenuItem2(R.string.material_icon_bell, R.string.title_section5, database.getUnreadNotificationCount(), false, 5, MenuItem2.Target.FRAGMENT, NotificationListFragment.class, ""));
        menuItems.add(leaf);

        // ==================== Section 8: Contributors ====================
        leaf = new TreeNode(new MenuItem2(R.string.material_icon_account_multiple, R.string.title_section8, prefs.getContributorCount(), false, 8, MenuItem2.Target.FRAGMENT, ContributorListFragment.class, ""));
        menuItems.add(leaf);

        // ==================== Section 10: Settings ====================
        leaf = new TreeNode(new MenuItem2(R.string.material_icon_settings, R.string.title_section10, 0, true, 10, MenuItem2.Target.CALLBACK_ACTIVITY, SettingsActivity.class, "", 101));
        menuItems.add(leaf);

        // ==================== Section 11: About Us ====================
        leaf = new TreeNode(new MenuItem2(R.string.material_icon_about, R.string.title_section11, 0, true, 11, MenuItem2.Target.ACTIVITY, AboutUsActivity.class, ""));
        menuItems.add(leaf);

        return menuItems;
    }


    private BaseListFragment<?> createFragment(MenuItem2 item) {
        // The target class must extend BaseListFragment, or this cast throws.
        BaseListFragment<?> fragment = (BaseListFragment<?>) Fragment.instantiate(this, item.getTargetClass().getName());
        // An empty url leaves the fragment without arguments.
        if (!TextUtils.isEmpty(item.getUrl())) {
            // Argument given as "key=value"
            Bundle args = new Bundle();
            // For example, selectedCategory=13 becomes the string argument selectedCategory with
            // value 13; this is what tells the two SearchMenuFragment entries apart.
            String[] parts = item.getUrl().split("=");
            args.putString(parts[0], parts[1]);
            fragment.setArguments(args);
        }
        return fragment;
    }


    /**
     * Reverses the encoding. 104 gives (1, 3) and a leaf group's 301 gives (3, 0). Java's signed
     * remainder turns -1 (nothing selected) into child -2, which is clamped to 0, so it decodes to
     * (0, 0).
     */
    private Pair<Integer, Integer> splitPosition(int flatPos) {
        // For example, 701 splits into group 7 and child 0.
        int groupPos = flatPos / 100;
        int childPos = flatPos % 100 - 1;
        if(childPos < 0){
            childPos = 0;
        }
        return new Pair<>(groupPos, childPos);
    }

    private class PostFragmentRunnable implements Runnable {
        private final Fragment frag;

        public PostFragmentRunnable(Fragment frag) {
            this.frag = frag;
        }

        @Override
        public void run() {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            // Replaces whatever the content container holds, so only one menu fragment is shown at
            // a time.
            fragmentTransaction.replace(R.id.content_navigation, frag);
            // Allows the commit even after the activity's state has been saved, which a
            // late-running posted runnable can hit; fragment state changed at that point is not
            // kept.
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    private void setupExpandableList(Bundle savedInstance) {
        // The drawer's list and its header stats are looked up inside the navigation view's drawer
        // container.
        View headerContainer = navigationView.findViewById(R.id.drawer_container);

        // Header stats are filled only here; refreshCounts updates menu badges but not these
        // views.
        updateStatCounts();

        menuAdapter = new NavigationAdapter(this);
        // refreshCounts changes counts on items in menuItems and then calls notifyDataSetChanged
        // on this adapter.
        menuAdapter.setGroups(menuItems);
        expandableListView = (AnimatedExpandableListView) headerContainer.findViewById(R.id.list_view);
        expandableListView.setAdapter(menuAdapter);
        expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id) {
                TreeNode node = menuItems.get(groupPosition);
                // A leaf group acts as a menu entry, encoded as findFlatPosition does
                // (groupPosition * 100 + 1). A group with children only toggles open or closed.
                if (node.getChildren().isEmpty()) {
                    ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(Gravity.START);
                    selectItem(groupPosition * 100 + 1, node.getItem());
                } else {
                    // The group row's tag is the adapter's ViewHolder, and its expand label is
                    // switched to match the new state.
                    NavigationAdapter.ViewHolder holder = (NavigationAdapter.ViewHolder) view.getTag();
                    if (expandableListView.isGroupExpanded(groupPosition)) {
                        expandableListView.collapseGroupWithAnimation(groupPosition);
                        holder.expand.setText(getString(R.string.material_icon_expand));
                    } else {
                        expandableListView.expandGroupWithAnimation(groupPosition);
                        holder.expand.setText(getString(R.string.material_icon_collapse));
                    }
                }
                // Returning true consumes the click, so the list's own expand or collapse does not
                // run on top of the animated one.
                return true;
            }
        });
        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
                ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(Gravity.START);
                final MenuItem2 item = menuItems.get(groupPosition).getChildren().get(childPosition).getItem();
                // An entry whose request code is 0 is started for result using its extra value,
                // and no selection is recorded.
                if (item.getRequestCode() == 0) {
                    startActivityForResult(new Intent(NavigationActivity.this, item.getTargetClass()), item.getExtra());
                    expandableListView.setSelectedChild(groupPosition, childPosition, true);
                    return false;
                }
                // For example, group 2, child 1 encodes to 202.
                final int position = groupPosition * 100 + childPosition + 1;
                // The selection happens only inside onAdClosed, so the fragment swap waits until
                // the helper calls back.
                interstitialAd.showAd(new InterstitialHelper.Callback() {
                    @Override
                    public void onAdClosed() {
                        selectItem(position, item);
                    }
                }, true);
                return false;
            }
        });
        // drawerTag defaults to 16, the Home entry, which encodes to position 1.
        selectInitialItem(getIntent().getIntExtra("drawerTag", 16), savedInstance);
    }

    private void createPushReceiver() {
        pushReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the pushNotification action is handled; any other intent is ignored.
                if (intent != null && "pushNotification".equals(intent.getAction())) {
                    if (currentFragment != null && currentFragment instanceof NotificationListFragment) {
                        // Reapplying an empty filter makes the notification list reload.
                        currentFragment.applyFilter("");
                    } else if (currentFragment != null && currentFragment instanceof HomeFragment) {
                        ((HomeFragment) currentFragment).refreshIfAdded();
                    }
                    // Counts are refreshed on every push, whatever fragment is showing.
                    refreshCounts();
                }
            }
        };
    }

    private void updateStatCounts() {
        TextView recordsView = (TextView) findViewById(R.id.number_of_records);
        TextView categoriesView = (TextView) findViewById(R.id.number_of_categories);
        TextView languagesView = (TextView) findViewById(R.id.number_of_languages);
        TextView contributorsView = (TextView) findViewById(R.id.number_of_contributors);
        AppPreferences prefs = AppPreferences.getInstance();
        recordsView.setText(String.valueOf(prefs.getRecordCount()));
        categoriesView.setText(String.valueOf(prefs.getCategoryCount()));
        // The language stat is the size of the sorted language list, not a stored count.
        languagesView.setText(String.valueOf(AppHelper.getSortedLanguages().size()));
        contributorsView.setText(String.valueOf(prefs.getContributorCount()));
    }

    private void setupSearchView() {
        searchView = (MaterialSearchView) findViewById(R.id.search_view);
        searchView.setCursorDrawable(R.drawable.searchview_cursor);
        searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                applySearchQuery(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Returning false leaves typing to the view's default handling; filtering happens
                // only on submit.
                return false;
            }
        });
        searchView.setOnSearchViewListener(new MaterialSearchView.SearchViewListener() {
            @Override
            public void onSearchViewShown() {}

            @Override
            public void onSearchViewClosed() {
                // Closing the search clears any filter by applying an empty query.
                applySearchQuery("");
            }
        });
        // No extract UI, search action
        ((EditText) searchView.findViewById(R.id.searchTextView)).setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_SEARCH);
    }

    private void registerPushReceiver() {
        if (pushReceiver == null) {
            return;
        }
        if (receiverRegistered) {
            return;
        }
        // The action matches the one onReceive checks; through LocalBroadcastManager, only
        // broadcasts sent inside this app's process arrive.
        IntentFilter filter = new IntentFilter("pushNotification");
        filter.addCategory("android.intent.category.DEFAULT");
        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver, filter);
        receiverRegistered = true;
    }

    private void unregisterPushReceiver() {
        if (pushReceiver == null) {
            return;
        }
        // Resetting the flag lets the next onResume register again.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
        receiverRegistered = false;
    }

    private void selectItem(int position, MenuItem2 item) {
        // Tapping the entry that is already selected does nothing, so the fragment is not
        // recreated.
        if (position == selectedIndex) {
            return;
        }
        int id = item.getRequestCode();
        // With nothing selected, -1 decodes to (0, 0), the first group.
        Pair<Integer, Integer> oldPos = splitPosition(selectedIndex);
        Pair<Integer, Integer> newPos = splitPosition(position);
        if (item.getTarget() == MenuItem2.Target.ACTIVITY) {
            // Activity targets leave currentFragment and selectedIndex unchanged, so the same
            // entry can be opened again.
            AppHelper.startActivityWithTransition(this, new Intent(this, item.getTargetClass()));
        } else if (item.getTarget() == MenuItem2.Target.CALLBACK_ACTIVITY) {
            // The item's extra value is the request code that onActivityResult later receives.
            AppHelper.startActivityForResultWithTransition(this, new Intent(this, item.getTargetClass()), item.getExtra());
        } else {
            currentFragment = createFragment(item);
            postFragment(currentFragment);
            actionBar.setDisplayShowHomeEnabled(true);
            // Entries 1 and 3 show a title different from their menu label; every other fragment
            // entry uses its own title resource.
            if (id == 1) {
                getSupportActionBar().setTitle(R.string.title_section9);
            } else if (id != 3) {
                getSupportActionBar().setTitle(item.getTitleRes());
            } else {
                getSupportActionBar().setTitle(R.string.title_section14);
            }
            expandableListView.setSelectedChild(newPos.first, newPos.second, true);
            // Only fragment entries are recorded as the selection that onSaveInstanceState keeps.
            selectedIndex = position;
            return;
        }
        // Activities keep the previous selection highlighted
        expandableListView.setSelectedChild(oldPos.first, oldPos.second, true);
    }

    public void selectInitialItem(int menuId, Bundle savedInstance) {
        // For example, drawerTag 6 encodes to 102, so group 1 is expanded and its child 1 is
        // selected.
        int position = findFlatPosition(menuId);
        if (savedInstance != null) {
            // A saved selection overrides the intent's drawerTag, so a recreated activity comes
            // back to the entry it was showing.
            int oldSelection = savedInstance.getInt("oldSelection", -1);
            if (oldSelection > -1) {
                position = oldSelection;
            }
        }
        Pair<Integer, Integer> groupAndChild = splitPosition(position);
        TreeNode groupNode = menuItems.get(groupAndChild.first);
        MenuItem2 item;
        if (groupNode.getChildren().isEmpty()) {
            item = groupNode.getItem();
        } else {
            // The parent is expanded so that the selected child is visible in the list.
            expandableListView.expandGroup(groupAndChild.first);
            item = groupNode.getChildren().get(groupAndChild.second).getItem();
        }
        selectItem(position, item);
    }

    public void refreshCounts() {
        if (menuItems == null) {
            // Builds the menu if it does not exist yet, so the lookups below always have groups to
            // search.
            menuItems = buildMenuItems();
        }
        // Each badge item is found again by id on every call rather than being cached.
        MenuItem2 favorites = getItemAtPosition(2);
        if (favorites != null) {
            favorites.setCount(database.getSavedRecords().size());
        }
        MenuItem2 checkLists = getItemAtPosition(6);
        if (checkLists != null) {
            checkLists.setCount(database.getGroupTotal());
        }
        MenuItem2 locations = getItemAtPosition(7);
        if (locations != null) {
            locations.setCount(database.getHotspotCount());
        }
        MenuItem2 observed = getItemAtPosition(17);
        if (observed != null) {
            observed.setCount(database.getSpeciesCount(""));
        }
        MenuItem2 notifications = getItemAtPosition(5);
        if (notifications != null) {
            notifications.setCount(database.getUnreadNotificationCount());
        }
        // Redraws the drawer so the new counts show.
        menuAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 100 carries the id of a record removed elsewhere; the current fragment is cast to
        // FavoritesFragment to drop it from the list.
        if (requestCode == 100 && resultCode == RESULT_OK && data != null) {
            String removedId = data.getStringExtra("removeRecordId");
            Log.e("NavActivity", "returned value = " + removedId);
            if (removedId != null) {
                ((FavoritesFragment) currentFragment).removeFavorite(removedId);
            }
        } else if (requestCode == 101 && resultCode == RESULT_OK) {
            // After code 101, fragments that depend on settings reload by reapplying an empty
            // filter.
            if (currentFragment != null && (currentFragment instanceof SettingsAwareListFragment
                    || currentFragment instanceof FavoritesFragment
                    || currentFragment instanceof HotspotListFragment)) {
                currentFragment.applyFilter("");
            }
        } else if ((requestCode == 107 || requestCode == 108) && resultCode == RESULT_OK) {
            // Home and the counts are refreshed only when Home is the current fragment.
            if (currentFragment != null && currentFragment instanceof HomeFragment) {
                ((HomeFragment) currentFragment).refreshIfAdded();
                refreshCounts();
            }
        } else if (requestCode == 102 && resultCode == RESULT_OK && data != null) {
            // Codes 102 and 103 both reload a showing check list and differ only in the toast
            // text.
            if (currentFragment == null || !(currentFragment instanceof CheckListFragment)) {
                return;
            }
            currentFragment.applyFilter("");
            Toast.makeText(this, getString(R.string.message_checklist_add_success), Toast.LENGTH_SHORT).show();
        } else if (requestCode == 103 && resultCode == RESULT_OK && data != null) {
            if (currentFragment == null || !(currentFragment instanceof CheckListFragment)) {
                return;
            }
            currentFragment.applyFilter("");
            Toast.makeText(this, getString(R.string.message_checklist_update_success), Toast.LENGTH_SHORT).show();
        } else if (requestCode == 109 && resultCode == RESULT_OK && data != null) {
            // Code 109 removes a returned location id, but only while the location list is
            // showing.
            String removedId = data.getStringExtra("removeRecordId");
            Log.e("NavActivity", "returned value = " + removedId);
            if (removedId != null && currentFragment instanceof LocationListFragment) {
                ((LocationListFragment) currentFragment).removeLocation(removedId);
            }
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout layout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back first closes the search box, then the drawer, and only then takes part in the exit
        // confirmation.
        if (searchView.isSearchOpen()) {
            searchView.closeSearch();
        } else if (layout.isDrawerOpen(Gravity.START)) {
            layout.closeDrawer(Gravity.START);
        } else if (lastBackPressTime < System.currentTimeMillis() - 4000L) {
            exitToast = Toast.makeText(this, getString(R.string.confirm_exit), Toast.LENGTH_LONG);
            exitToast.show();
            lastBackPressTime = System.currentTimeMillis();
        } else {
            if (exitToast != null) {
                // The pending exit toast is cancelled so it does not linger after the activity is
                // gone.
                exitToast.cancel();
            }
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigation);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar must be set as the action bar before getSupportActionBar is read below.
        setSupportActionBar(toolbar);
        // Created on the main thread, so posted fragment transactions run on its looper.
        handler = new Handler();
        // Preferences must be initialised before buildMenuItems and updateStatCounts call
        // getInstance.
        AppPreferences.init(this);
        interstitialAd = new InterstitialHelper(getString(R.string.inters_admob_key), this, 10L);
        // The database must be assigned before buildMenuItems reads badge counts from it.
        database = RecordDatabase.getInstance(this);
        adTracker = new AdTracker(this);
        actionBar = getSupportActionBar();
        // The menu must exist before setupExpandableList gives it to the adapter and selects from
        // it.
        menuItems = buildMenuItems();
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        // Syncs the toolbar's drawer indicator with the drawer's current open state.
        toggle.syncState();
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        createPushReceiver();
        registerPushReceiver();
        setupSearchView();
        // Runs after the other setup steps because it needs navigationView, handler, actionBar and
        // the interstitial helper, and it selects the initial entry.
        setupExpandableList(savedInstanceState);
        skipNextResume = true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        MenuItem item = menu.findItem(R.id.action_search);
        // searchView is assigned in onCreate, which runs before the options menu is created.
        searchView.setMenuItem(item);
        return true;
    }

    @Override
    protected void onPause() {
        // Pairs with the registration in onResume, so pushes are handled only while the activity
        // is in the foreground.
        unregisterPushReceiver();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerPushReceiver();
        // Starts a notification sync whenever AppHelper reports a long sync is due, including on
        // the first resume.
        if (AppHelper.isLongSyncDue()) {
            AppHelper.runNotificationSync(this);
        }
        adTracker.resume();
        // Any exception from the refresh is logged by message only, and the rest of onResume is
        // abandoned.
        try {
            // The first resume follows onCreate, where everything is fresh
            if (skipNextResume) {
                skipNextResume = false;
                return;
            }
            refreshCounts();
            interstitialAd.resume();
        } catch (Exception e) {
            Log.e("NavActivity", "onResume - " + e.getMessage());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the encoded selection, which selectInitialItem reads back on recreation.
        outState.putInt("oldSelection", selectedIndex);
    }

    @Override
    protected void onStart() {
        super.onStart();
        adTracker.start();
    }

}
