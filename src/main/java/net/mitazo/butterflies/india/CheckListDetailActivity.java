/*
 * Form that builds one checklist from a hotspot, the picker's date and time, comments and a list
 * of species with counts. onCreate wires the views, then fills state from the intent before
 * setting the title and drawing rows, because both read that state. The species list is the single
 * source for the rows: plus, minus, loadChecklist and results from ChooseRecordActivity change it,
 * and showSpecies redraws everything. save requires a selected hotspot and at least one species,
 * then inserts or rewrites through RecordDatabase and finishes.
 */
package net.mitazo.butterflies.india;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.tordanor.materialdesign.widget.DateTimePicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.mitazo.butterflies.india.adapters.MenuItemAdapter;
import net.mitazo.butterflies.india.database.RecordDatabase;
import net.mitazo.butterflies.india.model.Checklist;
import net.mitazo.butterflies.india.model.Hotspot;
import net.mitazo.butterflies.india.model.RecordSummary;
import net.mitazo.butterflies.india.notification.AppHelper;
import net.mitazo.butterflies.india.notification.AppPreferences;
import net.mitazo.butterflies.india.notification.DateUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds or edits one checklist: its hotspot, date and time, comments and the species seen with
 * their counts. "key" (a local checklist id) opens an existing checklist, "extra"
 * ("code@name@coordinates") fixes the hotspot of a new one, and with neither a new checklist
 * starts empty. Saving returns RESULT_OK with the checklist id as "key".
 */
public class CheckListDetailActivity extends AppCompatActivity {

    private static final String TAG = CheckListDetailActivity.class.getSimpleName();
    /**
     * Matched in onActivityResult to tell results from ChooseRecordActivity apart from any others.
     */
    private static final int REQUEST_CHOOSE_RECORDS = 201;

    private Toolbar toolbar;
    private AutoCompleteTextView hotspotView;
    private DateTimePicker dateTimePicker;
    private EditText commentsView;
    private LinearLayout speciesContainer;
    private TextView speciesEmptyView;

