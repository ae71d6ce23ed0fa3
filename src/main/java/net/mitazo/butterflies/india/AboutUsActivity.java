/*
 * Shows an about screen with a panning header image, the app name, version and developer line, and
 * a single-column list of five action rows. onCreate finds the list view first, sets up the action
 * bar, then calls bindViews, which fills the text views and builds the menu through setupMenu.
 * Each row is bound by MenuAdapter, and its click handler passes the row's adapter position to
 * performAction. performAction turns that position into a link to open or a share chooser to show,
 * so the order of rows in setupMenu must match its switch cases.
 */
package net.mitazo.butterflies.india;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.flaviofaria.kenburnsview.KenBurnsView;

import app.util.ConnectivityUtil;

import java.util.ArrayList;
import java.util.List;

public class AboutUsActivity extends Activity {

    private KenBurnsView headerPicture;
    private RecyclerView recyclerView;

    private TextView titleView;
    private TextView versionView;
    private TextView developerView;

    /**
     * Maps a row position to its action: 0 is this app's store page built from the package name, 1
     * shares a text, 2 is the developer's store page, 3 and 4 come from string resources. Any
     * other position leaves url empty, so nothing happens.
     */
    private void performAction(int position) {
        // Starts empty so that the share case and unknown positions fall through the isEmpty check
        // at the end without opening a link.
        String url = "";
        switch (position) {
            case 0:
                url = String.format("https://play.google.com/store/apps/details?id=%s", getPackageName());
                break;
            case 1:
                String shareUrl = String.format("https://play.google.com/store/apps/details?id=%s", getPackageName());
                // The share text resource is formatted with two arguments, the app name and the
                // store link, in that order.
                String message = getString(R.string.app_share_text, getString(R.string.app_name), shareUrl);
                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                share.putExtra(Intent.EXTRA_TEXT, message);
                share.setType("text/plain");
                // The share case never sets url, so the chooser is its only effect.
                startActivity(Intent.createChooser(share, getString(R.string.share_with)));
                break;
            case 2:
                url = String.format("https://play.google.com/store/apps/dev?id=%s", getString(R.string.developer_id));
                break;
            case 3:
                url = getString(R.string.app_fb_group);
                break;
            case 4:
                url = getString(R.string.developer_website);
                break;
        }
        // Only the link cases reach ConnectivityUtil.openUrl.
        if (!TextUtils.isEmpty(url)) {
            ConnectivityUtil.openUrl(this, url);
        }
    }

    private void configureActionBar() {
        ActionBar actionBar = getActionBar();
        // The empty title and transparent icon keep the bar visually clear over the header picture
        // while still showing the up arrow, which onOptionsItemSelected handles.
        actionBar.setTitle("");
        actionBar.setIcon(R.drawable.ic_transparent);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayUseLogoEnabled(true);
    }

    private void setupMenu() {
        // The list order fixes the positions that performAction switches on, so adding or
        // reordering rows means updating that switch as well.
        List<MenuItem2> menuItems = new ArrayList<>();
        menuItems.add(new MenuItem2(getString(R.string.apppage_menu), R.drawable.play, "image"));
        menuItems.add(new MenuItem2(getString(R.string.shareapp_menu), R.drawable.sharethis, "image"));
        menuItems.add(new MenuItem2(getString(R.string.moreapps_menu), R.drawable.play, "image"));
        menuItems.add(new MenuItem2(getString(R.string.facebook_group_menu), R.drawable.facebook, "image"));
        menuItems.add(new MenuItem2(getString(R.string.website_menu), R.drawable.badge_64, "image"));

        MenuAdapter adapter = new MenuAdapter(menuItems);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        // A span count of 1 makes the grid act as a vertical list.
        recyclerView.setLayoutManager(new GridLayoutManager(recyclerView.getContext(), 1));
        // The divider takes the layout manager's orientation, which is vertical here, so lines are
        // drawn between rows.
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), ((GridLayoutManager) recyclerView.getLayoutManager()).getOrientation()));
    }

    private void bindViews() {
        titleView = (TextView) findViewById(R.id.tvTitle);
        titleView.setText(getString(R.string.app_name));

        versionView = (TextView) findViewById(R.id.tvVersion);
        // The version resource is formatted with the version name that ConnectivityUtil reads for
        // this context.
        versionView.setText(getString(R.string.version, ConnectivityUtil.getVersionName(this)));

        developerView = (TextView) findViewById(R.id.tvDeveloper);
        developerView.setText(getString(R.string.developed_by, getString(R.string.developer_name)));

        // Runs last, and relies on recyclerView having been assigned in onCreate before bindViews
        // is called.
        setupMenu();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);

        // Must be assigned before bindViews, because setupMenu uses recyclerView right away.
        recyclerView = (RecyclerView) findViewById(R.id.item_list);

        // Image Scrolling
        headerPicture = (KenBurnsView) findViewById(R.id.header_picture);
        headerPicture.setImageResource(R.drawable.bkg);
        headerPicture.setScaleType(ImageView.ScaleType.CENTER_CROP);

        configureActionBar();
        bindViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in configureActionBar closes this screen; other items go to the
        // default handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class MenuViewHolder
            extends RecyclerView.ViewHolder {

        public MenuItem2 item;
        public ImageView image;
        public TextView icon;
        public TextView text;

        public MenuViewHolder(View view) {
            super(view);
            image = (ImageView) view.findViewById(R.id.image);
            icon = (TextView) view.findViewById(R.id.icon);
            text = (TextView) view.findViewById(R.id.text1);
        }
    }

    /**
     * Holds one row: a title, a resource id and a type string that decides whether the id is drawn
     * as an image or used as text.
     */
    private class MenuItem2 {
        private int iconRes;
        private String title;
        private String type;

        public MenuItem2(String title, int iconRes, String type) {
            this.title = title;
            this.iconRes = iconRes;
            this.type = type;
        }

        public int getIconRes() {
            return iconRes;
        }

        public String getTitle() {
            return title;
        }

        public String getType() {
            return type;
        }

    }

    private class MenuAdapter
            extends RecyclerView.Adapter<MenuViewHolder> {

        private List<MenuItem2> items;

        public MenuAdapter(List<MenuItem2> items) {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(final MenuViewHolder viewHolder,
                                     final int position) {

            viewHolder.item = items.get(position);
            // Rows of type "image", matched ignoring case, show the drawable and hide the text
            // icon; all five rows built in setupMenu use this branch.
            if ("image".equalsIgnoreCase(viewHolder.item.getType())) {
                viewHolder.image.setVisibility(View.VISIBLE);
                viewHolder.icon.setVisibility(View.GONE);
                viewHolder.image.setImageResource(viewHolder.item.getIconRes());
            } else {
                viewHolder.image.setVisibility(View.GONE);
                viewHolder.icon.setVisibility(View.VISIBLE);
                // In this branch iconRes is passed to setText, which reads it as a string resource
                // id and not as a drawable.
                viewHolder.icon.setText(viewHolder.item.getIconRes());
            }

            viewHolder.text.setText(viewHolder.item.getTitle());
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position captured at bind time is what performAction receives.
                    performAction(position);
                }
            });
        }

        @Override
        public MenuViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.list_item_about_us, viewGroup, false);
            return new MenuViewHolder(v);
        }
    }
}
