/*
 * Shows a list screen that fills a RecyclerView from items supplied by a subclass and switches
 * between the list and an empty view. onCreateView inflates the layout, lets the subclass take its
 * views through onViewInflated, builds the adapter, loads the items through applyFilter and then
 * sets up a banner ad and an interstitial ad. An accepted tap sets a shared click lock and, when
 * shouldShowInterstitial returns true, waits for the interstitial to close before onItemAction
 * runs. When isSwipeEnabled returns true, a swiped row is either removed at once or marked for
 * undo and removed after a delay.
 */
package net.mitazo.butterflies.india.fragments;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

import app.util.ConnectivityUtil;
import common.base.app.utils.InterstitialHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.mitazo.butterflies.india.MainApplication;
import net.mitazo.butterflies.india.NavigationActivity;
import net.mitazo.butterflies.india.R;
import net.mitazo.butterflies.india.database.RecordDatabase;
import net.mitazo.butterflies.india.notification.AppHelper;
import net.mitazo.butterflies.india.notification.AppPreferences;

public abstract class BaseListFragment<T> extends Fragment {

    /**
     * Filled by initDependencies and read through getDatabase, which fills it first if the
     * lifecycle methods have not run yet.
     */
    private RecordDatabase appDatabase;
    protected RecyclerView.Adapter adapter;
    protected RecyclerView recyclerView;
    /**
     * False while onViewInflated runs and true afterwards, so subclass code can tell whether it is
     * running during inflation.
     */
    protected boolean viewReady;
    protected LinearLayout emptyView;
    /**
     * Cleared and refilled in place by applyFilter, so an adapter built on this same list sees the
     * new contents without being replaced.
     */
    protected List<T> items = new ArrayList<>();
    private AdView adView;
    private LinearLayout adContainer;
    protected LayoutInflater layoutInflater;
    /**
     * Set by the first accepted click so later taps are ignored. It is released by applyFilter, by
     * resetClickLock, or by onResume when no launch is pending.
     */
    protected boolean clickLocked;
    protected InterstitialHelper interstitialAd;
    /**
     * Row view of the last accepted click; ItemClickCallback reads it when the interstitial closes
     * and passes it to onItemAction.
     */
    protected View clickedView;
    /**
     * True while an interstitial stands between a click and its action. While it is set, onResume
     * keeps the click lock in place.
     */
    protected boolean intentLaunching;
    /**
     * Captured in onCreate.
     */
    private FragmentActivity hostActivity;

    /**
     * Returns the full, unfiltered item list; applyFilter calls it for an empty query, and the
     * default filterItems calls it for every query.
     */
    public abstract List<T> loadItems();

    /**
     * Used before onCreate or onCreateView have run, this initialises the dependencies on demand.
     */
    protected final RecordDatabase getDatabase() {
        if (appDatabase == null) {
            initDependencies();
        }
        return appDatabase;
    }

    protected int getEmptyIconResId() {
        return R.string.material_icon_record;
    }

    /**
     * The query is ignored here, so search has no effect unless a subclass overrides this.
     */
    public List<T> filterItems(String query) {
        return loadItems();
    }

    public abstract RecyclerView.Adapter createAdapter();

    protected int getLayoutRes() {
        return R.layout.fragment_list_views;
    }

    /**
     * TextUtils.isEmpty is true for null as well as "", so both load the full list. onCreateView
     * calls this with "" after the adapter exists, and that call performs the first load.
     */
    public final void applyFilter(String query) {
        items.clear();
        items.addAll(TextUtils.isEmpty(query) ? loadItems() : filterItems(query));
        clickLocked = false;
        updateEmptyState();
    }

    protected void onItemsUpdated() {
    }

    /**
     * With zero items the list is hidden and the empty view shown; with one or more, the reverse.
     * The null checks let this run when a layout lacks a view or before the views are inflated.
     */
    protected final void updateEmptyState() {
        if (recyclerView != null) {
            recyclerView.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
        }
        if (emptyView != null) {
            emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        }
        if (adapter != null) {
            // onBeforeNotify runs only when an adapter exists, just before the full refresh;
            // onItemsUpdated runs on every call.
            onBeforeNotify();
            adapter.notifyDataSetChanged();
        }
        onItemsUpdated();
    }

    public void onBeforeNotify() {
    }

