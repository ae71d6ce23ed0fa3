/*
 * Shows records from the database for a query taken from the "extra" argument, and on filtering
 * searches records by name. The name field and match mode for the search come from AppPreferences.
 * SearchAdapter binds each row with an asset thumbnail, the record name tagged with its id, and
 * the first scientific name as an italic subtitle. The subtitle is hidden when it equals the name,
 * and an IUCN badge is shown only while the query is empty. The heart icon is hidden, and tapping
 * a row opens RecordDetailActivity with the record id as "key".
 */
package net.mitazo.butterflies.india.fragments;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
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

import java.util.List;

import net.mitazo.butterflies.india.R;
import net.mitazo.butterflies.india.RecordDetailActivity;
import net.mitazo.butterflies.india.enums.IucnStatus;
import net.mitazo.butterflies.india.model.SearchCriteria;
import net.mitazo.butterflies.india.notification.AppPreferences;

public class SearchFragment extends SettingsAwareListFragment<SearchCriteria> {

    /**
     * Reset to "" in onCreate and passed to both database queries.
     */
    protected String query = "";

    @Override
    public List<SearchCriteria> loadItems() {
        // With no filter text, the list comes from getSavedRecordsByStatus for the current query.
        return getDatabase().getSavedRecordsByStatus(query);
    }

    @Override
    public List<SearchCriteria> filterItems(String criteria) {
        AppPreferences appPreferences = AppPreferences.getInstance();
        SearchCriteria.SearchField searchField = appPreferences.getSearchNameType();
        SearchCriteria.MatchType matchType = appPreferences.getSearchMode();

        // Filtering uses a different database method from loadItems, matching the criteria against
        // names under the same query.
        return getDatabase().getRecordsByNameMatch(query, searchField, matchType, criteria);
	}

    @Override
    public RecyclerView.Adapter createAdapter() {
        return new SearchAdapter(items);
    }

    @Override
    public void onItemAction(View view, int pos) {
        TextView keyView = view.findViewById(R.id.text1);
        // The tag on text1 is the record id set in bindItemView; a row without a tag would give the
        // string "null", since String.valueOf turns a null object into that text.
        String key = String.valueOf(keyView.getTag());

        Intent intent;

        intent = new Intent(getHostActivity(), RecordDetailActivity.class);
        intent.putExtra("key", key);

        // The detail screen is started without a result request.
        launchIntent(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // some defaults
        query = "";

        // The query stays empty unless getArguments() holds an "extra" entry; an empty query is
        // also what lets bindItemView show the IUCN badge.
        if (getArguments() != null    &&    getArguments().containsKey("extra")) {
            query = getArguments().getString("extra");
        }
    }

    /**
     * Holds the row views. The icon view exists in the layout but is always hidden by
     * bindItemView.
     */
    private class SearchHolder extends UndoItemHolder<SearchCriteria> {

        public CircleImageView thumbView;
        public RobotoTextView subtitleView;
        public TextView iconView;
        public ImageView statusView;
        public RobotoTextView titleView;

        public SearchHolder(View v) {
            super(v);
        }

        @Override
        public void bindViews(View v) {
            thumbView = v.findViewById(R.id.image);
            titleView = v.findViewById(R.id.text1);
            subtitleView = v.findViewById(R.id.text2);
            iconView = v.findViewById(R.id.icon);
            statusView = v.findViewById(R.id.iucn);
        }
    }

    private class SearchAdapter extends UndoAdapter<SearchCriteria, SearchHolder> {

        public SearchAdapter(List<SearchCriteria> items) {
            super(items);
        }

        @Override
        protected void bindItemView(SearchHolder holder) {

            String imageUrl = String.format("file:///android_asset/thumbnails/%s.jpg", holder.item.getRecordId());
            Glide.with(getHostActivity()).load(Uri.parse(imageUrl))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .error(R.drawable.default_icon)
                    .into(holder.thumbView);

            holder.titleView.setText(holder.item.getRecordName());
            holder.titleView.setTag(holder.item.getId());

            String scientificName = holder.item.getScientificName();
            // Only the first comma-separated name is kept: "Papilio polytes, Papilio romulus"
            // gives "Papilio polytes".
            if (scientificName.contains(",")) {
                final String[] names = scientificName.replaceAll(", ", ",").split(",");
                scientificName = names[0];
            }
            holder.subtitleView.setText(scientificName);

            // Rows here never show a favourite heart.
            holder.iconView.setVisibility(View.GONE);

            // The base typeface is reset first because setTypeface(current, NORMAL) keeps an
            // italic style left from a recycled binding.
            holder.titleView.setRobotoTypeface(9);
            holder.subtitleView.setRobotoTypeface(9);
            final boolean italicize = holder.item.getRecordName().equalsIgnoreCase(scientificName);
            holder.titleView.setTypeface(holder.titleView.getTypeface(), italicize ? Typeface.ITALIC : Typeface.NORMAL);
            holder.subtitleView.setTypeface(holder.subtitleView.getTypeface(), Typeface.ITALIC);
            // Visibility is set on every bind, both ways, so a recycled row hidden for one record
            // reappears for the next.
            holder.subtitleView.setVisibility(holder.item.getRecordName().equalsIgnoreCase(scientificName) ? View.GONE : View.VISIBLE);

            if (TextUtils.isEmpty(query)) {
                // LEAST_CONCERN and NONE hide the badge; any other status shows its icon.
                holder.statusView.setVisibility(holder.item.getIucnStatus() == IucnStatus.LEAST_CONCERN || holder.item.getIucnStatus() == IucnStatus.NONE ? View.GONE : View.VISIBLE);
                holder.statusView.setImageResource(holder.item.getIucnStatus().getIconRes());
            } else {
                holder.statusView.setVisibility(View.GONE);
            }
        }

        @Override
        public SearchHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // The layout comes from UndoAdapter's getItemLayoutRes, which this adapter does not
            // override.
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(getItemLayoutRes(), viewGroup, false);
            return new SearchHolder(v);
        }
    }
}
