/*
 * Shows the records of one category in tabs: an "All" tab plus one tab for each conservation
 * status from the database, each page a RecordListFragment. onCreate reads the "key" extra, looks
 * up the Category, and then builds the pager, which passes the category key and an optional status
 * code to every page. The search view keeps a single query that is applied to the visible page on
 * submit or close, and reapplied to each page as it is selected. Back closes an open search first.
 */
package net.mitazo.butterflies.india;

import android.os.Bundle;
import android.text.TextUtils;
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
import net.mitazo.butterflies.india.model.Category;
import net.mitazo.butterflies.india.fragments.RecordListFragment;
import net.mitazo.butterflies.india.notification.AppHelper;
import net.mitazo.butterflies.india.notification.AppPreferences;

public class RecordCategoryDetailActivity extends AppCompatActivity {

    private ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * Stays null when the "key" extra is missing or empty; the title then falls back to a string
     * resource and the pages receive "" as selectedCategory.
     */
    private Category category;
    private RecordDatabase repository;
    private Toolbar toolbar;
    private MaterialSearchView searchView;
    /**
     * Stays null until onQueryTextSubmit() or onSearchViewClosed() runs, so a page change before
     * any search passes null to applyFilter.
     */
    private String searchQuery;
    /**
     * The page that receives queries. It is replaced in onPageSelected and is null before
     * setupViewPager, which applySearchQuery checks for.
     */
    private RecordListFragment currentFragment;
    private CategoryPagerAdapter pagerAdapter;

    private void initViews() {
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
    }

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
                // The query is stored first so that pages selected later are filtered the same
                // way; true marks the submit as handled.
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
                // Closing clears the filter with "" rather than null, and later page changes pass
                // "" as well.
                searchQuery = "";
                applySearchQuery(searchQuery);
            }
        });

        EditText searchTextView = searchView.findViewById(R.id.searchTextView);
        // The flags use separate bits, so the sum is their OR: a search action key and no
        // full-screen extract editor.
        searchTextView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI + EditorInfo.IME_ACTION_SEARCH);
    }

    /**
     * The adapter must be attached before setupWithViewPager so tabs take their titles from
     * getPageTitle().
     */
    private void setupViewPager() {
        pagerAdapter = new CategoryPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        viewPager.setCurrentItem(0);
        // Position 0 is the "All" tab, and the instance held by the adapter is the one the pager
        // shows.
        currentFragment = (RecordListFragment) pagerAdapter.getItem(viewPager.getCurrentItem());

        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar() is non-null here because setSupportActionBar ran in onCreate.
        actionBar.setTitle(category != null ? category.getTitle() : getString(R.string.title_section1));

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {
                // getItem returns the held instance, so the stored query filters the fragment that
                // is actually on screen.
                currentFragment = (RecordListFragment) pagerAdapter.getItem(position);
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
        setContentView(R.layout.activity_category_detail);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        initViews();

        AppPreferences.init(this);

        repository = RecordDatabase.getInstance(this);

        String key = getIntent().getStringExtra("key");

        // The category is loaded before setupViewPager because createFragment reads it when the
        // adapter is constructed.
        if (!TextUtils.isEmpty(key)) {
            category = repository.getGallery(key);
        }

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
     * Builds every tab once, in its constructor, and keeps the fragments for its lifetime;
     * position i maps to tabs.get(i). An empty status list leaves only the "All" tab.
     */
    private class CategoryPagerAdapter extends FragmentPagerAdapter {

        private List<Pair<String, Fragment>> tabs = new ArrayList<>();

        CategoryPagerAdapter(FragmentManager fm) {
            super(fm);

            // NONE means createFragment adds no "extra", so this page is limited by category only.
            tabs.add(new Pair<>(getString(R.string.label_all), createFragment(IucnStatus.NONE)));

            List<IucnStatus> statuses = repository.getConservationStatuses();

            for (IucnStatus status : statuses) {
                tabs.add(new Pair<>(status.getLabel(), createFragment(status)));
            }
        }

        /**
         * Creates a new fragment on every call. "selectedCategory" is always set, to "" when there
         * is no category, and "extra" only for statuses other than NONE.
         */
        private Fragment createFragment(IucnStatus status) {
            RecordListFragment fragment = (RecordListFragment) Fragment.instantiate(RecordCategoryDetailActivity.this, RecordListFragment.class.getName());
            Bundle args = new Bundle();
            args.putString("selectedCategory", category == null ? "" : category.getKey());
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
            return tabs.get(position).second;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabs.get(position).first;
        }
    }
}
