/*
 * Lists hotspots near the device's last known location and can swap the list for a map of
 * clustered markers. On creation it checks fine-location permission and either asks for it, offers
 * a snackbar, or fetches the last location into userLatLng before calling applyFilter; loadItems
 * then queries the database within the preferred range around that point. onItemsUpdated ends the
 * progress view and shows the map toggle only when there are results. While the map is shown, it
 * also redraws the markers and refits the camera. Each switch to map mode creates a new map, whose
 * onMapReady resets the cluster manager and schedules a delayed redraw of the user's marker, the
 * range circle and one cluster item per hotspot. List rows and info windows both open
 * LocationDetailActivity with the hotspot code as key.
 */
package net.mitazo.butterflies.india.fragments;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.github.clans.fab.FloatingActionButton;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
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
import net.mitazo.butterflies.india.notification.AppHelper;
import net.mitazo.butterflies.india.notification.AppPreferences;

public class HotspotListFragment extends BaseListFragment<Hotspot> implements OnMapReadyCallback {

  private FloatingActionButton floatButton;
  protected View mapFrame;
  protected SupportMapFragment mapFragment;
  private MenuItem mapToggleItem;
  /**
   * Whether map mode is active; it drives the toggle icon and title and whether onItemsUpdated
   * redraws the map.
   */
  private boolean showingMap = false;
  /**
   * Set only in onMapReady; the marker, circle and zoom methods all assume it is set.
   */
  private GoogleMap googleMap;
  private View progressView;
  private View resultContainer;
  private FusedLocationProviderClient fusedLocationClient;
  /**
   * Null until the first redraw after onMapReady, which resets it for each new map.
   */
  private ClusterManager<HotspotClusterItem> clusterManager;
  /**
   * Created on first render and shared by every single-item marker.
   */
  private BitmapDescriptor markerIcon;
  /**
   * Camera target used before the hotspots are fitted.
   */
  private LatLng defaultLocation = new LatLng(23.776999, 82.740559);
  /**
   * Last known device position and the query centre for loadItems; null until a location arrives,
   * and again after a failed lookup.
   */
  private LatLng userLatLng = null;
  /**
   * Timer and task of the pending delayed redraw; each scheduleMarkerRefresh call makes a new
   * pair.
   */
  private Timer refreshTimer;
  private TimerTask refreshTask;
  private Marker currentLocationMarker;
  /**
   * Pixel size the thumbnails are loaded at, set in onCreateView.
   */
  private int imageSize;