    public abstract void onItemAction(View view, int position);

    public final void resetClickLock() {
        clickLocked = false;
    }

    protected void onViewInflated(View rootView) {
    }

    protected final void launchIntent(Intent intent) {
        // Clearing this lets the next onResume release the click lock once the user returns.
        intentLaunching = false;
        AppHelper.startActivityWithTransition(getHostActivity(), intent);
    }

    /**
     * Works like launchIntent but passes a request code, so the host activity receives the result.
     */
    protected final void launchIntentForResult(Intent intent, int requestCode) {
        intentLaunching = false;
        AppHelper.startActivityForResultWithTransition(getHostActivity(), intent, requestCode);
    }

    /**
     * Read once in setupRecyclerView. It both attaches the swipe gesture and sets the adapter's
     * selection mode, so with the default false there is no swiping.
     */
    public boolean isSwipeEnabled() {
        return false;
    }

    /**
     * When true, each accepted click shows the interstitial first and onItemAction waits for it to
     * close.
     */
    public boolean shouldShowInterstitial() {
        return true;
    }

    /**
     * Returning false puts in a decoration whose onDraw does nothing.
     */
    protected boolean usesDefaultDivider() {
        return true;
    }

    /**
     * Runs the deferred action when the interstitial closes, using the position captured at bind
     * time. It does not touch clickLocked or intentLaunching; launchIntent, launchIntentForResult
     * and resetClickLock clear those.
     */
    private class ItemClickCallback implements InterstitialHelper.Callback {
        private final ItemClickListener listener;

        ItemClickCallback(ItemClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void onAdClosed() {
            onItemAction(clickedView, listener.position);
        }
    }

    /**
     * The position is fixed when the row is bound; a rebind creates a new listener with the
     * current position.
     */
    private class ItemClickListener implements View.OnClickListener {
        final UndoAdapter adapter;
        final UndoItemHolder holder;
        final int position;

        ItemClickListener(UndoAdapter adapter, UndoItemHolder holder, int position) {
            this.adapter = adapter;
            this.holder = holder;
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            // canClick is checked again at click time because the holder's state may have changed
            // since binding.
            if (!adapter.canClick(holder) || clickLocked) {
                return;
            }
            // The lock is set before the ad is shown, so taps made while the ad loads or shows are
            // ignored.
            clickLocked = true;
            clickedView = holder.itemView;
            if (shouldShowInterstitial()) {
                // Keeps onResume from releasing the lock when the app comes back from the
                // full-screen ad.
                intentLaunching = true;
                interstitialAd.showAd(new ItemClickCallback(this), true);
            } else {
                onItemAction(clickedView, position);
            }
        }
    }

    /**
     * Undo state is tracked by getItemKey: a key in undoneKeys makes its row show undoView instead
     * of normalView. Scheduled removals are Runnables posted on a Handler tied to the thread that
     * builds the adapter.
     */
    protected abstract class UndoAdapter<T, VH extends UndoItemHolder<T>> extends RecyclerView.Adapter<VH> {
        private List<T> items;
        /**
         * Keys of rows waiting to be removed. Items that share a key share one undo state, and
         * startUndo ignores an item whose key is already pending.
         */
        private List<String> undoneKeys;
        private Handler handler = new Handler();
        /**
         * Maps each pending item to its removal Runnable so an undo tap can cancel it. Lookups use
         * the item's equals and hashCode.
         */
        private Map<T, Runnable> pendingRemovals = new HashMap<>();
        private boolean selectionMode;

        private void bindClick(final VH holder, final int position) {
            if (!canClick(holder)) {
                return;
            }
            holder.itemView.setOnClickListener(new ItemClickListener(this, holder, position));
        }

        /**
         * getSwipeDirs uses this to turn off swiping on a row that already shows its undo view.
         */
        public boolean isPendingUndo(int position) {
            final T item = items.get(position);
            final String key = getItemKey(item);
            return undoneKeys.contains(key);
        }

        protected abstract void bindItemView(VH holder);

        /**
         * Checked when the click listener is bound and again inside the listener.
         */
        protected boolean canClick(VH holder) {
            return true;
        }

        protected int getItemLayoutRes() {
            return R.layout.list_item_record;
        }

        protected int getItemType(T item) {
            return 0;
        }

