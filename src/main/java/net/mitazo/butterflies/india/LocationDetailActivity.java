/*
 * Shows one saved location, a Hotspot looked up in RecordDatabase by the "key" intent extra, as a
 * static map preview, summary counts and a grid of that location's checklists. onCreate loads the
 * location before it builds the action bar and the views, because setupViews, the share action and
 * onMapReady all read location or position; with no key both stay null and most of the screen is
 * left unfilled. Tapping a checklist or the map button first goes through an interstitial ad, and
 * the checklist or external map opens once the ad closes. When an opened checklist returns
 * RESULT_OK, the location is reloaded and the views are rebuilt; if the rebuilt list is empty,
 * going back sends the location's code to the caller under "removeRecordId".
 */
package net.mitazo.butterflies.india;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tordanor.materialdesign.widget.RoundedLetterView;
import com.tordanor.materialdesign.widget.font.MaterialDesignIconsTextView;
import com.tordanor.materialdesign.widget.font.RobotoTextView;
import com.github.clans.fab.FloatingActionButton;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

import app.util.ConnectivityUtil;
import common.base.app.utils.InterstitialHelper;
import net.mitazo.butterflies.india.database.RecordDatabase;
import net.mitazo.butterflies.india.model.Checklist;
import net.mitazo.butterflies.india.model.Hotspot;
import net.mitazo.butterflies.india.model.RecordSummary;
import net.mitazo.butterflies.india.notification.AppHelper;
import net.mitazo.butterflies.india.notification.AppPreferences;
import net.mitazo.butterflies.india.notification.DateUtils;
import net.mitazo.butterflies.india.notification.DialogUtils;

