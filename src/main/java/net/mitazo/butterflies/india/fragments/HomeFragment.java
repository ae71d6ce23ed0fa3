/*
 * Shows a home dashboard: a profile header with sign-in or sign-out and sync controls, three
 * counts read from the database, a notifications badge in the toolbar, and tiles that open drawer
 * items in the host NavigationActivity. The stored user is read from AppPreferences in onCreate
 * and again in refreshIfAdded, and refreshProfile redraws the header from that field and the
 * database. onViewInflated binds every view before calling refreshProfile and then registers a
 * local StatusReceiver whose callbacks (onSyncStarted, onProgress, onComplete) update the sync
 * status text while SyncService runs. The inherited list part is never filled, since loadItems
 * returns an empty list.
 */
package net.mitazo.butterflies.india.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tordanor.materialdesign.widget.font.MaterialDesignIconsTextView;
import com.tordanor.materialdesign.widget.font.RobotoTextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Collections;
import java.util.List;

import net.mitazo.butterflies.india.LoginActivity;
import net.mitazo.butterflies.india.NavigationActivity;
import net.mitazo.butterflies.india.R;
import net.mitazo.butterflies.india.model.MenuItem2;
import net.mitazo.butterflies.india.model.UserProfile;
import net.mitazo.butterflies.india.notification.AppPreferences;
import net.mitazo.butterflies.india.notification.AuthApi;
import net.mitazo.butterflies.india.notification.DateUtils;
import net.mitazo.butterflies.india.notification.DialogUtils;
import net.mitazo.butterflies.india.notification.ImageUtils;
import net.mitazo.butterflies.india.service.StatusReceiver;
import net.mitazo.butterflies.india.service.SyncService;
import app.util.ConnectivityUtil;

/**
 * Implements StatusListener so the StatusReceiver registered in onViewInflated can report the
 * progress of SyncService straight into the sync status view.
 */
public class HomeFragment extends BaseListFragment<MenuItem2> implements StatusReceiver.StatusListener {
    private TextView contributorText;
    private TextView userTypeText;
    private TextView firstCount;
    private TextView secondCount;
    private TextView thirdCount;

    private ImageView headerPicture;
    private CircleImageView headerLogo;
    private ImageView syncButton;
    private TextView signOutButton;
    private TextView syncStatus;
    private TextView hotlistBadge;

    private StatusReceiver syncReceiver;
    private Animation spinAnimation;

    /**
     * Null means no user is signed in. refreshProfile, the sign-in/sign-out button and the
     * sign-out dialog all branch on this field.
     */
    private UserProfile user;

    /**
     * Shared by the seven stat and tile views. Each view id maps to a fixed drawer item id that is
     * passed to the host activity, so the host must be a NavigationActivity or the cast fails.
     */
    private View.OnClickListener statsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int drawerItemId;
            switch (view.getId()) {
                case R.id.stats1:
                    drawerItemId = 2;
                    break;

                case R.id.stats2:
                    drawerItemId = 6;
                    break;

                case R.id.stats3:
                    drawerItemId = 17;
                    break;

                case R.id.r1c1:
                    drawerItemId = 1;
                    break;

                case R.id.r1c2:
                    drawerItemId = 13;
                    break;

                case R.id.r2c1:
                    drawerItemId = 3;
                    break;

                case R.id.r2c2:
                    drawerItemId = 14;
                    break;

                // Any other view id returns without navigating.
                default:
                    return;
            }
            ((NavigationActivity) getHostActivity()).selectInitialItem(drawerItemId, null);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Loaded once and reused by the sync button each time it is clicked. animateLastSync stops
        // it when a sync completes.
        spinAnimation = AnimationUtils.loadAnimation(getHostActivity(), R.anim.rotation);

