/*
 * Shows a fixed menu of link cards chosen by the "selectedCategory" argument. Category "13" gives
 * two BROWSER entries whose URLs come from string resources; any other value, including the empty
 * default, lists companion apps as EXTERNAL entries. onCreate reads the category and fills
 * appLaunchers, which maps a request code to the string resources for a package name and a
 * launcher activity. onItemAction dispatches on the item's target. For ACTIVITY it starts a class
 * with extras parsed from the item URL, for BROWSER it opens the URL, and for EXTERNAL it resolves
 * the request code through appLaunchers and either launches the app or offers its store page. This
 * screen hides the shared search action and turns off the default divider and the interstitial.
 */
package net.mitazo.butterflies.india.fragments;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.tordanor.materialdesign.widget.font.MaterialDesignIconsTextView;
import com.tordanor.materialdesign.widget.font.RobotoTextView;

import app.util.ConnectivityUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.mitazo.butterflies.india.R;
import net.mitazo.butterflies.india.model.GridCell;
import net.mitazo.butterflies.india.model.MenuItem2;
import net.mitazo.butterflies.india.notification.DialogUtils;

public class SearchMenuFragment extends BaseListFragment<GridCell> {

    /**
     * Empty until onCreate reads the "selectedCategory" argument.
     */
    protected String category = "";
    // Request code -> (package name, launcher activity) string resources of companion apps
    private Map<Integer, Pair<Integer, Integer>> appLaunchers = new HashMap<>();

    /**
     * Holds every view of a search menu row; bindItemView decides which of the two icon forms is
     * visible.
     */
    private class MenuViewHolder extends UndoItemHolder<GridCell> {

        public ImageView icon;
        public View iconContainer;
        public MaterialDesignIconsTextView iconText;
        public RobotoTextView counter;
        public RobotoTextView subtitle;
        public RobotoTextView detail;

        public MenuViewHolder(View view) {
            super(view);
        }

        @Override
        public void bindViews(View view) {
            iconText = (MaterialDesignIconsTextView) view.findViewById(R.id.image);
            iconContainer = view.findViewById(R.id.icon_container);
            icon = (ImageView) view.findViewById(R.id.icon);
            subtitle = (RobotoTextView) view.findViewById(R.id.text1);
            detail = (RobotoTextView) view.findViewById(R.id.text2);
            counter = (RobotoTextView) view.findViewById(R.id.counter);
        }
    }

    /**
     * bindItemView shows a drawable inside iconContainer for EXTERNAL items, and for ACTIVITY and
     * BROWSER items it shows a glyph string in iconText, with its own background and a text size
     * taken from the item size.
     */
    private class MenuAdapter extends UndoAdapter<GridCell, MenuViewHolder> {

        public MenuAdapter(List<GridCell> items) {
            super(items);
        }

        @Override
        protected void bindItemView(MenuViewHolder holder) {
            MenuItem2 item = holder.item.getItem();

            if (item.getTarget() == MenuItem2.Target.EXTERNAL) {
                holder.iconText.setVisibility(View.GONE);
                holder.iconContainer.setVisibility(View.VISIBLE);
                holder.icon.setImageResource(item.getIconRes());
                holder.iconContainer.setBackgroundResource(holder.item.getBackgroundRes());
            } else if (item.getTarget() == MenuItem2.Target.ACTIVITY || item.getTarget() == MenuItem2.Target.BROWSER) {
                holder.iconText.setVisibility(View.VISIBLE);
                holder.iconContainer.setVisibility(View.GONE);
                // For these targets getIconRes is a string resource holding the icon glyph, not a
                // drawable.
                holder.iconText.setText(item.getIconRes());
                holder.iconText.setBackgroundResource(holder.item.getBackgroundRes());
                holder.iconText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeFor(item.getSize()));
            }
            holder.subtitle.setText(holder.item.getItem().getTitleRes());

