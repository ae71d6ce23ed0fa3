/*
 * Shows a tabbed list of species: an "All" tab plus one tab for each conservation status that the
 * database returns, each page a SearchFragment. A MaterialSearchView holds one query for the whole
 * screen. Submitting or closing the search stores the query in searchQuery and filters only the
 * visible page; the page-change listener then reapplies the stored query to each page as it is
 * selected, so every tab shows the same filter. onCreate has to bind the views and open the
 * repository before setupSearchView and setupViewPager, because the adapter reads both. Back
 * closes an open search before it leaves the screen.
 */
package net.mitazo.butterflies.india;

import android.os.Bundle;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.miguelcatalan.materialsearchview.MaterialSearchView;

import java.util.ArrayList;
import java.util.List;

import net.mitazo.butterflies.india.database.RecordDatabase;
import net.mitazo.butterflies.india.enums.IucnStatus;
import net.mitazo.butterflies.india.fragments.SearchFragment;
import net.mitazo.butterflies.india.notification.AppHelper;
import net.mitazo.butterflies.india.notification.AppPreferences;

public class ObservedSpeciesListActivity extends AppCompatActivity {

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private RecordDatabase repository;
    private Toolbar toolbar;
    private MaterialSearchView searchView;
    /**
     * The page that receives queries. setupViewPager sets it and onPageSelected replaces it; it is
     * null before setupViewPager runs, which applySearchQuery guards against.
     */
    private SearchFragment currentFragment;
    /**
     * Stays null until onQueryTextSubmit() or onSearchViewClosed() runs, so a page change before
     * any search passes null to applyFilter.
     */
    private String searchQuery;
    private SpeciesPagerAdapter pagerAdapter;

    private void initViews() {
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
    }

    /**
     * Filters only the page in view; the other pages pick up searchQuery when onPageSelected runs
     * for them.
     */
    private void applySearchQuery(String query) {
        if (currentFragment != null) {
            currentFragment.applyFilter(query);
        }
    }

    private void setupSearchView() {
        searchView = findViewById(R.id.search_view);
        searchView.setCursorDrawable(R.drawable.searchview_cursor);
        searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // The query is stored before it is applied so that pages selected later get the
                // same filter; returning true marks the submit as handled.
                searchQuery = query;
                applySearchQuery(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Text edits do not filter; only onQueryTextSubmit() applies a query.
                return false;
            }
        });
        searchView.setOnSearchViewListener(new MaterialSearchView.SearchViewListener() {
            @Override
            public void onSearchViewShown() {

            }

            @Override
            public void onSearchViewClosed() {
                // Closing resets the query to an empty string rather than null, so the current
                // page is refiltered with "" and later page changes pass "" too.
                searchQuery = "";
                applySearchQuery(searchQuery);
            }
        });

        EditText searchTextView = searchView.findViewById(R.id.searchTextView);
        // The two constants occupy different bits, so adding them equals OR-ing them: the keyboard
        // shows a search action and does not open the full-screen extract editor.
        searchTextView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI + EditorInfo.IME_ACTION_SEARCH);
    }

    /**
     * The adapter must be attached before setupWithViewPager, because tab titles are read from its
     * getPageTitle(). Its constructor queries the repository, so onCreate must set the repository
     * first.
     */
    private void setupViewPager() {
        pagerAdapter = new SpeciesPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        viewPager.setCurrentItem(0);
        // Because createFragment returns the restored fragment after a recreation, the instance
        // held here is the one the pager actually shows.
        currentFragment = (SearchFragment) pagerAdapter.getItem(viewPager.getCurrentItem());
        
        getSupportActionBar().setTitle(R.string.title_section17);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {
                // getItem returns the instance stored in the adapter, not a new one, so the filter
                // reaches the fragment on screen.
                currentFragment = (SearchFragment) pagerAdapter.getItem(position);
                currentFragment.applyFilter(searchQuery);
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (searchView.isSearchOpen()) {
            searchView.closeSearch();
        } else {
            super.onBackPressed();
            AppHelper.applyBackTransition(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_observed_species_list);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        initViews();

        AppPreferences.init(this);

        repository = RecordDatabase.getInstance(this);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        setupSearchView();

        setupViewPager();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        MenuItem item = menu.findItem(R.id.action_search);
        // searchView is assigned in setupSearchView during onCreate, which runs before the options
        // menu is created.
        searchView.setMenuItem(item);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * All fragments are created (or, after a recreation, found) up front and held for the
     * adapter's lifetime. An empty status list leaves only the "All" tab.
     */
    private class SpeciesPagerAdapter extends FragmentPagerAdapter {

        private List<Pair<String, Fragment>> tabs = new ArrayList<>();

        SpeciesPagerAdapter(FragmentManager fm) {
            super(fm);

            // IucnStatus.NONE makes createFragment leave out the "extra" argument, so this page is
            // not limited to one status.
            tabs.add(new Pair<>("All", createFragment(IucnStatus.NONE)));

            List<IucnStatus> statuses = repository.getConservationStatuses();

            for (IucnStatus status : statuses) {
                tabs.add(new Pair<>(status.getLabel(), createFragment(status)));
            }
        }

        /**
         * tabs.size() is read before the new pair is added, so it equals the position the fragment
         * will occupy: "All" gets 0 and the first status gets 1. viewPager must already be bound
         * by initViews, because its id forms part of the tag.
         */
        private Fragment createFragment(IucnStatus status) {
            // After a recreation the fragment manager has restored this page (position tabs.size())
            // under the tag FragmentPagerAdapter gives it, and shows that one.
            Fragment restored = getSupportFragmentManager().findFragmentByTag("android:switcher:" + viewPager.getId() + ":" + tabs.size());
            if (restored != null)
                return restored;
            SearchFragment fragment = (SearchFragment) Fragment.instantiate(ObservedSpeciesListActivity.this, SearchFragment.class.getName());
            Bundle args = new Bundle();
            // For NONE the bundle stays empty and the fragment receives no "extra".
            if (status != IucnStatus.NONE)
                args.putString("extra", status.getCode());
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Position must be in [0, getCount()).
            return tabs.get(position).second;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabs.get(position).first;
        }
    }
}
