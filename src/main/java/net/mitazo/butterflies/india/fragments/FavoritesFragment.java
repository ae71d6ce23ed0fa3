/*
 * Shows the user's saved records as a swipeable list and keeps it in step with the database.
 * loadItems reads the saved records, and filterItems re-runs a database query limited to saved
 * ids, using the search field and match mode from the app preferences. The adapter binds each
 * row's thumbnail, names and IUCN badge, and persists a swipe removal by deleting that id from the
 * saved set. A tap reads the record id back from the row's title tag and opens the detail screen
 * for a result; removeFavorite drops an entry from the in-memory list by id.
 */
package net.mitazo.butterflies.india.fragments;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.tordanor.materialdesign.widget.font.RobotoTextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import net.mitazo.butterflies.india.R;
import net.mitazo.butterflies.india.RecordDetailActivity;
import net.mitazo.butterflies.india.enums.IucnStatus;
import net.mitazo.butterflies.india.model.SearchCriteria;
import net.mitazo.butterflies.india.notification.AppPreferences;

public class FavoritesFragment extends BaseListFragment<SearchCriteria> {

    /**
     * Holds the row's views, which bindViews looks up once so that bindItemView can fill them
     * without searching the layout again.
     */
    private class FavoriteViewHolder extends UndoItemHolder<SearchCriteria> {

        public CircleImageView image;
        public RobotoTextView title;
        public RobotoTextView subtitle;
        public TextView iconView;
        public ImageView iucnBadge;


        public FavoriteViewHolder(View view) {
            super(view);
        }

        @Override
        public void bindViews(View view) {
            image = (CircleImageView) view.findViewById(R.id.image);
            title = (RobotoTextView) view.findViewById(R.id.text1);
            subtitle = (RobotoTextView) view.findViewById(R.id.text2);
            iconView = (TextView) view.findViewById(R.id.icon);
            iucnBadge = (ImageView) view.findViewById(R.id.iucn);
        }
    }

    /**
     * Rows are keyed by the record id through getItemKey, and onItemRemoved turns a removal into a
     * database delete of that id.
     */
    private class FavoriteAdapter extends UndoAdapter<SearchCriteria, FavoriteViewHolder> {

        public FavoriteAdapter(List<SearchCriteria> items) {
            super(items);
        }

        @Override
        protected String getItemKey(SearchCriteria item) {
            return item.getId();
        }

        @Override
        public FavoriteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The layout comes from getItemLayoutRes; attachToRoot is false because the
            // RecyclerView adds the row to its parent itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(getItemLayoutRes(), parent, false);
            return new FavoriteViewHolder(view);
        }

        @Override
        protected void onItemRemoved(SearchCriteria item) {
            getDatabase().removeFromSaved(item.getId());
        }

        @Override
        protected void bindItemView(FavoriteViewHolder holder) {
            String picUrl = String.format("file:///android_asset/thumbnails/%s.jpg", holder.item.getRecordId());
            Glide.with(getHostActivity()).load(Uri.parse(picUrl))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .error(R.drawable.default_icon)
                    .into(holder.image);
            holder.title.setText(holder.item.getRecordName());
            // The tag carries the favourite's id so that onItemAction can recover it from the
            // tapped view alone.
            holder.title.setTag(holder.item.getId());
            // Only the first of several comma-separated names is shown
            String scientificName = holder.item.getScientificName();
            // Example: "Papilio demoleus, P. erithonius" becomes "Papilio demoleus,P. erithonius"
            // and then "Papilio demoleus"; a comma without a following space is split the same
            // way.
            if (scientificName.contains(",")) {
                scientificName = scientificName.replaceAll(", ", ",");
                scientificName = scientificName.split(",")[0];
            }
            holder.subtitle.setText(scientificName);
            // The setTypeface calls below pass in the current typeface, so they must come after
            // this call to add italic on top of the Roboto face.
            holder.title.setRobotoTypeface(9);
            holder.subtitle.setRobotoTypeface(9);
            // When the common name equals the scientific name, ignoring case, the title itself is
            // italic and the subtitle is hidden on the next lines, so the name is not shown twice.
            holder.title.setTypeface(holder.title.getTypeface(), holder.item.getRecordName().equalsIgnoreCase(scientificName) ? Typeface.ITALIC : Typeface.NORMAL);
            holder.subtitle.setTypeface(holder.subtitle.getTypeface(), Typeface.ITALIC);
            holder.subtitle.setVisibility(holder.item.getRecordName().equalsIgnoreCase(scientificName) ? View.GONE : View.VISIBLE);
            // getIucnStatus() must be non-null. The badge is hidden for LEAST_CONCERN and NONE.
            holder.iucnBadge.setVisibility((holder.item.getIucnStatus() == IucnStatus.LEAST_CONCERN || holder.item.getIucnStatus() == IucnStatus.NONE) ? View.GONE : View.VISIBLE);
            holder.iucnBadge.setImageResource(holder.item.getIucnStatus().getIconRes());
            // This list never uses the icon text view.
            holder.iconView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean isSwipeEnabled() {
        return true;
    }

    @Override
    public List<SearchCriteria> loadItems() {
        return getDatabase().getSavedRecords();
    }

    @Override
    public List<SearchCriteria> filterItems(String text) {
        // Search is limited to favorite ids, using the field and match mode from the user's
        // preferences. The 0 seed keeps the id filter applied when there are no favourites.
        List<String> favoriteIds = new ArrayList<>();
        favoriteIds.add("0");
        favoriteIds.addAll(getDatabase().getIdList());
        AppPreferences pref = AppPreferences.getInstance();
        SearchCriteria.SearchField searchField = pref.getSearchNameType();
        SearchCriteria.MatchType matchType = pref.getSearchMode();
        // The search text goes to the database unchanged; only ids in favoriteIds can be returned.
        return getDatabase().queryRecordsByIds(favoriteIds, searchField, matchType, text);
    }

    @Override
    public RecyclerView.Adapter createAdapter() {
        return new FavoriteAdapter(items);
    }

    @Override
    public void onItemAction(View view, int position) {
        TextView text1 = (TextView) view.findViewById(R.id.text1);
        // The key comes from the title's tag that bindItemView set, not from the items list at
        // this position.
        String key = String.valueOf(text1.getTag());

        Intent intent = new Intent(getHostActivity(), RecordDetailActivity.class);
        intent.putExtra("key", key);
        intent.putExtra("caller", "favorite");
        // Opens the detail screen with request code 100, passing the record id as "key" and
        // "favorite" as "caller".
        launchIntentForResult(intent, 100);
    }

    /**
     * Removes the first item whose id equals favoriteKey and refreshes the empty state; an unknown
     * key leaves the list unchanged. The break stops the for-each loop right after the removal, so
     * it never advances past the changed list.
     */
    public void removeFavorite(String favoriteKey) {
        for (SearchCriteria item : items) {
            if (item.getId().equals(favoriteKey)) {
                items.remove(item);
                updateEmptyState();
                break;
            }
        }
    }
}