            holder.detail.setText(holder.item.getDescriptionRes());
            // The counter is hidden on every menu row.
            holder.counter.setVisibility(View.GONE);
        }

        @Override
        public MenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every row uses the fixed list_item_search_menu layout, whatever the viewType.
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_search_menu, parent, false);
            return new MenuViewHolder(v);
        }
    }

    /**
     * Maps an icon size to a text size in sp: LARGE gives 82, SMALL gives 78, and any other value,
     * null included, gives 80.
     */
    private int textSizeFor(MenuItem2.Size size) {
        if (size == MenuItem2.Size.LARGE) {
            return 82;
        } else if (size == MenuItem2.Size.SMALL) {
            return 78;
        }
        return 80;
    }

    // Starts the companion app, or offers to open its store page when it is not installed
    private void launchOrInstall(final String packageName, String appLauncher, String appTitle) {
        // An explicit component makes the intent match only that app's launcher activity.
        // FLAG_ACTIVITY_NEW_TASK starts it in a task of its own.
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        i.setComponent(new ComponentName(packageName, appLauncher));
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(i);
        } catch (ActivityNotFoundException e) {

            // startActivity throws ActivityNotFoundException when the app is not installed. The
            // dialog names the app, and confirming it tries the store page instead.
            DialogUtils.showConfirmDialog(getHostActivity(), getString(R.string.confirm_missing_app_title, appTitle),
                    getString(R.string.confirm_install_app, appTitle), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Uri uri = Uri.parse(String.format("market://details?id=%s", packageName));
                            Intent launchMarket = new Intent(Intent.ACTION_VIEW, uri);
                            try {
                                // If no app can handle the market URI, the exception is caught and
                                // the tap does nothing more.
                                startActivity(launchMarket);
                            } catch(ActivityNotFoundException ex) {
                            }
                        }
                    });
        }
    }

    @Override
    public boolean shouldShowInterstitial() {
        return false;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // This menu has nothing to search, so the shared search action is both hidden and
        // disabled.
        menu.findItem(R.id.action_search).setVisible(false).setEnabled(false);
    }

    @Override
    public List<GridCell> loadItems() {
        List<GridCell> items = new ArrayList<>();
        // The category is compared as the string "13", so the empty default set in onCreate falls
        // through to the companion-app list.
        if (String.valueOf(13).equalsIgnoreCase(category)) {
            items.add(new GridCell(R.drawable.search_cyan, R.string.desc_search2,
                    new MenuItem2(R.string.material_icon_facebook, R.string.title_section15, 0, true,
                            15, MenuItem2.Target.BROWSER, null,
                            getString(R.string.app_fb_group))));
            items.add(new GridCell(R.drawable.search_red, R.string.desc_search10,
                    new MenuItem2(R.string.material_icon_youtube, R.string.title_section24, 0, true,
                            12, MenuItem2.Target.BROWSER, null,
                            getString(R.string.youtube_channel))));
        } else {
            // EXTERNAL entries pass a drawable as the icon and an empty URL. Their numbers (55,
            // 59, 53, 57, 58, 56) match keys that onCreate puts into appLaunchers.
            items.add(new GridCell(R.drawable.search_red, R.string.flowers_app_desc,
                    new MenuItem2(R.drawable.ic_launcher_flowers, R.string.flowers_app_title, 0, true,
                            55, MenuItem2.Target.EXTERNAL, null, "")));
            items.add(new GridCell(R.drawable.search_red, R.string.mammals_app_desc,
                    new MenuItem2(R.drawable.ic_launcher_mammals, R.string.mammals_app_title, 0, true,
                            59, MenuItem2.Target.EXTERNAL, null, "")));
            items.add(new GridCell(R.drawable.search_red, R.string.birds_app_desc,
                    new MenuItem2(R.drawable.ic_launcher_birds, R.string.birds_app_title, 0, true,
                            53, MenuItem2.Target.EXTERNAL, null, "")));
            items.add(new GridCell(R.drawable.search_red, R.string.snakes_app_desc,
                    new MenuItem2(R.drawable.ic_launcher_snakes, R.string.snakes_app_title, 0, true,
                            57, MenuItem2.Target.EXTERNAL, null, "")));
            items.add(new GridCell(R.drawable.search_red, R.string.frogs_app_desc,
                    new MenuItem2(R.drawable.ic_launcher_frogs, R.string.frogs_app_title, 0, true,
                            58, MenuItem2.Target.EXTERNAL, null, "")));
            items.add(new GridCell(R.drawable.search_red, R.string.wls_app_desc,
                    new MenuItem2(R.drawable.ic_launcher_wls, R.string.wls_app_title, 0, true,
                            56, MenuItem2.Target.EXTERNAL, null, "")));
        }
        return items;
    }

    @Override
    public RecyclerView.Adapter createAdapter() {
        return new MenuAdapter(items);
    }

    @Override
    protected boolean usesDefaultDivider() {
        // Menu rows are drawn without the base class's default divider.
        return false;
    }

    @Override
    public void onItemAction(View view, int position) {
        // The position indexes into the same items list that the adapter displays.
        GridCell item = items.get(position);
        MenuItem2 mItem = item.getItem();

        if (mItem.getTarget() == MenuItem2.Target.ACTIVITY) {
            Intent i = new Intent(getHostActivity(), mItem.getTargetClass());
            if (!TextUtils.isEmpty(mItem.getUrl())) {
                // Extras are encoded as "key=value" pairs separated by commas
                String[] allKeyValuePairs = TextUtils.split(mItem.getUrl(), ",");
                for (String s : allKeyValuePairs) {
                    String[] keyValue = TextUtils.split(s, "=");
                    i.putExtra(keyValue[0], keyValue[1]);
                }
            }
            launchIntent(i);
        } else if (mItem.getTarget() == MenuItem2.Target.BROWSER) {
            // BROWSER items hand their URL to ConnectivityUtil.openUrl.
            ConnectivityUtil.openUrl(getHostActivity(), mItem.getUrl());
        } else if (mItem.getTarget() == MenuItem2.Target.EXTERNAL) {
            intentLaunching = false;
            // A request code with no entry in appLaunchers makes the tap do nothing. The resource
            // ids become package, launcher and title strings only at tap time.
            Pair<Integer, Integer> details = appLaunchers.get(mItem.getRequestCode());
            if (details != null) {
                launchOrInstall(getString(details.first), getString(details.second),
                        getString(mItem.getTitleRes()));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The category is reset on every creation, so it stays empty unless the argument is
        // present.
        category = "";
        if (getArguments() != null && getArguments().containsKey("selectedCategory")) {
            category = getArguments().getString("selectedCategory");
        }
        // Registers nine companion apps by request code; the order of the puts does not matter.
        // Codes 51, 52 and 54 have no matching entry in loadItems. The map is filled here, before
        // any tap can reach onItemAction.
        appLaunchers.put(51, new Pair<>(R.string.quiz_app_package, R.string.quiz_app_launcher));
        appLaunchers.put(52, new Pair<>(R.string.birdingspots_app_package, R.string.birdingspots_app_launcher));
        appLaunchers.put(53, new Pair<>(R.string.birds_app_package, R.string.birds_app_launcher));
        appLaunchers.put(54, new Pair<>(R.string.butterflies_app_package, R.string.butterflies_app_launcher));
        appLaunchers.put(55, new Pair<>(R.string.flowers_app_package, R.string.flowers_app_launcher));
        appLaunchers.put(57, new Pair<>(R.string.snakes_app_package, R.string.snakes_app_launcher));
        appLaunchers.put(58, new Pair<>(R.string.frogs_app_package, R.string.frogs_app_launcher));
        appLaunchers.put(56, new Pair<>(R.string.wls_app_package, R.string.wls_app_launcher));
        appLaunchers.put(59, new Pair<>(R.string.mammals_app_package, R.string.mammals_app_launcher));
    }
}