        /**
         * Subclasses that use undo override this; the undo state of each row is looked up by the
         * returned key.
         */
        protected String getItemKey(T item) {
            return "";
        }

        /**
         * Final, so item binding is always followed by click binding for the same position.
         */
        public final void onBindItem(VH holder, int position) {
            bindItemView(holder);
            bindClick(holder, position);
        }

        public boolean isSelectionMode() {
            return selectionMode;
        }

        @Override
        public void onBindViewHolder(final VH holder, final int position) {
            // Set before anything else because bindItemView, getItemKey and the undo click handler
            // all read holder.item.
            holder.item = items.get(position);
            final String key;
            if (holder.undoView != null) {
                key = getItemKey(holder.item);
                if (undoneKeys.contains(key)) {
                    holder.undoView.setVisibility(View.VISIBLE);
                    holder.normalView.setVisibility(View.GONE);
                    // Removes the row's click listener so that tapping a row waiting for removal
                    // does not run its action.
                    holder.itemView.setOnClickListener(null);
                    holder.undoView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Runnable pendingRemovalRunnable = pendingRemovals.get(holder.item); // cancel remove confirmation
                            pendingRemovals.remove(holder.item);
                            if (pendingRemovalRunnable != null) {
                                handler.removeCallbacks(pendingRemovalRunnable);
                            }
                            undoneKeys.remove(key);
                            // The index is looked up again here because removals made meanwhile
                            // may have moved the item.
                            notifyItemChanged(items.indexOf(holder.item));
                        }
                    });
                } else {
                    holder.undoView.setVisibility(View.GONE);
                    // A recycled holder could still carry an undo listener from another item, so
                    // it is cleared here.
                    holder.undoView.setOnClickListener(null);
                    holder.normalView.setVisibility(View.VISIBLE);
                    onBindItem(holder, position);
                }
            } else {
                // A holder whose layout has no undoView always binds normally.
                onBindItem(holder, position);
            }
        }

        /**
         * Keeps a reference to the given list and does not copy it, so changes to that list show
         * up in the adapter.
         */
        public UndoAdapter(List<T> items) {
            this.items = items;
            undoneKeys = new ArrayList<>();
        }

        /**
         * A swipe at position 2 adds that item's key, rebinds the row to show its undo view and
         * schedules removal 3000 ms later. Calling this again for the same key changes nothing.
         */
        public void startUndo(final int position) {
            final T item = items.get(position);
            if (!undoneKeys.contains(getItemKey(item))) {
                undoneKeys.add(getItemKey(item));
                notifyItemChanged(position);
                Runnable pendingRemovalRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // The index is looked up when the runnable fires, because earlier removals
                        // may have shifted the item's position. A reload in the meantime (a
                        // filter) leaves the item out of the list, so only the store drops it.
                        int position = items.indexOf(item);
                        if (position >= 0) {
                            removeItem(position);
                        } else {
                            undoneKeys.remove(getItemKey(item));
                            onItemRemoved(item);
                        }
                    }
                };
                handler.postDelayed(pendingRemovalRunnable, 3000);
                pendingRemovals.put(item, pendingRemovalRunnable);
            }
        }

        /**
         * onItemRemoved runs while the item is still in the list. After the removal, rows from
         * that position onward are rebound so their click listeners get the new positions:
         * removing position 1 of 5 leaves 4 items, and the rows from index 1 are rebound.
         */
        public void removeItem(int position) {
            T item = items.get(position);
            String key = getItemKey(items.get(position));
            onItemRemoved(item);
            if (undoneKeys.contains(key)) {
                undoneKeys.remove(key);
            }
            items.remove(position);
            notifyItemRemoved(position);
            notifyItemRangeChanged(position, items.size());
            updateEmptyState();
            // Only a NavigationActivity host has its counts refreshed.
            if (getHostActivity() instanceof NavigationActivity) {
                ((NavigationActivity) getHostActivity()).refreshCounts();
            }
        }

        protected void onItemRemoved(T item) {
        }

        /**
         * When true, a swipe calls startUndo; when false, it calls removeItem at once.
         */
        public void setSelectionMode(boolean selectionMode) {
            this.selectionMode = selectionMode;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            return getItemType(items.get(position));
        }
    }

    /**
     * bindViews runs inside this constructor, before the subclass's field initializers. A field
     * that bindViews assigns must therefore have no initializer, or that initializer would
     * overwrite it.
     */
    protected abstract class UndoItemHolder<T> extends RecyclerView.ViewHolder {

        public View normalView;
        public View undoView;
        public T item;

        public abstract void bindViews(View view);

        public UndoItemHolder(View view) {
            super(view);
            // Either view may be null if the layout lacks it; onBindViewHolder checks only
            // undoView.
            normalView = view.findViewById(R.id.normalView);
            undoView = view.findViewById(R.id.undoView);
            bindViews(view);
        }
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The lock is released on return, unless an interstitial still stands between a click and
        // its action.
        if (!intentLaunching) {
            clickLocked = false;
        }
        // Refreshes visibility and notifies the adapter for the current items; it does not reload
        // them.
        updateEmptyState();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initDependencies();
        // getHostActivity falls back to this when getActivity() returns null.
        hostActivity = getActivity();
        // Lets option-menu callbacks such as onPrepareOptionsMenu in subclasses be called.
        setHasOptionsMenu(true);
    }


    /**
     * Called from onCreate, onCreateView and getDatabase, so AppPreferences.init can run more than
     * once.
     */
    private void initDependencies() {
        AppPreferences.init(MainApplication.getAppContext());
        appDatabase = RecordDatabase.getInstance(MainApplication.getAppContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept so subclasses can inflate extra views later.
        this.layoutInflater = inflater;
        initDependencies();
        View rootView = inflater.inflate(getLayoutRes(), container, false);

        // These casts need the layout's views to be a LinearLayout and a RecyclerView.
        // setupRecyclerView uses recyclerView without a null check, so the layout must contain
        // item_list.
        emptyView = (LinearLayout) rootView.findViewById(android.R.id.empty);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.item_list);

        TextView emptyIcon = (TextView) rootView.findViewById(R.id.emptyIcon);
        if (emptyIcon != null) {
            emptyIcon.setText(getEmptyIconResId());
        }

        adContainer = (LinearLayout) rootView.findViewById(R.id.adContainer);
        adView = (AdView) rootView.findViewById(R.id.adView);

        viewReady = false;
        onViewInflated(rootView);
        viewReady = true;
        // The adapter must exist before applyFilter so the first load reaches it.
        setupRecyclerView();
        applyFilter("");
        setupAds();

        return rootView;
    }

    private void setupAds() {
        // Created before the banner check, so clicks can show the interstitial even in a layout
        // without a banner.
        interstitialAd = new InterstitialHelper(getString(R.string.inters_admob_key), getHostActivity(), 10L);
        if (adView == null) {
            return;
        }
        adView.loadAd(ConnectivityUtil.createAdRequest());
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                // The ad container is hidden when the banner fails to load and shown again from
                // onAdLoaded().
                adContainer.setVisibility(View.GONE);
                super.onAdFailedToLoad(i);
            }

            @Override
            public void onAdLoaded() {
                adContainer.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });
    }

    private void setupRecyclerView() {
        // The adapter must extend UndoAdapter because of the cast that follows. getOrientation
        // also needs the layout to give the RecyclerView a GridLayoutManager or a
        // StaggeredGridLayoutManager.
        adapter = createAdapter();
        ((UndoAdapter) adapter).setSelectionMode(isSwipeEnabled());
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(createDivider(getOrientation()));
        if (isSwipeEnabled()) {
            attachSwipeToDismiss();
            addAnimatedDividers();
        }
    }

    private DividerItemDecoration createDivider(int orientation) {
        return usesDefaultDivider()
                ? new DividerItemDecoration(recyclerView.getContext(), orientation)
                : new DividerItemDecoration(recyclerView.getContext(), orientation) {
            // draws no divider lines
            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            }
        };
    }

    /**
     * Reads the orientation from the layout manager, so the divider runs across rows or across
     * columns as the grid does.
     */
    private int getOrientation() {
        RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
        if (lm instanceof StaggeredGridLayoutManager) {
            StaggeredGridLayoutManager lms = (StaggeredGridLayoutManager) lm;
            return lms.getOrientation();
        } else {
            GridLayoutManager lmg = (GridLayoutManager) lm;
            return lmg.getOrientation();
        }
    }

    /**
     * While the item animator reports activity through isRunning(), the accent colour fills the gap
     * between rows shifted up and rows shifted down. Example: the last upward-shifted row has
     * bottom 300 and translationY -100, so the top is 200. The first downward-shifted row has top
     * 400 and translationY 50, so the bottom is 450. Rows 200 to 450 are painted.
     */
    private void addAnimatedDividers() {
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            Drawable background;
            boolean initialized;

            // Built on the first draw, when the fragment has a context for getColor.
            private void initDrawable() {
                background = new ColorDrawable(ContextCompat.getColor(getContext(),R.color.colorAccent));
                initialized = true;
            }

            @Override
            public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
                if (!initialized) {
                    initDrawable();
                }
                // Paints only while the item animator is running; otherwise only the default
                // drawing happens.
                if (parent.getItemAnimator().isRunning()) {
                    int left = 0;
                    int right = parent.getWidth();
                    View lastViewComingDown = null;
                    View firstViewComingUp = null;
                    // Finds the last child with negative translation and the first child with
                    // positive translation.
                    int childCount = parent.getLayoutManager().getChildCount();
                    for (int i = 0; i < childCount; i++) {
                        View child = parent.getLayoutManager().getChildAt(i);
                        if (child.getTranslationY() < 0) {
                            // view is coming down
                            lastViewComingDown = child;
                        } else if (child.getTranslationY() > 0) {
                            // view is coming up
                            if (firstViewComingUp == null) {
                                firstViewComingUp = child;
                            }
                        }
                    }

                    if (lastViewComingDown != null && firstViewComingUp != null) {
                        // views are coming down AND going up to fill the void
                        int top = lastViewComingDown.getBottom() + (int) lastViewComingDown.getTranslationY();
                        int bottom = firstViewComingUp.getTop() + (int) firstViewComingUp.getTranslationY();
                        background.setBounds(left, top, right, bottom);
                    } else if (lastViewComingDown != null) {
                        // views are going down to fill the void
                        int top = lastViewComingDown.getBottom() + (int) lastViewComingDown.getTranslationY();
                        // A single upward-shifted row with bottom 300 and translationY -60 paints
                        // the band from 240 to 300.
                        int bottom = lastViewComingDown.getBottom();
                        background.setBounds(left, top, right, bottom);
                    } else if (firstViewComingUp != null) {
                        // views are coming up to fill the void
                        int top = firstViewComingUp.getTop();
                        // A single downward-shifted row with top 500 and translationY 80 paints
                        // the band from 500 to 580.
                        int bottom = firstViewComingUp.getTop() + (int) firstViewComingUp.getTranslationY();
                        background.setBounds(left, top, right, bottom);
                    } else {
                        // With no shifted rows the bounds have zero height, so nothing shows.
                        background.setBounds(left, 0, right, 0);
                    }

                    background.draw(canvas);
                }
                super.onDraw(canvas, parent, state);
            }
        });
    }

    private void attachSwipeToDismiss() {
        // Swipes work left and right; drag directions are 0, so rows cannot be dragged.
        ItemTouchHelper.SimpleCallback swipeToDismissCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT |
                ItemTouchHelper.LEFT) {

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                // Take action to swipe items off RecyclerView
                int position = viewHolder.getAdapterPosition();
                UndoAdapter adapter = (UndoAdapter) recyclerView.getAdapter();
                // isSwipeEnabled also set the selection mode, so removeItem runs here only if a
                // subclass later turns selection mode off.
                if (adapter.isSelectionMode()) {
                    adapter.startUndo(position);
                } else {
                    adapter.removeItem(position);
                }
            }

            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                int position = viewHolder.getAdapterPosition();
                UndoAdapter adapter = (UndoAdapter) recyclerView.getAdapter();
                if (adapter.isSelectionMode() && adapter.isPendingUndo(position)) { // Disable swipe gesture for item with undo
                    return 0;
                }
                return super.getSwipeDirs(recyclerView, viewHolder);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // items cannot be moved
                return false;
            }
        };
        new ItemTouchHelper(swipeToDismissCallback).attachToRecyclerView(recyclerView);
    }

    /**
     * Falls back to the activity captured in onCreate when getActivity() returns null.
     */
    public final FragmentActivity getHostActivity() {
        return getActivity() == null ? hostActivity : getActivity();
    }
}
