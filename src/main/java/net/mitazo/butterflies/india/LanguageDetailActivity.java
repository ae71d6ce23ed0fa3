/*
 * Shows one language's list of regional names in a LanguageListFragment and filters it from a
 * MaterialSearchView in the toolbar. onCreate reads the "key" extra, titles the bar from
 * Language.fromName(key), builds the search view, then adds or reuses the fragment and keeps it in
 * listFragment. The search listeners and onCreateOptionsMenu depend on both fields being set there
 * first. Back and the up arrow share one path, which closes an open search before leaving.
 */
package net.mitazo.butterflies.india;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.miguelcatalan.materialsearchview.MaterialSearchView;

import net.mitazo.butterflies.india.enums.Language;
import net.mitazo.butterflies.india.fragments.LanguageListFragment;
import net.mitazo.butterflies.india.notification.AppHelper;
import net.mitazo.butterflies.india.notification.AppPreferences;

/**
 * Regional names of the language named by the "key" extra, handed to LanguageListFragment as its
 * "language" argument. The search view filters that list.
 */
public class LanguageDetailActivity extends AppCompatActivity {

    /**
     * Set in setupSearchView, so onBackPressed and onCreateOptionsMenu rely on onCreate having
     * run.
     */
    private MaterialSearchView searchView;
    private LanguageListFragment listFragment;

    /**
     * The list is filtered only on submit. onQueryTextChange returns false, leaving typed text to
     * the search view's own handling without touching the list.
     */
    private void setupSearchView() {
        searchView = findViewById(R.id.search_view);
        searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                listFragment.applyFilter(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        searchView.setOnSearchViewListener(new MaterialSearchView.SearchViewListener() {
            @Override
            public void onSearchViewShown() {

            }

            @Override
            public void onSearchViewClosed() {
                // Closing the search reloads the list unfiltered by passing an empty filter.
                listFragment.applyFilter("");
            }
        });
    }

    @Override
    public void onBackPressed() {
        // With the search open, Back only closes it, which also fires onSearchViewClosed and
        // clears the filter; the activity stays.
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
        setContentView(R.layout.activity_language_detail);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        AppPreferences.init(this);

        String key = getIntent().getStringExtra("key");

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(Language.fromName(key).getDisplayName());
        }

        setupSearchView();

        // After a recreation the fragment manager already holds the fragment, so no second one is
        // stacked on top. Either way listFragment points at the one in the container.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.language_detail_container);
        if (fragment == null) {
            fragment = Fragment.instantiate(this, LanguageListFragment.class.getName());
            Bundle args = new Bundle();
            args.putString("language", key);
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.language_detail_container, fragment)
                    .commit();
        }
        listFragment = (LanguageListFragment) fragment;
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
            // Up goes through onBackPressed, so it too closes an open search first.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
