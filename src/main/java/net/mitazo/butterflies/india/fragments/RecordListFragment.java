/*
 * Lists records for a category and query taken from the fragment arguments, shown either as a list
 * or as a grid. Both views draw the same items list. loadItems and filterItems first refresh
 * favoriteIds from the database so the heart icons match the saved state. filterItems also applies
 * the name field and match mode from AppPreferences. onViewInflated builds the grid beside the
 * base recyclerView. onItemsUpdated and the menu toggle keep only the view for the current
 * gridMode visible. Tapping a row opens RecordDetailActivity with the record id, and tapping a
 * heart adds the record to the saved set or removes it.
 */
package net.mitazo.butterflies.india.fragments;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.tordanor.materialdesign.widget.font.RobotoTextView;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

import net.mitazo.butterflies.india.NavigationActivity;
import net.mitazo.butterflies.india.R;
import net.mitazo.butterflies.india.RecordDetailActivity;
import net.mitazo.butterflies.india.enums.IucnStatus;
import net.mitazo.butterflies.india.model.SearchCriteria;
import net.mitazo.butterflies.india.notification.AppPreferences;

public class RecordListFragment extends SettingsAwareListFragment<SearchCriteria> {

    /**
     * Comes from the "selectedCategory" argument and is passed to every database query.
     */
    protected String category = "";

    /**
     * Comes from the "extra" argument. When it is non-empty, the IUCN badge is also hidden on
     * every row.
     */
    protected String query = "";

    protected RecyclerView gridView;

    protected RecyclerView.Adapter gridAdapter;

    /**
     * Stays null until onCreateOptionsMenu runs, which is why onItemsUpdated checks it.
     */
    private MenuItem toggleItem;

    /**
     * Starts from the stored view type preference. The toggle changes only this field and the view
     * visibilities.
     */
    private boolean gridMode = false;

    /**
     * Ids of saved records. Bound rows test membership here to choose the full or empty heart.
     */
    protected List<String> favoriteIds;

    @Override
    public void onBeforeNotify() {
        // Reloads the saved ids so rows bound after this see the current favourites.
        loadFavorites();
    }

    @Override
    public List<SearchCriteria> loadItems() {
        loadFavorites();
        // category and query come from getArguments(); both default to empty strings.
        return getDatabase().getRecordsByCategoryAndStatus(category, query);
    }

    @Override
    public List<SearchCriteria> filterItems(String criteria) {
        loadFavorites();
        // The search field and match mode are read on each filter call, so a changed preference
        // applies to the next query.
        AppPreferences appPreferences = AppPreferences.getInstance();
        SearchCriteria.SearchField searchField = appPreferences.getSearchNameType();
        SearchCriteria.MatchType matchType = appPreferences.getSearchMode();

        return getDatabase().queryRecords(category, query, searchField, matchType, criteria);
	}

    @Override
    public RecyclerView.Adapter createAdapter() {
        return new ListRecordAdapter(items);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_toggle_list_views;
    }

