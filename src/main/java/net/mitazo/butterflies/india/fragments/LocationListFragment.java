/*
 * Shows saved hotspots as a list that can switch to a clustered map, and opens a hotspot's detail
 * screen from either view. Items come from the database through loadItems; list rows carry each
 * hotspot's code in a view tag, and map markers carry it inside a '|'-separated snippet. Choosing
 * the toggle menu item swaps the list for a new map fragment, whose onMapReady moves the camera
 * and then, after a three-second timer, builds the cluster manager and adds one marker per item on
 * the UI thread. The toggle item is shown only while there are items, and isMapShown keeps its
 * icon and title in step with the visible view.
 */
package net.mitazo.butterflies.india.fragments;

import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.tordanor.materialdesign.widget.RoundedLetterView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.collections.MarkerManager;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.util.ConnectivityUtil;
import common.base.app.utils.InterstitialHelper;
import net.mitazo.butterflies.india.LocationDetailActivity;
import net.mitazo.butterflies.india.R;
import net.mitazo.butterflies.india.model.Hotspot;

public class LocationListFragment extends BaseListFragment<Hotspot> implements OnMapReadyCallback {

    /**
     * Created anew each time the map is shown and removed from the child fragment manager when it
     * is hidden; null until the map is first shown.
     */
    protected SupportMapFragment mapFragment;
    /**
     * Container for the map fragment, found in onViewInflated; hidden whenever the list has no
     * items.
     */
    protected View mapFrame;
    /**
     * Built in addMarkers only after the map is ready, so it is null until the delayed marker task
     * has run; the renderer reads it when it is constructed.
     */
    private ClusterManager<MarkerItem> clusterManager;
    private MenuItem mapToggleItem;
    /**
     * True while the map replaces the list; decides which branch the toggle takes and which icon
     * and title the menu item gets when the menu is rebuilt.
     */
    private boolean isMapShown = false;
    private GoogleMap googleMap;
    /**
     * The camera is centred here when the map opens, whatever the positions of the items.
     */
    private LatLng defaultLocation = new LatLng(23.776999, 82.740559);
    /**
     * Loaded lazily by the renderer and then shared by every single-item marker.
     */
    private BitmapDescriptor markerIcon;
    /**
     * Runs the one delayed marker-adding task; the task cancels this timer when it fires.
     */
    private Timer refreshTimer;
    private TimerTask refreshTask;

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Search is hidden and disabled for this list.
        menu.findItem(R.id.action_search).setVisible(false).setEnabled(false);
    }

    @Override
    public List<Hotspot> loadItems() {
        return getDatabase().getHotspotsList();
    }

    @Override
    protected int getEmptyIconResId() {
        return R.string.material_icon_location;
    }

    @Override
    public RecyclerView.Adapter createAdapter() {
        return new LocationAdapter(items);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_location_list_views;
    }

    @Override
    protected void onItemsUpdated() {
        if(mapToggleItem != null) {
            // The toggle and the map container follow the item count: with no items there is
            // nothing to map, so both are hidden.
            mapToggleItem.setVisible(!items.isEmpty()).setEnabled(!items.isEmpty());
        }
        if(mapFrame != null) {
            mapFrame.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onItemAction(View v, int position) {
        // The tag on text1 holds the location code set in bindItemView, not the displayed name.
        openLocationDetail(String.valueOf(((TextView) v.findViewById(R.id.text1)).getTag()));
    }

    /**
     * Opens the detail screen for the hotspot code passed as the "key" extra, reached from a list
     * row or from a map info window, with request code 109.
     */
    private void openLocationDetail(String key) {
        Intent intent = new Intent(getHostActivity(), LocationDetailActivity.class);
        intent.putExtra("key",key);
        launchIntentForResult(intent,109);
    }

    @Override
    protected void onViewInflated(View base) {
        // Only the map container is looked up here; the map fragment itself is attached later by
        // the toggle.
        mapFrame = base.findViewById(R.id.map_frame);

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Kept so that addMarkers can attach the cluster manager to this map.
        this.googleMap = googleMap;
        googleMap.getUiSettings().setMapToolbarEnabled(false);

        // Zoom and tilt come from string resources parsed as floats; a value that is not a number
        // makes parseFloat throw.
        float zoomLevel = Float.parseFloat(getString(R.string.map_zoom_level));
        float tilt = Float.parseFloat(getString(R.string.map_tilt));

        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(defaultLocation)
                .zoom(zoomLevel)
                .tilt(tilt)
                .build();

        this.googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        // add the markers once, a few seconds after the map is ready
        refreshTask = new TimerTask() {
            @Override
            public void run() {
                // Cancelling the timer from inside its own task stops it from running anything
                // more, so markers are added once per timer.
                if(refreshTimer != null){
                    refreshTimer.cancel();
                }
                // The user may have left the screen during the delay; then there is nothing to add.
                FragmentActivity activity = getActivity();
                if(activity == null){
                    return;
                }
                // Timer tasks run on the timer's background thread, while map and cluster calls
                // have to be made on the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.e("MyLocationsFragment","adding Markers in cluster");
                        addMarkers();
                    }
                });
            }
        };
        refreshTimer = new Timer();
        refreshTimer.schedule(refreshTask,3000);
    }

    private void addMarkers() {
        // A new cluster manager is made on each call, so each time the map is shown its markers go
        // onto a fresh manager bound to that map.
        clusterManager = new ClusterManager<>(getHostActivity(), googleMap);
        clusterManager.setRenderer(new ClusterRenderer());
        // The map's listeners are routed to the cluster manager, which passes them on to its
        // marker collections; camera idle lets it re-cluster after a zoom or pan.
        googleMap.setInfoWindowAdapter(clusterManager.getMarkerManager());
        googleMap.setOnCameraIdleListener(clusterManager);
        googleMap.setOnMarkerClickListener(clusterManager);
        googleMap.setOnInfoWindowClickListener(clusterManager);
        // Single (non-cluster) markers live in this collection, so the custom info window and its
        // click apply only to individual hotspots.
        MarkerManager.Collection markerCollection = clusterManager.getMarkerCollection();
        markerCollection.setInfoWindowAdapter(new LocationInfoWindowAdapter());
        markerCollection.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                // clickLocked stops repeated taps from queuing several ads and detail screens; it
                // is set before the ad is shown.
                if(!clickLocked) {
                    clickLocked = true;
                    // Field 1 of the snippet is the hotspot code: for a snippet "R, C|K1|7" the
                    // split gives ["R, C", "K1", "7"] and the key is "K1".
                    final String locationKey = marker.getSnippet().split("\\|")[1];
                    interstitialAd.showAd(new InterstitialHelper.Callback() {
                        @Override
                        public void onAdClosed() {
                            // The detail screen opens only after the ad has been closed.
                            openLocationDetail(locationKey);
                        }
                    }, true);

                }
            }
        });
        for(Hotspot location: items){
            // the snippet is split on '|' by the info window and the click listener
            String desc = String.format("%s, %s|%s|%d",location.getRegion(),
                    location.getCountry(), location.getCode(), location.getId());
            // The marker title is the hotspot name; the renderer copies title and snippet onto the
            // map marker.
            MarkerItem markerItem = new MarkerItem(location.getLatitude(),
                    location.getLongitude(),location.getName(),desc);
            clusterManager.addItem(markerItem);
        }
        // Renders the added items for the current zoom.
        clusterManager.cluster();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.menu_map, menu);
        mapToggleItem = menu.findItem(R.id.action_map_toggle);
        // The icon and title name the view that a tap switches to, not the one now on screen.
        mapToggleItem.setIcon(isMapShown ? R.drawable.ic_action_view_list : R.drawable.ic_action_maps_map);
        mapToggleItem.setTitle(isMapShown ? R.string.menu_show_list : R.string.menu_show_map);
        // items can still be null when the menu is created before the list has loaded; the toggle
        // then stays hidden until onItemsUpdated finds items.
        if(items != null) {
            mapToggleItem.setVisible(!items.isEmpty()).setEnabled(!items.isEmpty());
        } else {
            mapToggleItem.setVisible(false).setEnabled(false);
        }
    }

    public void removeLocation(String locationKey) {
        // Removes the first hotspot whose code matches; breaking right after the removal keeps the
        // for-each loop from touching the list after it changed, and no match leaves the list as
        // it was.
        for (Hotspot location: items){
            if(location.getCode().equals(locationKey)){
                items.remove(location);
                updateEmptyState();
                break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.action_map_toggle) {
            // Hiding the map removes its fragment and shows the list again; showing it builds a
            // new SupportMapFragment whose onMapReady callback sets the camera and schedules the
            // markers.
            if(isMapShown) {
                if(mapFragment != null) {
                    FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                    transaction.remove(mapFragment);
                    transaction.commit();
                }
                mapToggleItem.setIcon(R.drawable.ic_action_maps_map);
                mapToggleItem.setTitle(R.string.menu_show_map);
                mapFrame.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                isMapShown = false;
            } else {
                mapFrame.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                mapFragment = SupportMapFragment.newInstance();
                // The callback is registered before the fragment is committed and is delivered
                // once the map is ready.
                mapFragment.getMapAsync(this);
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                transaction.replace(R.id.map_frame, mapFragment);
                transaction.commit();
                mapToggleItem.setIcon(R.drawable.ic_action_view_list);
                mapToggleItem.setTitle(R.string.menu_show_list);
                isMapShown = true;
            }
        }
        return true;
    }

    /**
     * Binds hotspots to checklist-style rows with a letter avatar and a share button.
     */
    private class LocationAdapter extends UndoAdapter<Hotspot, LocationViewHolder> {

        public LocationAdapter(List<Hotspot> items) {
            super(items);
        }

        @Override
        protected void bindItemView(final LocationViewHolder holder) {
            ConnectivityUtil.setLetterAvatar(getHostActivity(), holder.letterView, holder.item.getName());
            holder.titleView.setText(holder.item.getName());
            // The code is stored as the title's tag so onItemAction can read it back from the
            // clicked row.
            holder.titleView.setTag(String.valueOf(holder.item.getCode()));
            holder.subtitleView.setText(String.format("%s, %s", holder.item.getRegion(), holder.item.getCountry()));
            // Coordinates go into the subtitle's tag, where the share text picks them up.
            holder.subtitleView.setTag(holder.item.getCoordinates());
            // A recycled holder may carry the text of the hotspot it showed before.
            holder.shareText = null;
            holder.shareButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The share text is built on the first tap from what the row shows, then
                    // reused for later taps on the same binding.
                    if(holder.shareText == null) {
                        // generate on the fly
                        holder.shareText = getString(R.string.share_location_template, holder.titleView.getText().toString(),
                                holder.subtitleView.getText().toString(), holder.subtitleView.getTag().toString());
                    }
                    // The row text is wrapped in the share template with the app name, then sent
                    // through a chooser.
                    String shareTextTemplate = getString(R.string.share_text, getString(R.string.app_name), holder.shareText);
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareTextTemplate);
                    shareIntent.setType("text/plain");
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.share_with)));
                }
            });
        }

        @Override
        public LocationViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            final View rootView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.list_item_checklist, viewGroup, false);
            return new LocationViewHolder(rootView);
        }
    }

    private class LocationViewHolder extends UndoItemHolder<Hotspot> {

        public RoundedLetterView letterView;
        public TextView titleView;
        public TextView subtitleView;
        public TextView shareButton;
        public String shareText;

        public LocationViewHolder(View view) {
            super(view);
        }

        @Override
        public void bindViews(View view) {
            letterView = (RoundedLetterView) view.findViewById(R.id.image);
            titleView = (TextView) view.findViewById(R.id.text1);
            subtitleView = (TextView) view.findViewById(R.id.text2);
            shareButton = (TextView) view.findViewById(R.id.share);
        }
    }

    /**
     * Draws groups of items as cluster icons and lone items as markers with the shared icon, title
     * and snippet.
     */
    private class ClusterRenderer extends DefaultClusterRenderer<MarkerItem> {

        public ClusterRenderer() {
            // Uses the fragment's map and cluster manager, so it must be built after both are set,
            // as addMarkers does.
            super(getActivity(), googleMap, clusterManager);
        }

        @Override
        protected boolean shouldRenderAsCluster(Cluster<MarkerItem> cluster) {
            // Any group of two or more items is drawn as a cluster; a lone item is drawn as its
            // own marker.
            return cluster.getSize() > 1;
        }

        @Override
        protected void onBeforeClusterItemRendered(MarkerItem item, MarkerOptions markerOptions) {
            if(markerIcon == null){
                markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.marker_96);
            }
            markerOptions.icon(markerIcon);
            markerOptions.title(item.getTitle());
            markerOptions.snippet(item.getSnippet());
        }
    }

    /**
     * Immutable cluster item holding a hotspot's position, name and '|'-separated snippet.
     */
    private class MarkerItem implements ClusterItem {
        private final LatLng position;
        private final String title;
        private final String snippet;

        public MarkerItem(double lat, double lng, String title, String snippet) {
            this.position = new LatLng(lat, lng);
            this.title = title;
            this.snippet = snippet;
        }

        @Override
        public LatLng getPosition() {
            return position;
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public String getSnippet() {
            return snippet;
        }
    }

    /**
     * Builds the whole info window for a single-hotspot marker from one view, inflated once and
     * reused for every marker.
     */
    private class LocationInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        private final View infoView;

        public LocationInfoWindowAdapter() {
            // Inflated without a parent because the map renders the view itself.
            infoView = layoutInflater.inflate(R.layout.custom_info_window, null);
        }

        @Override
        public View getInfoWindow(Marker m) {
            bindInfoWindow(m, infoView);
            return infoView;
        }

        @Override
        public View getInfoContents(Marker m) {
            bindInfoWindow(m, infoView);
            return infoView;
        }

        private void bindInfoWindow(Marker marker, View infoView) {
            final TextView titleUi = ((TextView) infoView.findViewById(R.id.title));
            titleUi.setText(marker.getTitle());
            // Snippet field 0 is the "region, country" text and field 2 is the number that
            // addMarkers writes from the hotspot id; for "R, C|K1|7" the second line gets the
            // plurals string for 7.
            final String[] infoValues = marker.getSnippet().split("\\|");
            TextView snippetUi = ((TextView) infoView.findViewById(R.id.snippet1));
            snippetUi.setText(infoValues[0]);
            snippetUi = ((TextView) infoView.findViewById(R.id.snippet2));
            // Integer.valueOf throws if field 2 is not a number; addMarkers always writes that
            // field with %d.
            int count = Integer.valueOf(infoValues[2]);
            snippetUi.setText(getResources().getQuantityString(R.plurals.checklists, count, count));
        }
    }
}