    private RecordDatabase database;
    /**
     * The checklist being edited, or null for a new one.
     */
    private Checklist checklist;
    /**
     * Set only by picking a suggestion, by "extra" or by the loaded checklist. Typing clears it.
     */
    private Hotspot selectedHotspot;
    /**
     * Shared in place between the adapter and the filter. Only publishResults refills it, on the
     * main thread.
     */
    private List<Hotspot> hotspots = new ArrayList<>();
    private MenuItemAdapter hotspotAdapter;
    /**
     * Row order of the species section. The count of each RecordSummary changes in place.
     */
    private List<RecordSummary> species = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checklist_detail);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        AppPreferences.init(this);
        database = RecordDatabase.getInstance(this);

        hotspotView = (AutoCompleteTextView) findViewById(R.id.checklist_detail_hotspot);
        dateTimePicker = (DateTimePicker) findViewById(R.id.checklist_detail_datetime);
        commentsView = (EditText) findViewById(R.id.checklist_detail_comments);
        speciesContainer = (LinearLayout) findViewById(R.id.checklist_detail_species);
        speciesEmptyView = (TextView) findViewById(R.id.checklist_detail_species_empty);
        // The time part follows the device's 12 or 24 hour setting.
        dateTimePicker.setIs24HourView(DateFormat.is24HourFormat(this));

        setupHotspotField();
        findViewById(R.id.checklist_detail_add_species).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppHelper.startActivityForResultWithTransition(CheckListDetailActivity.this,
                        new Intent(CheckListDetailActivity.this, ChooseRecordActivity.class), REQUEST_CHOOSE_RECORDS);
            }
        });
        findViewById(R.id.checklist_detail_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        // "key" wins over "extra". If the key finds no checklist, checklist stays null, so the
        // screen acts as a new one, titles itself so and saves with insertGroup.
        String key = getIntent().getStringExtra("key");
        if (key != null) {
            loadChecklist(key);
        } else if (getIntent().getStringExtra("extra") != null) {
            loadHotspotFromExtra(getIntent().getStringExtra("extra"));
        }

        // Runs after loading, because the title depends on whether checklist was set.
        setupActionBar();
        showSpecies();
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(checklist == null ? R.string.checklist_detail_title_new : R.string.checklist_detail_title_edit);
    }

    /**
     * Suggestions come from getHotspotsByName for the typed text, shown by MenuItemAdapter. The
     * filter replaces the adapter's list in place, so the adapter always shows the last query.
     */
    private void setupHotspotField() {
        final Filter hotspotFilter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // Filter runs performFiltering on a worker thread, so the database query is off
                // the main thread. A null constraint yields an empty list.
                List<Hotspot> found = constraint == null ? new ArrayList<Hotspot>() : database.getHotspotsByName(constraint.toString());
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                hotspots.clear();
                // The cast holds because performFiltering always stores a List<Hotspot>.
                hotspots.addAll((List<Hotspot>) results.values);
                hotspotAdapter.notifyDataSetChanged();
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // The text placed in the field when a suggestion is picked.
                return ((Hotspot) resultValue).getName();
            }
        };
        hotspotAdapter = new MenuItemAdapter(this, android.R.layout.simple_list_item_2, hotspots) {
            @Override
            public Filter getFilter() {
                return hotspotFilter;
            }
        };
        hotspotView.setAdapter(hotspotAdapter);
        hotspotView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Picking a suggestion also changes the text, but its click listener runs after
                // this and sets the hotspot again.
                selectedHotspot = null;
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        hotspotView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads the same hotspots list the last filter published, so the position matches
                // the row tapped.
                selectedHotspot = hotspotAdapter.getItem(position);
            }
        });
    }

    /**
     * "extra" is "code@name@coordinates", for example "KL01@Silent Valley@11.08,76.44". The hotspot
     * is fixed and cannot be changed.
     */
    private void loadHotspotFromExtra(String extra) {
        // Split on '@': the first part is the code, the second the name, and the third goes to
        // setCoordinates. The remaining constructor arguments are empty strings and zeros. Fewer
        // than three parts throws ArrayIndexOutOfBoundsException here.
        String[] parts = extra.split("@");
        Hotspot hotspot = new Hotspot(parts[0], parts[1], "", "", "", 0, 0);
        hotspot.setCoordinates(parts[2]);
        showFixedHotspot(hotspot);
    }

    private void showFixedHotspot(Hotspot hotspot) {
        // setText still fires the text watcher, which clears selectedHotspot, so the hotspot must
        // be assigned after this line.
        hotspotView.setText(hotspot.getName(), false);
        // Disabled so typing cannot clear the fixed hotspot.
        hotspotView.setEnabled(false);
        selectedHotspot = hotspot;
    }

    private void loadChecklist(String key) {
        checklist = database.getRecordGroup(key);
        if (checklist == null) {
            return;
        }
        // The text is set without filtering, so no suggestions open over a loaded checklist.
        hotspotView.setText(checklist.getHotspot().getName(), false);
        // Assigned after setText for the same reason: the watcher clears it on every text change.
        selectedHotspot = checklist.getHotspot();
        Calendar date = DateUtils.parseCalendar(checklist.getObservationDate());
        // Calendar.MONTH is zero-based, and updateDate receives it unchanged.
        dateTimePicker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        dateTimePicker.updateTime(date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE));
        commentsView.setText(checklist.getComments());
        // The saved species with their counts become the starting rows.
        species.addAll(database.getGroupItems(key));
    }

    /**
     * Linear search by record id, returning -1 when absent. addChosenRecords uses it to skip
     * duplicates.
     */
    private int indexOfRecord(String recordId) {
        for (int i = 0; i < species.size(); i++) {
            if (species.get(i).getRecordId().equals(recordId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Rebuilds one row per species. "-" at a count of 1 removes the species.
     */
    private void showSpecies() {
        // Every click rebuilds all rows from species, so each row's listeners capture only its own
        // record.
        speciesContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        for (final RecordSummary record : species) {
            View row = inflater.inflate(R.layout.list_item_checklist_detail_species, speciesContainer, false);
            ((TextView) row.findViewById(R.id.checklist_detail_species_name)).setText(record.getName());
            ((TextView) row.findViewById(R.id.checklist_detail_species_short_name)).setText(record.getShortName());
            ((TextView) row.findViewById(R.id.checklist_detail_species_count)).setText(String.valueOf(record.getCount()));
            row.findViewById(R.id.checklist_detail_species_plus).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // For example, a count of 3 becomes 4 and the rows redraw.
                    record.setCount(record.getCount() + 1);
                    showSpecies();
                }
            });
            row.findViewById(R.id.checklist_detail_species_minus).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // At a count of 2 the count becomes 1. At 1 the species leaves the list, and
                    // removing the last one shows the empty view.
                    if (record.getCount() > 1) {
                        record.setCount(record.getCount() - 1);
                    } else {
                        species.remove(record);
                    }
                    showSpecies();
                }
            });
            speciesContainer.addView(row);
        }
        speciesEmptyView.setVisibility(species.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Reads ChooseRecordActivity's "newRecordsJson", {"records":[{"recordId", "recordName",
     * "scientificName", "showThumbnail"}, ...]}. Species already on the checklist are skipped, and
     * new ones start at a count of 1.
     */
    private void addChosenRecords(String json) {
        try {
            // A missing "records" array or a malformed entry throws JSONException. Records added
            // before it stay, and showSpecies still runs.
            JSONArray records = new JSONObject(json).getJSONArray("records");
            for (int i = 0; i < records.length(); i++) {
                JSONObject record = records.getJSONObject(i);
                String recordId = record.optString("recordId");
                if (indexOfRecord(recordId) < 0) {
                    // showThumbnail arrives as text, so only "true", in any case, turns it on.
                    species.add(new RecordSummary(-1, recordId, record.optString("recordName"),
                            record.optString("scientificName"), 1, "",
                            "true".equalsIgnoreCase(record.optString("showThumbnail"))));
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "Could not read the chosen records", e);
        }
        showSpecies();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The data check covers the picker closing without an intent.
        if (requestCode == REQUEST_CHOOSE_RECORDS && resultCode == RESULT_OK && data != null) {
            addChosenRecords(data.getStringExtra("newRecordsJson"));
        }
    }

    /**
     * A new checklist is inserted with insertGroup; an existing one is rewritten with
     * saveGroupItems, which replaces its species and marks it unsynced.
     */
    private void save() {
        if (selectedHotspot == null) {
            Toast.makeText(this, R.string.checklist_detail_choose_hotspot, Toast.LENGTH_SHORT).show();
            return;
        }
        // Checklists without species are never listed, so at least one is required.
        if (species.isEmpty()) {
            Toast.makeText(this, R.string.checklist_detail_need_species, Toast.LENGTH_SHORT).show();
            return;
        }
        // Stored as text in this exact pattern, from the picker's combined millis.
        String date = DateUtils.formatDateWith(new Date(dateTimePicker.getDateTimeMillis()), "yyyy-MM-dd HH:mm:ss");
        // An existing checklist keeps its local id and checklist id, so saveGroupItems rewrites
        // the same row. A new one uses -1 and "". species.size() is stored as the species count.
        Checklist group = new Checklist(checklist == null ? -1 : checklist.getId(),
                checklist == null ? "" : checklist.getChecklistId(),
                selectedHotspot.getCode(), selectedHotspot.getName(), selectedHotspot.getRegion(),
                selectedHotspot.getCountry(), selectedHotspot.getDistrict(), selectedHotspot.getLatitude(),
                selectedHotspot.getLongitude(), date, commentsView.getText().toString(), species.size(), false);

        long id;
        if (checklist == null) {
            id = database.insertGroup(group, species);
        } else {
            // The boolean result is mapped to the existing id or -1, so one failure check below
            // covers both paths.
            id = database.saveGroupItems(group, species) ? checklist.getId() : -1;
        }
        if (id == -1) {
            Toast.makeText(this, R.string.checklist_detail_save_failed, Toast.LENGTH_SHORT).show();
            return;
        }

        Intent result = new Intent();
        // Sent as a string, the same way "key" is read at the start of onCreate.
        result.putExtra("key", String.valueOf(id));
        setResult(RESULT_OK, result);
        finish();
        // Applied after finish so that the closing uses the app's back transition.
        AppHelper.applyBackTransition(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up goes through onBackPressed so that it gets the same transition as Back.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        AppHelper.applyBackTransition(this);
    }
}
