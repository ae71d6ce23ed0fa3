/*
 * Lists state entries from the database, grouped under section headers, in a grid built on
 * BaseListFragment. Both the full load and a search go through groupByCategory, which gathers each
 * category's items together behind a header entry. The adapter gives custom entries, which serve
 * as section headers, their own layout and the full grid width. Every other entry shows a bundled
 * thumbnail or a letter avatar. Taps count only on entries with a thumbnail, and a tap opens
 * RecordDetailActivity with the row's subtitle as the "name" extra.
 */
package net.mitazo.butterflies.india.fragments;

import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.tordanor.materialdesign.widget.RoundedLetterView;
import com.tordanor.materialdesign.widget.font.RobotoTextView;

import app.util.ConnectivityUtil;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.mitazo.butterflies.india.R;
import net.mitazo.butterflies.india.RecordDetailActivity;
import net.mitazo.butterflies.india.model.Suggestion;

public class StateListFragment extends BaseListFragment<Suggestion> {

    // Groups the items by category and puts a section header before states and union territories
    private List<Suggestion> groupByCategory(List<Suggestion> result) {

        // An empty list is returned as it is, so an empty result never gets a lone header.
        if (result.isEmpty()) return result;

        List<Suggestion> groupedResult = new ArrayList<>();

        // LinkedHashMap keeps categories in the order they first appear. For example, State A, UT
        // B, State C gives States, A, C, Union Territories, B.
        Map<String, List<Suggestion>> groupItems = new LinkedHashMap<>();
        List<Suggestion> groupItem;
        for (Suggestion item : result) {
            groupItem = groupItems.get(item.getValue());
            if (groupItem == null) {
                groupItems.put(item.getValue(),
                        groupItem = new ArrayList<>());
            }
            groupItem.add(item);
        }

        for (Map.Entry<String, List<Suggestion>> entry : groupItems.entrySet()) {

            // Only "State" and "UT" get a header. Items of any other category are added with no
            // header of their own, right after the group before them.
            if ("State".equals(entry.getKey())) {
                groupedResult.add(new Suggestion("States"));
            } else if ("UT".equals(entry.getKey())) {
                groupedResult.add(new Suggestion("Union Territories"));
            }

            groupedResult.addAll(entry.getValue());
        }

        return groupedResult;
    }

    @Override
    public List<Suggestion> loadItems() {

        List<Suggestion> allResult = getDatabase().getAllStates();

        return groupByCategory(allResult);
    }

    @Override
    protected int getEmptyIconResId() {
        return R.string.material_icon_state_records;
    }

    @Override
    public List<Suggestion> filterItems(String query) {

        // Search results are regrouped the same way, so headers appear only for categories that
        // still have matches.
        List<Suggestion> result = getDatabase().searchStates(query);

        return groupByCategory(result);
    }

    @Override
    public RecyclerView.Adapter createAdapter() {

        return new StateAdapter(items);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_state_list_views;
    }

    @Override
    public void onItemAction(View view, int position) {

        // The value sent as "name" is the text in text2, which bindItemView fills from getHint.
        TextView speciesView = view.findViewById(R.id.text2);
        String speciesName = String.valueOf(speciesView.getText());

        Intent intent = new Intent(getHostActivity(),
                RecordDetailActivity.class);
        intent.putExtra("name", speciesName);

        launchIntent(intent);
    }

    private class StateViewHolder
            extends BaseListFragment<Suggestion>.UndoItemHolder<Suggestion> {

        public CircleImageView thumbView;
        public RobotoTextView nameView;
        public RobotoTextView subtitleView;
        public RoundedLetterView letterView;

        public StateViewHolder(View view) {
            super(view);
        }

        @Override
        public void bindViews(View view) {
            thumbView = view.findViewById(R.id.thumbImage);
            letterView = view.findViewById(R.id.thumbText);
            nameView = view.findViewById(R.id.text1);
            subtitleView = view.findViewById(R.id.text2);
        }
    }

    private class StateAdapter
            extends BaseListFragment<Suggestion>.UndoAdapter<Suggestion, StateViewHolder> {

        public StateAdapter(List<Suggestion> objects) {
            super(objects);
        }

        @Override
        public StateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // View type 0 is a section header
            int layoutResId = viewType == 1
                    ? getItemLayoutRes(): R.layout.list_item_section;

            View view = LayoutInflater.from(parent.getContext())
                    .inflate(layoutResId, parent, false);

            return new StateViewHolder(view);
        }

        @Override
        protected boolean canClick(StateViewHolder holder) {

            // A label of "0" means there is no thumbnail; bindItemView uses the same check to show
            // the letter icon instead.
            return !holder.item.isCustom()
                    && !holder.item.getLabel().equals("0");
        }

        @Override
        protected int getItemType(Suggestion item) {

            // Type 1 is an ordinary entry and type 0 a custom one, and onCreateViewHolder picks
            // the layout from this value.
            return !item.isCustom()
                    ? 1 : 0;
        }

        @Override
        protected int getItemLayoutRes() {
            return R.layout.list_item_state_record;
        }

        @Override
        public void onBindViewHolder(StateViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);

            // Section headers span the full width of the grid
            StaggeredGridLayoutManager.LayoutParams layoutParams =
                    (StaggeredGridLayoutManager.LayoutParams)
                            holder.itemView.getLayoutParams();
            // The cast holds only while the list uses a StaggeredGridLayoutManager. Custom entries
            // span every column, and ordinary entries take one.
            layoutParams.setFullSpan(
                    holder.item.isCustom());
        }

        @Override
        protected void bindItemView(StateViewHolder holder) {

            // Custom entries show only their key as the header text.
            if (holder.item.isCustom()) {

                holder.nameView.setText(
                        holder.item.getKey());
            } else {

                // A label of "0" marks an entry with no thumbnail. Otherwise getDisplayLabel names
                // the asset file.
                if (!holder.item.getLabel().equals("0")) {

                    // Both views are switched in each branch because holders are recycled between
                    // entries with and without thumbnails.
                    holder.thumbView.setVisibility(View.VISIBLE);
                    holder.letterView.setVisibility(View.GONE);

                    String filePath = String.format("file:///android_asset/thumbnails/%s.jpg",
                            holder.item.getDisplayLabel());

                    Glide.with(getHostActivity()).load(Uri.parse(filePath))
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .error(R.drawable.default_icon)
                            .into(holder.thumbView);

                } else {

                    holder.letterView.setVisibility(View.VISIBLE);

                    // The letter avatar is drawn from the key, which is the same text shown as the
                    // name.
                    ConnectivityUtil.setLetterAvatar(getHostActivity(),
                            holder.letterView, holder.item.getKey());

                    holder.thumbView.setVisibility(View.GONE);
                }


                holder.nameView.setText(
                        holder.item.getKey());

                holder.subtitleView.setText(
                        holder.item.getHint());
            }
        }
    }

}