public class LocationDetailActivity extends AppCompatActivity implements OnMapReadyCallback {
    /**
     * Share body for the whole location, built on the first share tap and reused for later ones.
     */
    private String shareText;
    private Toolbar toolbar;
    private TextView countView;
    private RecyclerView.Adapter adapter;
    private Hotspot location;
    private RecyclerView recyclerView;
    /**
     * Holds the same list object the current SpeciesAdapter shows, so clearing it also empties the
     * adapter's data.
     */
    private List<Checklist> checklist = new ArrayList<>();
    /**
     * Click guard: set by the first checklist tap and cleared only in onResume, so repeated taps
     * open at most one checklist.
     */
    private boolean itemClickBusy;
    /**
     * Item view of the last guarded tap, read back when that tap's ad closes.
     */
    private View clickedView;
    /**
     * Set only after a successful checklist update; when true, back navigation asks the caller to
     * remove this location.
     */
    private boolean checklistEmpty = false;
    private GoogleMap googleMap;
    private RoundedLetterView headerLogo;
    private BitmapDescriptor markerIcon;
    /**
     * Map target built from the hotspot's latitude and longitude; null while no location is
     * loaded, which onMapReady checks.
     */
    private LatLng position;
    private RecordDatabase database;
    private InterstitialHelper interstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_detail);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        AppPreferences.init(this);
        interstitialAd = new InterstitialHelper(
                getString(R.string.inters_admob_key), this, 10L);
        database = RecordDatabase.getInstance(this);

        // Must run before setupActionBar and setupViews, since both read location.
        loadLocationFromIntent();

        setupActionBar();
        setupViews();
    }

    private void loadLocationFromIntent() {
        // A missing extra gives a null key, which leaves location and position unset.
        String key = getIntent().getStringExtra("key");
        loadLocation(key);
    }

    /**
     * Re-reads the hotspot for the key and rebuilds position from it; onActivityResult calls this
     * again with the current code to pick up changes.
     */
    private void loadLocation(String key) {
        if (key != null) {
            location = database.getHotspot(key);
            position = new LatLng(
                    location.getLatitude(), location.getLongitude()
            );
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_checklist_location, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation goes through onBackPressed so the removal result below is still sent.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        if (item.getItemId() == R.id.action_share) {
            // Without a location there is nothing to describe, but the tap is still consumed.
            if (location == null) {
                return true;
            }
            if (shareText == null) {
                // Example: region "Kerala" and country "India" fill the second template argument
                // as "Kerala, India".
                shareText = getString(
                        R.string.share_location_template,
                        location.getName(),
                        String.format("%s, %s", location.getRegion(), location.getCountry()),
                        location.getCoordinates()
                );
            }
            String shareMessage = getString(R.string.share_text, getString(R.string.app_name), shareText);
            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_TEXT, shareMessage);
            share.setType("text/plain");
            startActivity(Intent.createChooser(share, getString(R.string.share_with)));
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a geo URI for an external map app; e.g. latitude 10.5 and longitude 76.2 give
     * "geo:10.5,76.2?q=" plus the encoded "10.5,76.2(Name, Region, District)" and "&z=16", where
     * Uri.encode percent-encodes the spaces and commas in the label.
     */
    private void openMap() {
        double latitude = location.getLatitude(),
                longitude = location.getLongitude();
        String label = String.format("%s, %s, %s",
                location.getName(), location.getRegion(), location.getDistrict()
        );
        String uriBegin = "geo:" + latitude + "," + longitude;
        String query = latitude + "," + longitude + "(" + label + ")";
        String encodedQuery = Uri.encode(query);
        String uriString = uriBegin + "?q=" + encodedQuery + "&z=16";
        Uri uri = Uri.parse(uriString);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            DialogUtils.showOkDialog(this,
                    getString(android.R.string.dialog_alert_title),
                    "Google Maps does not exist. Unable to load the map!");
        }
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        // Falls back to the app name when no location was loaded.
        actionBar.setTitle(location == null ? getString(R.string.app_name) : location.getName());
    }

    private void setupViews() {
        SupportMapFragment mapView = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The map is requested before the location check, so it still appears without a location;
        // onMapReady then skips the marker.
        mapView.getMapAsync(this);
        countView = (TextView) findViewById(R.id.count3);
        recyclerView = (RecyclerView) findViewById(R.id.item_list);

        // With no location, the header, buttons, counts and list are left unbound.
        if (location == null) {
            return;
        }

        // The notes field is read as the last observing date and shown as a short relative time.
        String lastObservingDate = location.getNotes();
        // An id of 0 shows "-"; otherwise an empty notes value leaves countView with whatever text
        // it already had.
        if (location.getId() == 0) {
            countView.setText("-");
        } else {
            if (!TextUtils.isEmpty(lastObservingDate)) {
                String date = DateUtils.getShortRelativeTimeFromString(lastObservingDate, this);
                countView.setText(date);
            }
        }

        Button addButton = (Button) findViewById(R.id.addChecklist);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LocationDetailActivity.this, CheckListDetailActivity.class);
                // Packs code, name and coordinates into one string, separated by '@', for the new
                // checklist screen.
                String extra = String.format("%s@%s@%s",
                        location.getCode(),
                        location.getName(),
                        location.getCoordinates());
                intent.putExtra("extra", extra);
                AppHelper.startActivityForResultWithTransition(
                        LocationDetailActivity.this, intent, 102);
            }
        });

        FloatingActionButton mapButton = (FloatingActionButton) findViewById(R.id.float_button);
        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The map opens only from the ad's close callback, so the ad always comes first.
                interstitialAd.showAd(
                        new InterstitialHelper.Callback() {
                            @Override
                            public void onAdClosed() {
                                openMap();
                            }
                        }, false);
            }
        });

        TextView title = (TextView) findViewById(R.id.tvContributor);
        title.setText(location.getName());
        headerLogo = (RoundedLetterView) findViewById(R.id.header_logo);
        ConnectivityUtil.setLetterAvatar(LocationDetailActivity.this,
                headerLogo, location.getName());

        TextView info = (TextView) findViewById(R.id.tvUserType);
        info.setText(String.format("%s, %s", location.getRegion(), location.getDistrict()));

        TextView count = (TextView) findViewById(R.id.count1);
        // count1 shows the hotspot's id, the same value tested against 0 above.
        count.setText(String.valueOf(location.getId()));

        count = (TextView) findViewById(R.id.count2);
        count.setText(String.valueOf(database.getSpeciesCount(location.getCode())));

        // Replaces the field with a fresh list from the database; each rebuild creates a new
        // adapter around it.
        checklist = database.getGroupsFiltered(location.getCode());
        adapter = new SpeciesAdapter(checklist);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        DividerItemDecoration divider = new DividerItemDecoration(
                recyclerView.getContext(),
                ((GridLayoutManager) recyclerView.getLayoutManager()).getSpanCount());
        // setupViews runs again after each checklist update; the list keeps its first divider.
        if (recyclerView.getItemDecorationCount() == 0) {
            recyclerView.addItemDecoration(divider);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // 103: returned from an opened checklist
        if (requestCode == 103) {

            if (resultCode == RESULT_OK && intent != null) {
                // Empties the old list, and with it the old adapter's data, before setupViews
                // swaps in fresh ones.
                checklist.clear();
                // The code of the location already shown is the key for reloading it.
                loadLocation(location.getCode());
                setupViews();
                // Checked after the rebuild, so it reflects the updated checklist set.
                checklistEmpty = checklist.isEmpty();
                Toast.makeText(this, getString(R.string.message_checklist_update_success),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Finishes with a result instead of the default back handling, so the caller can drop this
        // location.
        if (checklistEmpty) {
            Intent intent = new Intent();
            intent.putExtra("removeRecordId", location.getCode());
            setResult(RESULT_OK, intent);
            finish();
        } else {
            super.onBackPressed();
        }
        // Runs in both branches, after finish or the default back handling.
        AppHelper.applyBackTransition(this);
    }


    @Override
    public void onResume() {
        super.onResume();

        // Re-arms checklist taps once the user is back on this screen.
        itemClickBusy = false;
    }

    public void openChecklist(View v, int position) {
        TextView titleView = (TextView) v.findViewById(R.id.text1);

        // The tag was set to the checklist id in onBindViewHolder.
        String checklistId = String.valueOf(titleView.getTag());

        Intent checklistDetailIntent = new Intent(this, CheckListDetailActivity.class);
        checklistDetailIntent.putExtra("key", checklistId);
        // Request code 103 is the one onActivityResult acts on to refresh the screen.
        startActivityForResult(checklistDetailIntent, 103);
        overridePendingTransition(R.anim.open_next, R.anim.close_main);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;

        com.google.android.gms.maps.UiSettings settings = googleMap.getUiSettings();
        settings.setMapToolbarEnabled(false);
        // With gestures off, the map is a fixed preview and cannot be panned or zoomed.
        settings.setAllGesturesEnabled(false);

        // Without a location there is nothing to mark or to centre the camera on.
        if (position == null) {
            return;
        }

        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(position);
        if (markerIcon == null) {
            // The marker bitmap is loaded once and reused if onMapReady runs again.
            markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.marker_96);
        }
        markerOptions.icon(markerIcon);
        googleMap.addMarker(markerOptions);

        CameraPosition.Builder builder = new CameraPosition.Builder();
        builder.target(position);
        // Zoom 12 with a 30 degree tilt centred on the location.
        builder.zoom(12);
        builder.tilt(30);

        CameraPosition cameraPosition = builder.build();
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    /**
     * Binds one checklist cell; shareMessage caches that cell's share text until the next bind.
     */
    private class SpeciesViewHolder extends RecyclerView.ViewHolder {
        public Checklist checklist;
        public RoundedLetterView logoView;
        public RobotoTextView nameView;
        public RobotoTextView subtitleView;
        public MaterialDesignIconsTextView shareButton;
        public String shareMessage;

        public SpeciesViewHolder(View view) {
            super(view);
            bindViews(view);
        }

        public void bindViews(View view) {
            logoView = (RoundedLetterView) view.findViewById(R.id.image);
            nameView = (RobotoTextView) view.findViewById(R.id.text1);
            subtitleView = (RobotoTextView) view.findViewById(R.id.text2);
            shareButton = (MaterialDesignIconsTextView) view.findViewById(R.id.share);
        }
    }

    /**
     * Shows the list it was given without copying it, so changes to that list show up here.
     */
    private class SpeciesAdapter extends RecyclerView.Adapter<SpeciesViewHolder> {
        private List<Checklist> items;

        public SpeciesAdapter(List<Checklist> itemList) {
            items = itemList;
        }

        @Override
        public SpeciesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_location_checklist, parent, false);
            return new SpeciesViewHolder(v);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        protected void bindShareButton(final SpeciesViewHolder holder) {
            holder.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The share text is built once per bind and cached on the holder
                    if (holder.shareMessage == null) {
                        // The checklist id is read from nameView's tag, and the readable date from
                        // subtitleView's tag, both set in onBindViewHolder.
                        String checklistId = (String) holder.nameView.getTag();
                        List<RecordSummary> checklistRecords = database
                                .getGroupItems(checklistId);
                        StringBuilder builder = new StringBuilder();
                        builder.append(getString(R.string.checklist_template,
                                holder.nameView.getText().toString(), holder.subtitleView.getTag().toString()));
                        int index = 0;
                        // Numbers each record from 1; with three records the lines are "1. ...",
                        // "2. ..." and "3. ...", and index ends at 3, the count used in the total.
                        for (RecordSummary observation : checklistRecords) {
                            builder.append(++index).append(". ").append(observation.toString()).append("\n");
                        }
                        // An empty checklist still produces the header and a total of "0".
                        builder.append(getString(R.string.checklist_total_species, String.valueOf(index)));
                        holder.shareMessage = builder.toString();
                    }

                    String shareCommentary = getString(R.string.share_text, getString(R.string.app_name), holder.shareMessage);

                    Intent share = new Intent();
                    share.setAction(Intent.ACTION_SEND);
                    share.putExtra(Intent.EXTRA_TEXT, shareCommentary);
                    share.setType("text/plain");
                    startActivity(Intent.createChooser(share, getString(R.string.share_with)));
                }
            });
        }

        @Override
        public void onBindViewHolder(final SpeciesViewHolder holder, int position) {
            holder.checklist = items.get(position);
            // A recycled holder may still cache the share text of the checklist it showed before.
            holder.shareMessage = null;

            // The listener is set again on every bind so it refers to the current holder contents.
            bindShareButton(holder);

            holder.logoView.setVisibility(View.GONE);
            // Shows the observation date as text and keeps the checklist id in the tag for
            // openChecklist and sharing.
            holder.nameView.setText(DateUtils.toReadableDateTime(holder.checklist.getObservationDate()));
            holder.nameView.setTag(String.valueOf(holder.checklist.getId()));
            // E.g. a species count of 12 shows as "12" followed by the species label.
            holder.subtitleView.setText(String.format("%d %s", holder.checklist.getSpeciesCount(), getString(R.string.label_species)));
            holder.subtitleView.setTag(DateUtils.toReadableDateTime(holder.checklist.getObservationDate()));

            // The position is captured at bind time and passed on to openChecklist.
            setItemClick(holder, position);
        }

        private void setItemClick(final SpeciesViewHolder holder, final int position) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignore further taps until the activity is resumed again
                    if (!itemClickBusy) {
                        itemClickBusy = true;

                        // Kept in a field so the ad callback opens the item that was actually
                        // tapped.
                        clickedView = holder.itemView;
                        interstitialAd.showAd(new InterstitialHelper.Callback() {
                            @Override
                            public void onAdClosed() {
                                openChecklist(clickedView, position);
                            }
                        }, true);
                    }
                }
            });
        }
    }
}