  /**
   * Expects googleMap to be set; with no items the camera is left where it is.
   */
  private void zoomToHotspots() {
    if (items.isEmpty()) {return;}

    // A single point gives degenerate bounds, so one hotspot is centred at the fixed zoom 15
    // instead of bounds fitting.
    if (items.size() == 1) {
      googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(new LatLng(items.get(0).getLatitude(), items.get(0).getLongitude())).zoom(15).build()));
    } else {
      LatLngBounds.Builder builder = new LatLngBounds.Builder();
      for (Hotspot hotspot : items) {
        builder.include(new com.google.android.gms.maps.model.LatLng(hotspot.getLatitude(), hotspot.getLongitude()));
      }

      // 50dp in pixels, for example 100px at density 2.0.
      final int zoomPadding = (int) (50 * getResources().getDisplayMetrics().density);
      CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), zoomPadding);
      googleMap.animateCamera(cu);
    }
  }


  @Override public void onPrepareOptionsMenu(Menu menu) {
    //hide search
    menu.findItem(R.id.action_search).setVisible(false).setEnabled(false);
  }

  /**
   * While the map is shown, markers are redrawn after a 1000 ms delay and the camera is fitted to
   * the new items at once.
   */
  @Override protected void onItemsUpdated() {
    progressView.setVisibility(View.GONE);
    resultContainer.setVisibility(View.VISIBLE);
    if (mapToggleItem != null) {
      // The map toggle is offered only when there are hotspots to put on a map.
      mapToggleItem.setVisible(!items.isEmpty()).setEnabled(!items.isEmpty());
    }
    if (mapFrame != null) {
      mapFrame.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
    }
    if (showingMap && googleMap != null) {
      scheduleMarkerRefresh(1000l);
      zoomToHotspots();
    }
  }

  /**
   * Shows the progress view and fetches the location again, so the nearby query runs around the
   * new position.
   */
  private void onFloatButtonClick() {
    progressView.setVisibility(View.VISIBLE);
    resultContainer.setVisibility(View.GONE);
    requestCurrentLocation();
  }

  @Override protected int getEmptyIconResId() {
    return R.string.material_icon_nearby;
  }

  @Override protected int getLayoutRes() {
    return R.layout.fragment_hotspot_list_views;
  }

  private static final int REQ_PERM = 777;

  /**
   * REQ_PERM ties the answer back to onRequestPermissionsResult.
   */
  private void requestLocationPermission() {
    requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, REQ_PERM);
  }

  /**
   * items is null before the first load, so the toggle starts hidden. Its icon and title name the
   * mode that a tap switches to.
   */
  @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.menu_map, menu);
    mapToggleItem = menu.findItem(R.id.action_map_toggle);
    mapToggleItem.setIcon(showingMap ? R.drawable.ic_action_view_list : R.drawable.ic_action_maps_map);
    mapToggleItem.setTitle(showingMap ? R.string.menu_show_list : R.string.menu_show_map);
    if (items != null) {
      mapToggleItem.setVisible(!items.isEmpty()).setEnabled(!items.isEmpty());
    } else {
      mapToggleItem.setVisible(false).setEnabled(false);
    }
  }

  /**
   * A grant leads to a location fetch; a denial goes straight to applyFilter without a location.
   */
  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case REQ_PERM:
        // grantResults is empty when the request was cancelled
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          loadLocation();
        } else {
          applyFilter("");
        }
        break;
    }
  }

  private void showPermissionSnackbar() {
    // The snackbar's action asks for the permission again.
    final Snackbar snackbar = Snackbar.make(recyclerView, R.string.permission_explanation, Snackbar.LENGTH_LONG);
    snackbar.setAction(R.string.permission_explanation_action, new View.OnClickListener() {
      @Override public void onClick(View v) {
        requestLocationPermission();
      }
    });
    snackbar.show();
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    android.view.View view = super.onCreateView(inflater, container, savedInstanceState);
    // Twice the image_size dimension, for example 96px becomes 192px.
    imageSize = getResources().getDimensionPixelSize(R.dimen.image_size) * 2;
    fusedLocationClient = LocationServices.getFusedLocationProviderClient(requireContext());
    // After an earlier denial a snackbar explains and offers the request. Otherwise the system
    // dialog is shown only on first creation, not when the fragment is rebuilt from saved state.
    // With permission already held, the location is fetched at once.
    if (!hasLocationPermission()) {
      // If user has denied permission last time
      if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
        showPermissionSnackbar();
      } else {
        if (savedInstanceState == null) {
          requestLocationPermission();
        }
      }
    } else {
      loadLocation();
    }
    return view;
  }

  /**
   * Starts in the loading state, with progress shown and results hidden until onItemsUpdated swaps
   * them.
   */
  @Override protected void onViewInflated(View view) {
    mapFrame = view.findViewById(R.id.map_frame);
    progressView = view.findViewById(R.id.result_progress_view);
    resultContainer = view.findViewById(R.id.resultContainer);
    progressView.setVisibility(View.VISIBLE);
    resultContainer.setVisibility(View.GONE);
    floatButton = (FloatingActionButton) view.findViewById(R.id.float_button);
    floatButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        onFloatButtonClick();
      }
    });
  }

  private boolean hasLocationPermission() {
    return ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * The first call for a map builds the cluster manager and wires its map listeners once. Later
   * calls on the same map reuse it and only refill the items.
   */
  private void addClusterMarkers() {
    if (clusterManager == null) {
      clusterManager = new ClusterManager<HotspotClusterItem>(requireContext(), googleMap);
      // The renderer is built after clusterManager is assigned because its constructor passes that
      // field on.
      clusterManager.setRenderer(new ClusterRenderer());
      // The map's info-window, camera-idle, marker-click and info-window-click events all go to
      // the cluster manager, which passes them to its marker collection set up below.
      googleMap.setInfoWindowAdapter(clusterManager.getMarkerManager());
      googleMap.setOnCameraIdleListener(clusterManager);
      googleMap.setOnMarkerClickListener(clusterManager);
      googleMap.setOnInfoWindowClickListener(clusterManager);
      MarkerManager.Collection markerCollection = clusterManager.getMarkerCollection();
      markerCollection.setInfoWindowAdapter(new HotspotInfoWindowAdapter());
      markerCollection.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
        @Override public void onInfoWindowClick(Marker marker) {
          // clickLocked is set on the first tap, so further taps are ignored while it stays set.
          if (!clickLocked) {
            clickLocked = true;
            // the snippet holds "region, country|code|distance"
            final String key = marker.getSnippet().split("\\|")[1];
            // The detail screen opens only from the ad's close callback, with the code taken from
            // the snippet.
            interstitialAd.showAd(new InterstitialHelper.Callback() {
              @Override public void onAdClosed() {
                openLocationDetail(key);
              }
            }, true);
          }
        }
      });

    } else {
      // When the manager is reused for the same map, old items are dropped so the redraw shows
      // only the current list.
      clusterManager.clearItems();
    }
    // Add cluster items (markers) to the cluster manager.
    for (Hotspot hotspot : items) {
      // Packs the info-window text and the key into one string; "R, C|X1|d" splits on | into index
      // 0 "R, C", index 1 the code X1 and index 2 the distance text d.
      String snippet = String.format("%s, %s|%s|%s", hotspot.getRegion(), hotspot.getCountry(), hotspot.getCode(), AppHelper.formatDistance(hotspot.getDistance()));
      HotspotClusterItem offsetItem = new HotspotClusterItem(hotspot.getLatitude(), hotspot.getLongitude(), hotspot.getName(), snippet);
      clusterManager.addItem(offsetItem);
    }
    // Added items are grouped and drawn only when cluster() is called.
    clusterManager.cluster();
  }

  private void loadLocation() {
    requestCurrentLocation();
  }

  /**
   * Reads userLatLng, so the location callback must set it before the list reloads. The preference
   * is scaled by 1000, for example 25 becomes 25000.0, the same scaling the range circle uses for
   * metres.
   */
  @Override public List<Hotspot> loadItems() {
    final int range = AppPreferences.getInstance().getNearbyHotspotsRange();
    return getDatabase().getNearbyHotspots(userLatLng, range * 1E3);
  }

  @Override public RecyclerView.Adapter createAdapter() {
    return new HotspotAdapter(items);
  }

  /**
   * Reads the hotspot code from the title tag set in bindItemView.
   */
  @Override public void onItemAction(View view, int position) {
    openLocationDetail(String.valueOf(((TextView) view.findViewById(android.R.id.text1)).getTag()));
  }

  private class HotspotAdapter extends UndoAdapter<Hotspot, HotspotViewHolder> {
    public HotspotAdapter(List<Hotspot> items) {
      super(items);
    }

    /**
     * The title tag holds the hotspot code that onItemAction opens, and the subtitle tag holds the
     * coordinates.
     */
    @Override protected void bindItemView(HotspotViewHolder holder) {
      holder.titleView.setText(holder.item.getName());
      holder.titleView.setTag(String.valueOf(holder.item.getCode()));

      holder.subtitleView.setText(String.format("%s, %s", holder.item.getRegion(), holder.item.getCountry()));
      holder.subtitleView.setTag(holder.item.getCoordinates());
      // The thumbnail URL is built from the lowercased code and passed through
      // ConnectivityUtil.server before loading.
      String url = String.format("http://%s/images/hotspots/%s.png", "www.hotspots.example", holder.item.getCode().toLowerCase());
      Log.e("HLF", "static map = " + url);
      Uri remote = Uri.parse(ConnectivityUtil.server(url));
      RequestBuilder<Drawable> builder = Glide.with(requireContext()).load(remote);
      // DATA keeps the fetched image on disk, and override loads it at imageSize by imageSize
      // pixels.
      builder.diskCacheStrategy(DiskCacheStrategy.DATA);
      builder.placeholder(R.drawable.empty_photo);
      builder.override(imageSize, imageSize);
      builder.into(holder.iconView);

      String distance = AppHelper.formatDistance(holder.item.getDistance());
      // An empty formatted distance hides the overlay, so rows without a distance show no badge.
      if (TextUtils.isEmpty(distance)) {
        holder.overlayView.setVisibility(View.GONE);
      } else {
        holder.overlayView.setVisibility(View.VISIBLE);
        holder.overlayView.setText(distance);
      }
    }

    @Override public HotspotViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_hotspot, parent, false);
      return new HotspotViewHolder(v);
    }
  }

  /**
   * Clears the whole map and adds the current-position marker at once. The range circle and
   * clusters follow after delay milliseconds on the UI thread. Expects googleMap and userLatLng to
   * be set.
   */
  private void scheduleMarkerRefresh(long delay) {
    if (currentLocationMarker != null) {
      currentLocationMarker.remove();
    }
    googleMap.clear();
    MarkerOptions markerOptions = new MarkerOptions();
    markerOptions.position(userLatLng);
    markerOptions.title(requireContext().getString(R.string.label_current_position));
    markerOptions.icon(BitmapDescriptorFactory.defaultMarker(210.0f));
    // The marker is kept so the next refresh can remove it.
    currentLocationMarker = googleMap.addMarker(markerOptions);
    refreshTask = new TimerTask() {
      @Override public void run() {
        // Cancelling the timer from inside its only task ends the timer's thread once the task has
        // run.
        if (refreshTimer != null) refreshTimer.cancel();
        // The user may have left the screen during the delay; then there is nothing to refresh.
        FragmentActivity activity = getActivity();
        if (activity == null) return;
        // The TimerTask runs on the timer thread, while map calls must run on the UI thread.
        activity.runOnUiThread(new Runnable() {
          @Override public void run() {
            Log.e("HotspotListFragment", "adding Markers in cluster");
            addCurrentLocationCircle();
            addClusterMarkers();
          }
        });
      } //end run
    };
    refreshTimer = new Timer();
    refreshTimer.schedule(refreshTask, delay);
  }

  private void addCurrentLocationCircle() {
    // Recentres on the user while keeping the current zoom and tilt; moveCamera does this without
    // animation.
    CameraPosition copy = new CameraPosition.Builder().target(userLatLng).zoom(googleMap.getCameraPosition().zoom).tilt(googleMap.getCameraPosition().tilt).build();
    googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(copy));
    //setting circle
    int circleRadius = AppPreferences.getInstance().getNearbyHotspotsRange();
    CircleOptions circleOptions = new CircleOptions();
    circleOptions.center(userLatLng);
    // The range preference is scaled to metres for CircleOptions, so 25 becomes 25000.
    circleOptions.radius(circleRadius * 1000);
    circleOptions.strokeColor(0xffff0000);
    circleOptions.strokeWidth(3.0f);
    circleOptions.fillColor(0x200000ff);
    googleMap.addCircle(circleOptions);
  }

  /**
   * Shared by list taps and info-window clicks; the key is the hotspot code.
   */
  private void openLocationDetail(String key) {
    Intent viewIntent = new Intent(requireContext(), LocationDetailActivity.class);
    viewIntent.putExtra("key", key);
    launchIntentForResult(viewIntent, 109);
  }

  /**
   * Its base is built with clusterManager, so it may only be created after that field is set.
   */
  private class ClusterRenderer extends DefaultClusterRenderer<HotspotClusterItem> {
    public ClusterRenderer() {
      super(getActivity(), googleMap, clusterManager);
    }

    @Override protected boolean shouldRenderAsCluster(Cluster<HotspotClusterItem> cluster) {
      // Two or more nearby items draw as one cluster icon; a lone item draws as its own marker.
      return cluster.getSize() > 1;
    }

    @Override protected void onBeforeClusterItemRendered(HotspotClusterItem item, MarkerOptions markerOptions) {
      // Decoded once, then reused for every item.
      if (markerIcon == null) markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.marker_96);

      markerOptions.icon(markerIcon);
      markerOptions.title(item.getTitle());
      markerOptions.snippet(item.getSnippet());
    }
  }

  /**
   * One inflated view is reused for every marker and rebound on each request.
   */
  private class HotspotInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
    private final android.view.View infoView;

    public HotspotInfoWindowAdapter() {
      infoView = layoutInflater.inflate(R.layout.custom_info_window, null);
    }

    private void bindInfo(Marker marker, View view) {
      final android.widget.TextView nameView = ((android.widget.TextView) view.findViewById(R.id.title));
      nameView.setText(marker.getTitle());
      // Uses parts 0 and 2 of the snippet built in addClusterMarkers; part 1, the code, is not
      // shown.
      final String[] snippets = marker.getSnippet().split("\\|");
      final android.widget.TextView regionView = ((android.widget.TextView) view.findViewById(R.id.snippet1));
      regionView.setText(snippets[0]);
      final android.widget.TextView distanceView = ((android.widget.TextView) view.findViewById(R.id.snippet2));
      distanceView.setText(snippets[2]);
    }

    /**
     * Returning a view here replaces the whole default info-window frame.
     */
    @Override public android.view.View getInfoWindow(Marker marker) {
      bindInfo(marker, infoView);
      return infoView;
    }

    @Override public android.view.View getInfoContents(Marker marker) {
      bindInfo(marker, infoView);
      return infoView;
    }
  }

  /**
   * Position, title and snippet are fixed at construction; the snippet carries the code that is
   * read back on an info-window click.
   */
  private class HotspotClusterItem implements ClusterItem {
    private final com.google.android.gms.maps.model.LatLng mPosition;
    private final String mTitle;
    private final String mSnippet;

    public HotspotClusterItem(double lat, double lng, String title, String snippet) {
      mPosition = new com.google.android.gms.maps.model.LatLng(lat, lng);
      mTitle = title;
      mSnippet = snippet;
    }

    @Override public com.google.android.gms.maps.model.LatLng getPosition() {
      return mPosition;
    }

    @Override public String getTitle() {
      return mTitle;
    }

    @Override public String getSnippet() {
      return mSnippet;
    }
  }

  private class HotspotViewHolder extends UndoItemHolder<Hotspot> {
    public android.widget.TextView titleView;
    public android.widget.TextView subtitleView;
    public android.widget.TextView overlayView;
    public android.widget.ImageView iconView;

    public HotspotViewHolder(android.view.View itemView) {
      super(itemView);
    }

    @Override public void bindViews(android.view.View itemView) {
      iconView = (android.widget.ImageView) itemView.findViewById(android.R.id.icon);
      titleView = (android.widget.TextView) itemView.findViewById(android.R.id.text1);
      subtitleView = (android.widget.TextView) itemView.findViewById(android.R.id.text2);
      overlayView = (android.widget.TextView) itemView.findViewById(R.id.overlaytext);
    }
  }

  @Override public void onMapReady(GoogleMap map) {
    googleMap = map;
    // Each shown map is a new GoogleMap, so the cluster manager is built again for it.
    clusterManager = null;
    map.getUiSettings().setMapToolbarEnabled(false);
    // Starts from the default wide view. Once tiles load, the camera is fitted to the hotspots,
    // and markers are added after 3000 ms.
    googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(defaultCameraPosition()));
    googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
      @Override public void onMapLoaded() {
        zoomToHotspots();
      }
    });
    scheduleMarkerRefresh(3000l);
  }

  /**
   * Starting view used before the hotspots are fitted.
   */
  private CameraPosition defaultCameraPosition() {
    final CameraPosition.Builder builder = new CameraPosition.Builder();
    builder.target(defaultLocation);
    builder.zoom(4.1f);
    builder.tilt(30.0f);
    return builder.build();
  }

  private void requestCurrentLocation() {
    // Without permission there is no location: the list reloads empty, which ends the progress.
    if (!hasLocationPermission()) {applyFilter(""); return;}
    // The last location can be null when none is cached. That case, like a failed task, clears
    // userLatLng and shows a toast.
    Task<Location> task = fusedLocationClient.getLastLocation();
    // Binding the listener to the activity keeps it from firing after the activity stops.
    task.addOnCompleteListener(requireActivity(), new OnCompleteListener<Location>() {
      @Override public void onComplete(Task<Location> task) {
        if (task.isSuccessful() && task.getResult() != null) {
          Location lastLocation = task.getResult();
          userLatLng = new com.google.android.gms.maps.model.LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
        } else {
          userLatLng = null;
          Toast.makeText(requireContext(), R.string.error_no_location_detected, Toast.LENGTH_LONG).show();
        }
        // Both outcomes end in applyFilter, so the list reloads with or without a position.
        applyFilter("");
      }
    });
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.action_map_toggle:
        // Leaving the map removes its fragment; the next switch builds a new one, and its
        // onMapReady starts a fresh cluster manager.
        if (showingMap) {
          //switch to list
          if (mapFragment != null) {
            FragmentTransaction tr = getChildFragmentManager().beginTransaction();
            tr.remove(mapFragment);
            tr.commit();
          }
          mapToggleItem.setIcon(R.drawable.ic_action_maps_map);
          mapToggleItem.setTitle(R.string.menu_show_map);
          mapFrame.setVisibility(View.GONE);
          recyclerView.setVisibility(View.VISIBLE);
          showingMap = false;
        } else {
          //switch to map
          mapFrame.setVisibility(View.VISIBLE);
          recyclerView.setVisibility(View.GONE);
          // getMapAsync calls onMapReady on this fragment once the new map is ready.
          mapFragment = SupportMapFragment.newInstance();
          mapFragment.getMapAsync(this);
          FragmentTransaction tr = getChildFragmentManager().beginTransaction();
          tr.replace(R.id.map_frame, mapFragment);
          tr.commit();
          mapToggleItem.setIcon(R.drawable.ic_action_view_list);
          mapToggleItem.setTitle(R.string.menu_show_list);
          showingMap = true;
        }
    }
    return true;
  }

}
