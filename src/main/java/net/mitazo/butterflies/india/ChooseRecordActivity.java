/*
 * Lets the user search a local record database, pick up to 20 records into a horizontal strip, and
 * return them to the calling activity as JSON. Typing or the keyboard search action calls search,
 * which refills the shared results list read by RecordAdapter. Tapping a result reads its id,
 * name, scientific name and thumbnail flag back from the row's views and hands them to addRecord.
 * selectedIds and selectedRecords are parallel lists, always appended and removed together, so one
 * index refers to the same record in both. The toolbar title, the strip's visibility and the save
 * item are updated after each add or removal, and saving puts the selection in the result intent
 * and finishes.
 */
package net.mitazo.butterflies.india;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import com.tordanor.materialdesign.widget.RoundedLetterView;
import com.tordanor.materialdesign.widget.font.RobotoTextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.util.ConnectivityUtil;
import net.mitazo.butterflies.india.database.RecordDatabase;
import net.mitazo.butterflies.india.model.SearchCriteria;
import net.mitazo.butterflies.india.notification.AppPreferences;
import net.mitazo.butterflies.india.notification.DialogUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChooseRecordActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private RecyclerView resultsList;
    private RecyclerView selectedList;
    private RecordAdapter resultsAdapter;
    protected SelectedRecordAdapter selectedAdapter;
    /**
     * Shared with RecordAdapter, which holds the same list object; search clears and refills it in
     * place, so only a notify call is needed for the list to refresh.
     */
    protected List<SearchCriteria> results = new ArrayList<>();

    private LinearLayout emptyView;
    private MenuItem saveMenuItem;

    protected RecordDatabase dbHelper;

    /**
     * Index-aligned with selectedRecords: entry i of both lists describes the same record, and the
     * long-click removal in SelectedRecordViewHolder depends on this.
     */
    private List<String> selectedIds = new ArrayList<>();
    private List<JSONObject> selectedRecords = new ArrayList<>();

    // Add a record to the selection, at most 20
    private void addRecord(Map<String, String> map) {
        // The map's "recordId" value is the duplicate key; the whole map becomes one JSONObject in
        // selectedRecords.
        String selectedId = map.get("recordId");
        // The limit is checked before the duplicate test, so at 20 selections even a record that
        // is already selected gets the limit message.
        if (selectedIds.size() == 20) {
            Toast.makeText(this, "You have reached max limit of selection. Add these selected records to checklist first.", Toast.LENGTH_SHORT).show();
        } else {
            if (!selectedIds.contains(selectedId)) {
                // Show selected list
                selectedList.setVisibility(View.VISIBLE);
                selectedRecords.add(new JSONObject(map));
                selectedIds.add(selectedId);

                // Set toolbar title
                getSupportActionBar().setTitle(String.format("%d/%d selected", selectedIds.size(), 20));
                selectedAdapter.notifyDataSetChanged();

                if (!selectedIds.isEmpty()) {
                    // Scrolls the strip so the record just added, the last one, comes into view.
                    selectedList.smoothScrollToPosition(selectedIds.size() - 1);
                }
            } else {
                Toast.makeText(this, "Record already selected.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void search(String keyword) {
        // Keywords shorter than 3 characters return early and leave the previous results and their
        // visibility as they were, so deleting back to two characters does not clear the list.
        if (keyword.length() < 3) return;
        results.clear();
        results.addAll(dbHelper.searchRecords(keyword));

        // Show results or empty view
        resultsList.setVisibility(results.isEmpty() ? View.GONE : View.VISIBLE);
        emptyView.setVisibility(results.isEmpty() ? View.VISIBLE : View.GONE);

        if (resultsAdapter != null) {
            resultsAdapter.notifyDataSetChanged();
        }
    }

    // Hide keyboard
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard only when an EditText has focus; getCurrentFocus() is checked for
        // null before its window token is used.
        if (imm.isActive() && getCurrentFocus() != null && getCurrentFocus() instanceof EditText) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    private void saveAndFinish() {
        // prepare result to parent activity
        Map<String, Object> map = new HashMap<>();
        // The records come out in the order they were selected; each element holds the four string
        // keys built in setupClick.
        map.put("records", new JSONArray(selectedRecords));
        Intent resultIntent = new Intent();
        // The extra is the one-entry map as JSON, e.g. {"records":[...]}. The receiving activity
        // reads it under the key "newRecordsJson".
        resultIntent.putExtra("newRecordsJson", new JSONObject(map).toString());
        // RESULT_OK is only set through this path; leaving with back or up goes through the
        // default back handling instead.
        setResult(RESULT_OK, resultIntent);

        // Finish
        finish();
    }

    private void setupActionBar() {
        ActionBar ab = this.getSupportActionBar();
        ab.setDisplayShowHomeEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(true);
        ab.setTitle(getString(R.string.title_choose_record));
    }

    private void setupRecyclerViews() {
        // Setup search results recyclerview
        resultsList = (RecyclerView) findViewById(R.id.item_list);
        // The empty view is found here, so search must not run before setupRecyclerViews.
        emptyView = (LinearLayout) findViewById(android.R.id.empty);
        resultsAdapter = new RecordAdapter(results);
        resultsList.setHasFixedSize(true);
        resultsList.setAdapter(resultsAdapter);
        // The layout manager is expected to come from the layout file and be a GridLayoutManager;
        // the cast fails otherwise.
        resultsList.addItemDecoration(new DividerItemDecoration(resultsList.getContext(), ((GridLayoutManager) resultsList.getLayoutManager()).getSpanCount()));

        // Setup selected list recyclerview
        selectedList = (RecyclerView) findViewById(R.id.recycler_view);
        // The adapter holds the same selectedRecords list, so addRecord and the long-click handler
        // change its data directly and then notify.
        selectedAdapter = new SelectedRecordAdapter(selectedRecords);
        selectedList.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        // Horizontal, so selected records line up as a strip that addRecord scrolls to the end.
        mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        selectedList.setLayoutManager(mLayoutManager);
        selectedList.setAdapter(selectedAdapter);

        // Hide selected list initially
        selectedList.setVisibility(View.GONE);
    }

    private void setupSearch() {
        //Search list
        setupRecyclerViews();

        final EditText searchField = (EditText) findViewById(R.id.search);
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The search key calls search on the current text; every other editor action
                // returns false and falls back to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search(searchField.getText().toString());
                    return true;
                }

                return false;
            }
        });

        searchField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Called on every edit, so results refresh as the user types once three characters
                // are present.
                search(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        searchField.requestFocus();
    }

    @Override
    public void onBackPressed() {
        // Alert user of unsaved checklist.
        if (!selectedIds.isEmpty()) {
            // With unsaved selections, back first asks for confirmation and only leaves when the
            // dialog's confirm listener runs.
            DialogUtils.showConfirmDialogRes(ChooseRecordActivity.this, android.R.string.dialog_alert_title, R.string.confirm_unsaved_checklist, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ChooseRecordActivity.super calls the base back handling from inside the
                    // listener, so this override is not entered again.
                    ChooseRecordActivity.super.onBackPressed();
                    overridePendingTransition(R.anim.open_main, R.anim.close_next);
                }
            });
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.open_main, R.anim.close_next);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_record);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Preferences are initialized before the database instance is requested.
        AppPreferences.init(this);

        dbHelper = RecordDatabase.getInstance(this);

        setupActionBar();
        setupSearch();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_choose_record, menu);
        saveMenuItem = menu.findItem(R.id.action_save);
        // Hidden until the first record is selected; the click and long-click handlers set its
        // visibility from whether selectedIds is empty.
        saveMenuItem.setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow takes the same path as back, including the unsaved-selection prompt.
            onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.action_save) {
            saveAndFinish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class RecordViewHolder
            extends RecyclerView.ViewHolder {

        public CircleImageView thumbImage;
        public RoundedLetterView thumbLetter;
        public RobotoTextView title;
        public RobotoTextView subtitle;
        public SearchCriteria record;

        public RecordViewHolder(View view) {
            super(view);
            bindViews(view);
        }

        public void bindViews(View view) {
            thumbImage = (CircleImageView) view.findViewById(R.id.thumbImage);
            thumbLetter = (RoundedLetterView) view.findViewById(R.id.thumbText);
            title = (RobotoTextView) view.findViewById(R.id.text1);
            subtitle = (RobotoTextView) view.findViewById(R.id.text2);
        }
    }

    private class SelectedRecordViewHolder
            extends RecyclerView.ViewHolder {

        public CircleImageView thumbImage;
        public RoundedLetterView thumbLetter;
        public TextView title;

        public SelectedRecordViewHolder(View view) {
            super(view);
            thumbImage = (CircleImageView) view.findViewById(R.id.thumbImage);
            thumbLetter = (RoundedLetterView) view.findViewById(R.id.thumbText);
            title = (TextView) view.findViewById(R.id.text1);

            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The title's tag holds the record id set in
                    // SelectedRecordAdapter.onBindViewHolder, so the id can be found without a
                    // stored position.
                    final String selectedId = title.getTag().toString();

                    // Because both lists are appended together in addRecord, this index also
                    // points to the matching JSONObject in selectedRecords.
                    int index = selectedIds.indexOf(selectedId);
                    selectedIds.remove(index);
                    selectedRecords.remove(index);
                    selectedAdapter.notifyItemRemoved(index);

                    // Enable or disable save menu
                    saveMenuItem.setVisible(!selectedIds.isEmpty());

                    String textTitle;
                    ActionBar ab = ChooseRecordActivity.this.getSupportActionBar();
                    // Removing the last record restores the screen title and hides the strip;
                    // otherwise the count is shown again, for example "4/20 selected" after
                    // removing one of five.
                    if (selectedIds.isEmpty()) {
                        textTitle = ChooseRecordActivity.this.getString(R.string.title_choose_record);
                        selectedList.setVisibility(View.GONE);
                    } else {
                        textTitle = String.format("%d/%d selected", selectedIds.size(), 20);
                    }

                    ab.setTitle(textTitle);

                    // Returning false reports the long click as not consumed.
                    return false;
                }
            });
        }
    }

    public class SelectedRecordAdapter
            extends RecyclerView.Adapter<SelectedRecordViewHolder> {

        private List<JSONObject> records;

        public SelectedRecordAdapter(List<JSONObject> records) {
            this.records = records;
        }

        @Override
        public int getItemCount() {
            return records.size();
        }

        @Override
        public void onBindViewHolder(SelectedRecordViewHolder holder, int position) {
            // The keys read here are the ones setupClick puts in the map that addRecord turns into
            // a JSONObject.
            JSONObject selectedRecord = records.get(position);
            String id = selectedRecord.optString("recordId");
            String name = selectedRecord.optString("recordName");

            // Show thumbnail if available, else show text avatar
            if (selectedRecord.optString("showThumbnail").equalsIgnoreCase("true")) {
                holder.thumbImage.setVisibility(View.VISIBLE);
                String url = String.format("file:///android_asset/thumbnails/%s.jpg", id);
                RequestBuilder<Drawable> builder = Glide.with(ChooseRecordActivity.this).load(Uri.parse(url));
                builder.diskCacheStrategy(DiskCacheStrategy.ALL);
                builder.placeholder(R.drawable.default_icon);
                builder.into(holder.thumbImage);
                holder.thumbLetter.setVisibility(View.GONE);
            } else {
                holder.thumbLetter.setVisibility(View.VISIBLE);
                // Records without a thumbnail get a letter avatar built from their name instead.
                ConnectivityUtil.setLetterAvatar(ChooseRecordActivity.this, holder.thumbLetter, name);
                holder.thumbImage.setVisibility(View.GONE);
            }

            holder.title.setText(name);
            // Stores the id where the long-click handler reads it back to find which record to
            // remove.
            holder.title.setTag(id);
        }

        @Override
        public SelectedRecordViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.hlist_item_choose_record, viewGroup, false);

            return new SelectedRecordViewHolder(v);
        }
    }

    private class RecordAdapter
            extends RecyclerView.Adapter<RecordViewHolder> {

        private List<SearchCriteria> records;

        public RecordAdapter(List<SearchCriteria> records) {
            this.records = records;
        }

        /**
         * Reads the record's values back from the row's views and tags instead of from the
         * SearchCriteria object, so it depends on bindRecord having set those tags on the same
         * views.
         */
        private void setupClick(RecordViewHolder viewHolder, final int position) {
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyboard();

                    String recordId = String.valueOf(((TextView) v.findViewById(R.id.text1)).getTag());
                    String recordName = String.valueOf(((TextView) v.findViewById(R.id.text1)).getText());
                    // This is the displayed scientific name, already cut to its first entry by
                    // bindRecord.
                    String scientificName = String.valueOf(((TextView) v.findViewById(R.id.text2)).getText());
                    // The tag is String.valueOf(isFeatured()), so this is "true" or "false". A
                    // missing tag would give "null".
                    String showThumbnail = String.valueOf(((TextView) v.findViewById(R.id.text2)).getTag());

                    Map<String, String> map = new HashMap<>();
                    map.put("recordId", recordId);
                    map.put("recordName", recordName);
                    map.put("scientificName", scientificName);
                    map.put("showThumbnail", showThumbnail);

                    addRecord(map);

                    // Enable or disable save menu
                    saveMenuItem.setVisible(!selectedIds.isEmpty());
                }
            });
        }

        @Override
        public RecordViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.list_item_choose_record, viewGroup, false);

            return new RecordViewHolder(v);
        }

        @Override
        public int getItemCount() {
            return records.size();
        }

        /**
         * Sets both the visible texts and the tags that setupClick reads: the title's tag holds
         * the record id and the subtitle's tag holds the featured flag as text.
         */
        protected void bindRecord(RecordViewHolder viewHolder) {
            // Featured records load a bundled thumbnail through Glide with a placeholder; the rest
            // show a letter avatar from the record name, and only one of the two views is visible.
            if (viewHolder.record.isFeatured()) {
                viewHolder.thumbImage.setVisibility(View.VISIBLE);
                String url = String.format("file:///android_asset/thumbnails/%s.jpg", viewHolder.record.getId());
                RequestBuilder<Drawable> builder = Glide.with(ChooseRecordActivity.this).load(Uri.parse(url));
                builder.diskCacheStrategy(DiskCacheStrategy.ALL);
                builder.placeholder(R.drawable.default_icon);
                builder.into(viewHolder.thumbImage);
                viewHolder.thumbLetter.setVisibility(View.GONE);
            } else {
                viewHolder.thumbLetter.setVisibility(View.VISIBLE);
                ConnectivityUtil.setLetterAvatar(ChooseRecordActivity.this, viewHolder.thumbLetter, viewHolder.record.getRecordName());
                viewHolder.thumbImage.setVisibility(View.GONE);
            }

            viewHolder.title.setText(viewHolder.record.getRecordName());
            viewHolder.title.setTag(viewHolder.record.getId());

            // Clean scientific name if needed
            String sciName = viewHolder.record.getScientificName();
            // For example, "Alpha beta,  Gamma delta" becomes "Alpha beta,Gamma delta" after the
            // replace and then "Alpha beta" after the split; a name with no comma is shown
            // unchanged.
            if (sciName.contains(",")) {
                sciName = sciName.replaceAll(",  ", ",");
                String[] names = sciName.split(",");
                sciName = names[0];  //use only the first one.
            }
            viewHolder.subtitle.setText(sciName);
            // Stored as text so setupClick can pass it on as the "showThumbnail" value.
            viewHolder.subtitle.setTag(String.valueOf(viewHolder.record.isFeatured()));
        }

        @Override
        public void onBindViewHolder(final RecordViewHolder viewHolder, final int position) {
            // The holder keeps the bound record so bindRecord can read it; it is set before
            // bindRecord runs.
            viewHolder.record = records.get(position);
            bindRecord(viewHolder);
            setupClick(viewHolder, position);
        }
    }
}