    @Override
    protected void onItemsUpdated() {
        if (toggleItem != null) {
            // The toggle is hidden and disabled while there are no items to show.
            toggleItem.setVisible(!items.isEmpty()).setEnabled(!items.isEmpty());
        }

        // Only the view for the current mode may be visible. When items is empty, both views end
        // up hidden.
        if (gridMode) {
            if (gridView != null) {
                gridView.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
            }
            if (recyclerView != null) {
                recyclerView.setVisibility(View.GONE);
            }
        } else {
            if (recyclerView != null) {
                recyclerView.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
            }
            if (gridView != null) {
                gridView.setVisibility(View.GONE);
            }
        }

        // gridAdapter is built over the same items list as the main adapter, so notifyDataSetChanged()
        // is called on it as well whenever items change.
        if (gridAdapter != null) {
            gridAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemAction(View view, int position) {
        // The tag holds the record id set by bindItemView.
        TextView keyView = view.findViewById(R.id.text1);
        String key = String.valueOf(keyView.getTag());

        Intent intent;

        intent = new Intent(getHostActivity(), RecordDetailActivity.class);
        intent.putExtra("key", key);

        // Unlike the category screen, the detail screen is started without a result request.
        launchIntent(intent);
    }

    @Override
    protected void onViewInflated(View view) {
        // The grid adapter wraps the same items list as the list adapter, with selection mode
        // turned off. The base recyclerView must already be set here, because its layout manager
        // is read below.
        gridAdapter = new GridRecordAdapter(items);
        ((UndoAdapter) gridAdapter).setSelectionMode(false);

        gridView = view.findViewById(R.id.item_grid);
        gridView.setAdapter(gridAdapter);
        gridView.setHasFixedSize(true);

        // The cast requires the base recyclerView to use a GridLayoutManager. onDraw is emptied so
        // no lines are painted, but DividerItemDecoration still adds item offsets from its divider
        // drawable.
        gridView.addItemDecoration(new DividerItemDecoration(gridView.getContext(), ((GridLayoutManager)recyclerView.getLayoutManager()).getOrientation()) {
            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                // grid items are drawn without dividers
            }
        });
    }

    protected void loadFavorites() {
        // The list is cleared and refilled rather than appended to, so repeated loads never
        // duplicate ids.
        if (favoriteIds == null) {
            favoriteIds = new ArrayList<String>();
        } else {
            favoriteIds.clear();
        }

        favoriteIds.addAll(getDatabase().getIdList());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // favorite data
        favoriteIds = new ArrayList<>();

        // some defaults
        category = "";
        query = "";

        // A key that is present with a null value leaves the field null rather than "".
        if (getArguments() != null    &&    getArguments().containsKey("selectedCategory")) {
            category = getArguments().getString("selectedCategory");
        }

        if (getArguments() != null    &&    getArguments().containsKey("extra")) {
            query = getArguments().getString("extra");
        }

        // Only the exact value "grid" selects grid mode; any other value means list mode.
        gridMode = AppPreferences.getInstance().getViewType().equals("grid");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The toggle menu is added on top of whatever the base class inflates.
        inflater.inflate(R.menu.menu_list_toggle, menu);

        // list/grid toggle item
        toggleItem = menu.findItem(R.id.action_list_toggle);
        // The icon and title show the mode the user would switch to, so grid mode shows the list
        // icon.
        toggleItem.setIcon(gridMode ? R.drawable.ic_action_view_list : R.drawable.ic_action_view_module);
        toggleItem.setTitle(gridMode ? R.string.menu_show_list : R.string.menu_show_grid);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both branches swap the two views directly, without looking at items. The method returns
        // true for every item and never calls super.
        if (item.getItemId() == R.id.action_list_toggle) {
                if (gridMode) {
                    toggleItem.setIcon(R.drawable.ic_action_view_module);
                    toggleItem.setTitle(R.string.menu_show_grid);
                    gridView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    gridMode = false;
                } else {
                    gridView.setVisibility(View.VISIBLE);

                    recyclerView.setVisibility(View.GONE);
                    toggleItem.setIcon(R.drawable.ic_action_view_list);
                    toggleItem.setTitle(R.string.menu_show_list);
                    gridMode = true;
                }
        }

        return true;
    }

    /**
     * Serves both the list row layout and the grid cell layout, so both must contain these view
     * ids.
     */
    private class RecordHolder extends UndoItemHolder<SearchCriteria> {

        public ImageView imageView;

        public TextView favoriteIcon;
        public ImageView statusView;
        public RobotoTextView subtitleView;

        public RobotoTextView titleView;

        public RecordHolder(View v) {
            super(v);
        }

        @Override
        public void bindViews(View v) {
            imageView = v.findViewById(R.id.image);
            titleView = v.findViewById(R.id.text1);
            subtitleView = v.findViewById(R.id.text2);
            favoriteIcon = v.findViewById(R.id.icon);
            statusView = v.findViewById(R.id.iucn);
        }
    }

    /**
     * Subclasses change the row layout, the subtitle text and how a repeated name is shown through
     * getItemLayoutRes, getSubtitle and setSubtitle.
     */
    private class ListRecordAdapter extends UndoAdapter<SearchCriteria, RecordHolder> {

        public ListRecordAdapter(List<SearchCriteria> items) {
            super(items);
        }

        @Override
        protected int getItemLayoutRes() {
            return R.layout.list_item_record;
        }

        @Override
        protected void bindItemView(final RecordHolder holder) {

            String imageUrl = String.format("file:///android_asset/thumbnails/%s.jpg", holder.item.getRecordId());
            Glide.with(getHostActivity()).load(Uri.parse(imageUrl))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .error(R.drawable.default_icon)
                    .into(holder.imageView);

            holder.titleView.setText(holder.item.getRecordName());
            // The id tag is read by onItemAction and by the heart click handler.
            holder.titleView.setTag(holder.item.getId());

            String subtitle = getSubtitle(holder);
            holder.subtitleView.setText(subtitle);

            holder.favoriteIcon.setText(favoriteIds.contains(holder.item.getId()) ?
                    R.string.fontello_heart_full : R.string.fontello_heart_empty);

            // Example: name "Papilio polytes" with scientific name "Papilio polytes, Papilio
            // romulus" gives subtitle "Papilio polytes", so italicize is true. In the grid, the
            // subtitle becomes "P. polytes", so italicize is false.
            final boolean italicize = holder.item.getRecordName().equalsIgnoreCase(subtitle);
            // The base typeface is reset first because setTypeface(current, NORMAL) keeps whatever
            // style the current typeface already has. Without the reset, italic from an earlier
            // binding would stick.
            holder.titleView.setRobotoTypeface(9);
            holder.subtitleView.setRobotoTypeface(9);

            holder.titleView.setTypeface(holder.titleView.getTypeface(), italicize ? Typeface.ITALIC : Typeface.NORMAL);
            holder.subtitleView.setTypeface(holder.subtitleView.getTypeface(), Typeface.ITALIC);

            if (italicize) {
                // The subtitle text replaces the title, and the subtitle view is hidden: GONE in
                // the list, INVISIBLE in the grid.
                setSubtitle(holder, subtitle);
            } else {
                // A recycled holder may still have the subtitle hidden by setSubtitle.
                holder.subtitleView.setVisibility(View.VISIBLE);
            }

            if (TextUtils.isEmpty(query)) {
                // LEAST_CONCERN and NONE hide the badge; any other status shows its icon.
                holder.statusView.setVisibility(holder.item.getIucnStatus() == IucnStatus.LEAST_CONCERN || holder.item.getIucnStatus() == IucnStatus.NONE ? View.GONE : View.VISIBLE);
                holder.statusView.setImageResource(holder.item.getIucnStatus().getIconRes());
            } else {
                holder.statusView.setVisibility(View.GONE);
            }

            holder.favoriteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The id and title are read from the holder at click time, so they follow
                    // whatever record the holder is bound to then.
                    String id = String.valueOf(holder.titleView.getTag());
                    String title = holder.titleView.getText().toString();

                    int messageResId = R.string.success_add;
                    // Add or remove is decided by comparing the heart text currently shown with
                    // the empty-heart string.
                    if (holder.favoriteIcon.getText().toString().equals(RecordListFragment.this.getString(R.string.fontello_heart_empty))) {
                        getDatabase().addToSaved(id);
                        // The heart text itself is not changed in this handler. It follows
                        // favoriteIds when the row is bound again.
                        favoriteIds.add(id);
                    } else {
                        getDatabase().removeFromSaved(id);
                        // remove(Object) drops the first matching id string.
                        favoriteIds.remove(id);
                        messageResId = R.string.success_remove;
                    }

                    if (adapter != null) {
                        updateEmptyState();

                        if (getHostActivity() instanceof NavigationActivity) {
                            ((NavigationActivity) getHostActivity()).refreshCounts();
                        }

                        // The title is the displayed text, which is the scientific name when
                        // setSubtitle replaced it, and it fills the message's format argument.
                        Snackbar snackbar = Snackbar.make(recyclerView, RecordListFragment.this.getString(messageResId, title), Snackbar.LENGTH_LONG);
                        snackbar.setAction("Action", null);
                        snackbar.show();
                    }
                }
            });
        }

        protected String getSubtitle(RecordHolder holder) {
            String scientificName = holder.item.getScientificName();
            if (scientificName.contains(",")) {
                // ", " is collapsed to "," before splitting, so "Papilio polytes, Papilio romulus"
                // yields "Papilio polytes". A name without a comma is returned unchanged.
                final String[] names = scientificName.replaceAll(", ", ",").split(",");
                scientificName = names[0];
            }

            return scientificName;
        }

        @Override
        public RecordHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // The layout comes from getItemLayoutRes, so the grid subclass can reuse this method.
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(getItemLayoutRes(), viewGroup, false);
            return new RecordHolder(v);
        }

        protected void setSubtitle(RecordHolder holder, String subtitle) {
            holder.titleView.setText(subtitle);
            holder.subtitleView.setVisibility(View.GONE);
        }
    }

    /**
     * Uses the same holder and bind logic with a grid cell layout, a shortened genus, and a hidden
     * subtitle that keeps its space.
     */
    private class GridRecordAdapter extends ListRecordAdapter {

        public GridRecordAdapter(List<SearchCriteria> items) {
            super(items);
        }

        @Override
        protected int getItemLayoutRes() {
            return R.layout.grid_item_record2;
        }

        @Override
        protected String getSubtitle(RecordHolder holder) {
            String scientificName = holder.item.getScientificName();
            if (scientificName.contains(",")) {
                final String[] names = scientificName.replaceAll(", ", ",").split(",");
                scientificName = names[0];
            }

            // Squish genus into an initial
            if (scientificName.contains(" ")) {
                // Only the first two words are kept: "Papilio polytes" and "Papilio polytes
                // romulus" both become "P. polytes".
                String genus = scientificName.split(" ")[0];
                String species = scientificName.split(" ")[1];
                scientificName = genus.substring(0, 1).toUpperCase() + ". " + species;
            }

            return scientificName;
        }

        @Override
        protected void setSubtitle(RecordHolder holder, String subtitle) {
            holder.titleView.setText(subtitle);
            // INVISIBLE keeps the subtitle's space in the cell, unlike GONE in the list layout.
            holder.subtitleView.setVisibility(View.INVISIBLE);
        }
    }
}