        // May be null when no user is stored; refreshProfile then shows the signed-out header.
        user = AppPreferences.getInstance().getUser();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The settings item opens drawer item 10. Every item is reported as handled, including
        // ones that match nothing here.
        if (item.getItemId() == R.id.action_settings) {
            ((NavigationActivity) getHostActivity()).selectInitialItem(10, null);
        }
        return true;
    }

    @Override
    public List<MenuItem2> loadItems() {
        // The inherited adapter therefore starts with no rows; the screen's content comes from the
        // header and stat views, not the list.
        return Collections.emptyList();
    }

    @Override
    public RecyclerView.Adapter createAdapter() {
        return new StatsAdapter(items);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.fragment_home;
    }

    @Override
    public void onItemAction(View view, int position) {
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hides and disables search on this screen only, so the menu's search item cannot be
        // reached from here.
        menu.findItem(R.id.action_search).setVisible(false).setEnabled(false);
    }

    @Override
    public boolean shouldShowInterstitial() {
        return false;
    }

    @Override
    protected void onViewInflated(View view) {
        // All of these fields must be assigned before refreshProfile runs below, because it
        // dereferences them without null checks.
        contributorText = (TextView) view.findViewById(R.id.tvContributor);
        userTypeText = (TextView) view.findViewById(R.id.tvUserType);
        firstCount = (TextView) view.findViewById(R.id.count1);
        secondCount = (TextView) view.findViewById(R.id.count2);
        thirdCount = (TextView) view.findViewById(R.id.count3);
        headerPicture = (ImageView) view.findViewById(R.id.header_picture);
        headerPicture.setImageResource(R.drawable.bkg);
        headerPicture.setScaleType(ImageView.ScaleType.CENTER_CROP);
        headerLogo = (CircleImageView) view.findViewById(R.id.header_logo);
        syncStatus = (TextView) view.findViewById(R.id.tvSyncStatus);

        syncButton = (ImageView) view.findViewById(R.id.sync_button);
        syncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Connectivity is checked before the running-service check, so offline users
                // always get the toast, even while a sync is in progress.
                if (!ConnectivityUtil.isConnected(getHostActivity())) {
                    Toast.makeText(getHostActivity(), "Please activate the data connection and try again", Toast.LENGTH_LONG)
                            .show();
                    return;
                }
                // If a sync is already running, just ignore the button click
                if (AuthApi.isServiceRunning(getHostActivity(), SyncService.class)) {
                    return;
                }

                // The spin keeps going until animateLastSync clears it when onComplete is
                // received.
                view.startAnimation(spinAnimation);
                startSync();
            }
        });

        signOutButton = (TextView) view.findViewById(R.id.sign_out_button);
        signOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same button signs in when no user is stored and offers sign-out otherwise,
                // matching the label that refreshProfile sets.
                if (user == null) {
                    startLogin();
                } else {
                    confirmSignOut();
                }
            }
        });

        view.findViewById(R.id.stats1).setOnClickListener(statsClickListener);
        view.findViewById(R.id.stats2).setOnClickListener(statsClickListener);
        view.findViewById(R.id.stats3).setOnClickListener(statsClickListener);
        view.findViewById(R.id.r1c1).setOnClickListener(statsClickListener);
        view.findViewById(R.id.r1c2).setOnClickListener(statsClickListener);
        view.findViewById(R.id.r2c1).setOnClickListener(statsClickListener);
        view.findViewById(R.id.r2c2).setOnClickListener(statsClickListener);

        // Runs before the receiver is registered, so if a sync is already running, the in-progress
        // text comes from the isServiceRunning check in refreshProfile, not from a broadcast.
        refreshProfile();

        // The receiver is registered here and unregistered in onDestroyView, so it only runs
        // while the views it updates exist. Only local broadcasts with this action are delivered
        // to syncReceiver.
        IntentFilter statusIntentFilter = new IntentFilter("com.tordanor.BROADCAST");

        statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

        syncReceiver = new StatusReceiver();
        syncReceiver.setListener(this);

        // Registers the StatusReceiver and its intent filters
        LocalBroadcastManager.getInstance(getHostActivity()).registerReceiver(syncReceiver, statusIntentFilter);
    }

    private void startLogin() {
        Intent loginIntent = new Intent(getHostActivity(), LoginActivity.class);
        // The result comes back under request code 107 through the base class's
        // launchIntentForResult.
        launchIntentForResult(loginIntent, 107);
    }

    private void confirmSignOut() {
        // If a sync is running, just ignore the button click
        if (AuthApi.isServiceRunning(getHostActivity(), SyncService.class)) {
            return;
        }

        // Build the dialog
        DialogUtils.showConfirmDialogRes(getHostActivity(), android.R.string.dialog_alert_title, R.string.confirm_sign_out,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clear the stored user data and reset the UI
                        AppPreferences.init(getHostActivity());
                        // Clearing the stored data and nulling the field both need to happen
                        // before refreshProfile, which reads the field to choose the signed-out
                        // layout.
                        AppPreferences.getInstance().clearUserData();
                        user = null;
                        refreshProfile();
                    }
                });
    }

    /**
     * Redraws the header for the current user field, then always reloads the three counts, whether
     * or not anyone is signed in.
     */
    private void refreshProfile() {
        if (user == null) {
            signOutButton.setText(R.string.title_section0);
            syncButton.setVisibility(View.GONE);
            contributorText.setVisibility(View.GONE);
            userTypeText.setVisibility(View.GONE);
            // Cleared here so no status from a previous user stays on screen after sign-out.
            syncStatus.setText("");
            headerLogo.setImageResource(R.drawable.default_user);
            headerPicture.setImageResource(R.drawable.bkg);
        } else {
            signOutButton.setText(R.string.title_sign_out);
            syncButton.setVisibility(View.VISIBLE);
            contributorText.setVisibility(View.VISIBLE);
            userTypeText.setVisibility(View.VISIBLE);
            // The header logo gets the decoded thumbnail and the background gets a blurred copy of
            // the same bitmap.
            Bitmap bitmap = ImageUtils.decodeBytes(user.getThumbnail());
            try {
                headerLogo.setImageBitmap(bitmap);
                headerPicture.setImageBitmap(ImageUtils.blurBitmap(getHostActivity(), bitmap));
            } catch (Exception e) {
            }
            contributorText.setText(user.getUserName());
            userTypeText.setText(user.getUserType());

            // While the sync service is running, show the in-progress status
            if (AuthApi.isServiceRunning(getHostActivity(), SyncService.class)) {
                onSyncStarted();
            } else {
                // Get the last sync date
                String lastSyncDate = AppPreferences.getInstance().getLastSyncDate();
                // With no stored date, the existing status text is left unchanged rather than
                // cleared.
                if (!TextUtils.isEmpty(lastSyncDate)) {
                    String relativeTime = DateUtils.getRelativeTimeFromString(lastSyncDate, getHostActivity());
                    syncStatus.setText(getString(R.string.label_last_sync, relativeTime));
                }
            }
        }
        // The counts are the number of saved records, the group total and getSpeciesCount called
        // with an empty argument, each shown as a plain number.
        firstCount.setText(String.valueOf(getDatabase().getSavedRecords().size()));
        secondCount.setText(String.valueOf(getDatabase().getGroupTotal()));
        thirdCount.setText(String.valueOf(getDatabase().getSpeciesCount("")));
    }

    @Override
    public void onSyncStarted() {
        // Called from the receiver and from refreshProfile while the service is running, so both
        // paths show the same in-progress text.
        syncStatus.setText(R.string.label_sync_in_progress);
    }

    @Override
    public void onProgress(String progress) {
        // The progress string is shown exactly as it arrives, replacing any earlier text.
        syncStatus.setText(progress);
    }

    @Override
    public void onComplete(AuthApi.SyncResult result, String data) {
        // The completed text is only temporary: the fade started next swaps it for the last-sync
        // time or clears it once 1500 ms have passed.
        syncStatus.setText(R.string.label_sync_completed);
        animateLastSync();

        // A toast appears only for a failure that carries non-empty data. Any other result,
        // including a failure with empty data, refreshes the profile and counts, and that refresh
        // picks up a newly synced user.
        if (result == AuthApi.SyncResult.FAILURE && !TextUtils.isEmpty(data)) {
            Toast.makeText(getHostActivity(), R.string.error_sync_profile, Toast.LENGTH_LONG).show();
        } else {
            refreshProfile();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Defers to the parent
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_home, menu);
        final MenuItem notificationsMenu = menu.findItem(R.id.action_notifications);
        // The notifications item uses a custom action view. When it is null, no click handler or
        // badge is set up and hotlistBadge stays as before.
        View view = notificationsMenu.getActionView();
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((NavigationActivity) getHostActivity()).selectInitialItem(5, null);
                }
            });
            hotlistBadge = (TextView) view.findViewById(R.id.hotlist_hot);
            // Fills the badge straight away from the unread count; later updates go through
            // refreshIfAdded.
            showHotlistCount(getDatabase().getUnreadNotificationCount());
        }
    }

    /**
     * Row holder for the inherited undo list. bindViews looks up the icon and label views that
     * bindItemView fills.
     */
    private class ItemViewHolder extends BaseListFragment<MenuItem2>.UndoItemHolder<MenuItem2> {

        public MaterialDesignIconsTextView icon;
        public RobotoTextView label;

        public ItemViewHolder(View view) {
            super(view);
        }

        @Override
        public void bindViews(View view) {
            icon = (MaterialDesignIconsTextView) view.findViewById(R.id.icon);
            label = (RobotoTextView) view.findViewById(R.id.text1);
        }
    }

    /**
     * Adapter over the inherited items list, which stays empty because loadItems returns no items.
     */
    private class StatsAdapter extends BaseListFragment<MenuItem2>.UndoAdapter<MenuItem2, ItemViewHolder> {
        public StatsAdapter(List<MenuItem2> items) {
            super(items);
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_home, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        protected void bindItemView(ItemViewHolder holder) {
            // The icon and title fields of each item are string resource ids, so both are resolved
            // through getString before being shown.
            holder.icon.setText(getString(holder.item.getIconRes()));
            holder.label.setText(getString(holder.item.getTitleRes()));
        }
    }

    @Override
    public void onDestroyView() {
        // Unregisters the status receiver
        if (syncReceiver != null) {
            // Unregistering before super.onDestroyView stops broadcasts from reaching callbacks
            // that would touch views being torn down. Nulling the field makes a repeated call do
            // nothing.
            LocalBroadcastManager.getInstance(getHostActivity()).unregisterReceiver(syncReceiver);
            syncReceiver = null;
        }
        super.onDestroyView();
    }

    /**
     * Lets other code refresh this screen from outside. It does nothing until the inherited
     * viewReady flag shows the views are bound.
     */
    public void refreshIfAdded() {
        // Prevent wrong call
        if (!viewReady) {
            return;
        }

        // Reloaded from preferences because the stored user may have changed since onCreate, for
        // example after signing in or out elsewhere.
        user = AppPreferences.getInstance().getUser();
        refreshProfile();
        showHotlistCount(getDatabase().getUnreadNotificationCount());
    }

    /**
     * Shows the count on the notifications badge, hiding the badge when the count is zero.
     * 
     * @param count
     *            Count to show.
     */
    private void showHotlistCount(int count) {
        // Check there is the menu visible
        if (hotlistBadge == null) {
            return;
        }

        // INVISIBLE rather than GONE keeps the badge's space in the action view. For example, a
        // count of 3 shows the badge with the text "3".
        if (count == 0) {
            hotlistBadge.setVisibility(View.INVISIBLE);
        } else {
            hotlistBadge.setVisibility(View.VISIBLE);
            hotlistBadge.setText(String.valueOf(count));
        }
    }

    private void animateLastSync() {
        // Stops the spin started by the sync button's click handler, and on API 14 or later also
        // cancels any property animation on the button.
        syncButton.clearAnimation();

        if (Build.VERSION.SDK_INT >= 14) {
            syncButton.animate().cancel();
        }

        // Fades out over 1500 ms. Only when a last-sync date is stored does it swap the text and
        // fade back in over another 1500 ms. Without a date, the text is cleared and the view
        // shown again, so later sync messages appear.
        syncStatus.animate().setDuration(1500).alpha(0f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // After the view is faded out, hide it and fade in the last sync time
                syncStatus.setVisibility(View.INVISIBLE);
                // Refresh the last sync time
                String lastSyncDate = AppPreferences.getInstance().getLastSyncDate();
                if (!TextUtils.isEmpty(lastSyncDate)) {
                    String relativeTime = DateUtils.getRelativeTimeFromString(lastSyncDate, getHostActivity());
                    syncStatus.setText(getString(R.string.label_last_sync, relativeTime));

                    syncStatus.setVisibility(View.VISIBLE);
                    // The fade-in starts from the alpha of 0 reached by the fade-out, so the
                    // last-sync text appears gradually.
                    syncStatus.animate().setDuration(1500).alpha(1f).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            syncStatus.setVisibility(View.VISIBLE);
                        }
                    });
                } else {
                    syncStatus.setText("");
                    // Alpha is reset to 1 here because no fade-in runs on this path, and the view
                    // would otherwise stay transparent.
                    syncStatus.setAlpha(1f);
                    syncStatus.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void startSync() {
        Intent intent = new Intent(getHostActivity(), SyncService.class);
        // The service reads this boolean extra; the intent carries no other data.
        intent.putExtra("perform_user_check", true);
        // startService returns right away. Progress comes back through the registered
        // StatusReceiver, not from this call.
        getHostActivity().startService(intent);
    }
}
