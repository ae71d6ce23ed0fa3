/*
 * Lists the user's checklists from the database, with name search, swipe-to-remove and a share
 * action on each row. Each row's view tags carry the checklist id and its readable date, which the
 * tap handler and the share click read back. Tapping a row opens CheckListDetailActivity with that
 * id under "key" (request 103). The floating button opens the same activity without a key (request
 * 102). Removing a row marks the checklist deleted in the database.
 */
package net.mitazo.butterflies.india.fragments;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tordanor.materialdesign.widget.RoundedLetterView;
import com.github.clans.fab.FloatingActionButton;

import java.util.List;

import app.util.ConnectivityUtil;
import net.mitazo.butterflies.india.CheckListDetailActivity;
import net.mitazo.butterflies.india.R;
import net.mitazo.butterflies.india.model.Checklist;
import net.mitazo.butterflies.india.model.RecordSummary;
import net.mitazo.butterflies.india.notification.DateUtils;

public class CheckListFragment extends BaseListFragment<Checklist> {

    private FloatingActionButton floatingButton;


    /**
     * Returning true lets rows be swiped; a removed row is passed to the adapter's onItemRemoved
     * below.
     */
    @Override
    public boolean isSwipeEnabled() {
        return true;
    }

    @Override
    public List<Checklist> loadItems() {
        return getDatabase().getGroups();
    }

    @Override
    protected int getEmptyIconResId() {
        return R.string.material_icon_check_list;
    }

    /**
     * Search queries the database by name instead of filtering the loaded list in memory.
     */
    @Override
    public List<Checklist> filterItems(String query) {
        return getDatabase().getGroupsByName(query);
    }

    @Override
    public RecyclerView.Adapter createAdapter() {
        return new CheckListAdapter(items);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_checklist_views;
    }

    @Override
    public void onItemAction(View itemView, int position) {
        // The id is not looked up by position but read back from the tag set in bindItemView.
        TextView nameView = (TextView) itemView.findViewById(R.id.text1);
        String id = String.valueOf(nameView.getTag());

        // Request code 103 marks an existing checklist being opened, unlike 102 used for a new
        // one.
        Intent details = new Intent(getHostActivity(), CheckListDetailActivity.class);
        details.putExtra("key", id);
        launchIntentForResult(details, 103);
    }

    @Override
    protected void onViewInflated(View view) {
        // The button's click sends no "key" extra, so the detail activity gets no checklist id.
        floatingButton = (FloatingActionButton) view.findViewById(R.id.float_button);
        floatingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent details = new Intent(getActivity(), CheckListDetailActivity.class);
                launchIntentForResult(details, 102);
            }
        });

    }

    /**
     * Holds the row's views plus shareText, the share message cached for the checklist currently
     * bound to this holder.
     */
    private class CheckListViewHolder extends UndoItemHolder<Checklist> {

        public TextView nameView;
        public TextView detailView;
        public RoundedLetterView imageView;
        public TextView shareView;
        public String shareText;

        public CheckListViewHolder(View view) {
            super(view);
        }

        @Override
        public void bindViews(View itemView) {
            imageView = (RoundedLetterView) itemView.findViewById(R.id.image);
            nameView = (TextView) itemView.findViewById(R.id.text1);
            detailView = (TextView) itemView.findViewById(R.id.text2);
            shareView = (TextView) itemView.findViewById(R.id.share);
        }
    }

    private class CheckListAdapter extends UndoAdapter<Checklist, CheckListViewHolder> {

        public CheckListAdapter(List<Checklist> typeList) {
            super(typeList);
        }

        @Override
        protected void bindItemView(final CheckListViewHolder holder) {
            ConnectivityUtil.setLetterAvatar(getHostActivity(), holder.imageView, holder.item.getHotspot().getName());
            holder.nameView.setText(holder.item.getHotspot().getName());
            // The id is stored as a String tag because the share click casts it back to String.
            holder.nameView.setTag(String.valueOf(holder.item.getId()));
            // Gives text such as "<date> (12 <species label>)", the count coming from
            // getSpeciesCount().
            holder.detailView.setText(String.format("%s (%d %s)", DateUtils.toReadableDateTime(holder.item.getObservationDate()), holder.item.getSpeciesCount(), getString(R.string.label_species)));
            // Keeps the readable date on the view so the share text can reuse it without
            // reformatting.
            holder.detailView.setTag(DateUtils.toReadableDateTime(holder.item.getObservationDate()));
            // A recycled holder may carry the text of the checklist it showed before.
            holder.shareText = null;

            // A new listener is set on every bind; it reads the holder's tags and text at click
            // time, so it follows whichever checklist is bound then.
            holder.shareView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The shared text is built once and then cached on the holder
                    if(holder.shareText == null) {
                        // This cast depends on the String tag set during binding.
                        String id = (String) holder.nameView.getTag();
                        List<RecordSummary> records = getDatabase().getGroupItems(id);

                        StringBuilder species = new StringBuilder();
                        species.append(getString(R.string.checklist_template, holder.nameView.getText().toString(), holder.detailView.getTag().toString()));

                        // Numbering starts at 1 through the pre-increment, so after the loop index
                        // equals the record count: three records give lines "1. ", "2. ", "3. "
                        // and a total of 3, and no records give a total of 0.
                        int index = 0;
                        for (RecordSummary record : records) {
                            species.append(++index);
                            species.append(". ");
                            species.append(record.toString());
                            species.append("\n");
                        }

                        species.append(getString(R.string.checklist_total_species, String.valueOf(index)));
                        holder.shareText = species.toString();
                    }

                    // The cached body is wrapped with the app name on every click, and only the
                    // body is cached.
                    String text = getString(R.string.share_text, getString(R.string.app_name), holder.shareText);
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                    sendIntent.setType("text/plain");
                    // A chooser lets the user pick any app that accepts plain text.
                    startActivity(Intent.createChooser(sendIntent, getString(R.string.share_with)));
                }
            });
        }

        @Override
        protected String getItemKey(Checklist item) {
            // The adapter keys items by checklist id as a string.
            return String.valueOf(item.getId());
        }

        @Override
        public CheckListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_checklist, parent, false);
            return new CheckListViewHolder(view);
        }

        @Override
        protected void onItemRemoved(Checklist item) {
            // Only the database flag is changed here, using the removed item's id.
            getDatabase().markChecklistDeleted(item.getId());
        }
    }
}
