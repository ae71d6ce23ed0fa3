/*
 * Shows the detail screen for one record. onCreate looks up a SearchCriteria from the intent, then
 * setupContent fills a collapsing header with the record name and its asset thumbnail, shows a
 * blurred copy behind it, and tints the toolbar, tabs and content with a colour taken from the
 * image. Two fixed tabs, info and photos, each receive the record id and video id. A floating
 * action menu adds or removes the record from the saved list and opens its full URL. As the app
 * bar collapses, onOffsetChanged fades the title block out and the toolbar in. Back may restart
 * the navigation screen or return the id of a removed record to the caller.
 */
package net.mitazo.butterflies.india;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.palette.graphics.Palette;
import androidx.viewpager.widget.ViewPager;

import app.util.ConnectivityUtil;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import net.mitazo.butterflies.india.database.RecordDatabase;
import net.mitazo.butterflies.india.model.SearchCriteria;
import net.mitazo.butterflies.india.fragments.RecordGalleryFragment;
import net.mitazo.butterflies.india.fragments.RecordInfoFragment;
import net.mitazo.butterflies.india.notification.AppHelper;
import net.mitazo.butterflies.india.notification.AppPreferences;
import net.mitazo.butterflies.india.notification.ImageUtils;

public class RecordDetailActivity extends AppCompatActivity implements AppBarLayout.OnOffsetChangedListener {

    /**
     * Set in onCreate before setupContent, which reads the saved-id list and passes the record to
     * the adapter.
     */
    protected RecordDatabase repository;

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private AppBarLayout appBar;
    private LinearLayout titleContainer;
    private Toolbar toolbar;
    private TextView toolbarTitle;
    private ImageView headerLogo;
    private ImageView headerPicture;
    private CoordinatorLayout contentLayout;
    private TextView recordNameView;

    // FAM
    private FloatingActionMenu floatMenu;

    /**
     * The blurred copy of the thumbnail; it stays null if blurring throws.
     */
    private Bitmap headerBitmap;

    /**
     * Null when the lookup finds nothing. setupContent then stops after configuring the menu, and
     * the tab adapter is never set.
     */
    private SearchCriteria record;
    /**
     * Only checked against null: when present, favourite toggles update recordRemoved so that
     * onBackPressed can report the removal.
     */
    private String caller;
    private boolean calledFromWidget;

    private boolean isFavorite;
    /**
     * Starts false to match setupToolbar making the toolbar INVISIBLE. Together with
     * titleContainerVisible, it makes each fade run once per threshold crossing rather than on
     * every offset callback.
     */
    private boolean toolbarVisible = false;
    private boolean titleContainerVisible = true;
    /**
     * True only when a caller is present and the last toggle removed the record; adding it back
     * resets the flag.
     */
    private boolean recordRemoved = false;

    private void bindViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        recordNameView = (TextView) findViewById(R.id.txtRecordName);
        titleContainer = (LinearLayout) findViewById(R.id.title_container);
        appBar = findViewById(R.id.app_bar);
        headerPicture = findViewById(R.id.header_picture);
        headerLogo = findViewById(R.id.header_logo);
        floatMenu = findViewById(R.id.float_menu);
        tabLayout = (TabLayout) findViewById(R.id.materialup_tabs);
        viewPager = (ViewPager) findViewById(R.id.materialup_viewpager);
        contentLayout = (CoordinatorLayout) findViewById(R.id.content);
    }

    /**
     * Tries the vibrant, then the dark vibrant, then the dominant swatch. Returns null if all three
     * are null, and the caller then falls back to colorPrimary.
     */
    private Palette.Swatch pickSwatch(Palette palette) {
        Palette.Swatch swatch = palette.getVibrantSwatch();

        if (swatch == null) {
            swatch = palette.getDarkVibrantSwatch();
            if (swatch == null) {
                swatch = palette.getDominantSwatch();
            }
        }

        return swatch;
    }

    /**
     * Fades the title block out once the collapse reaches 30%. For example, a scroll range of 500
     * with an offset of -150 gives 0.3, which hides it; scrolling back below 0.3 shows it again.
     */
    private void updateTitleVisibility(float percentage) {
        final float ZOOM_RATIO = 0.3F;

        if (percentage >= ZOOM_RATIO) {

            if (titleContainerVisible) {
                fadeView(titleContainer, 200L, View.INVISIBLE);
                titleContainerVisible = false;
            }

        } else {

            if (!titleContainerVisible) {
                fadeView(titleContainer, 200L, View.VISIBLE);
                titleContainerVisible = true;
            }
        }
    }

    /**
     * Fades the toolbar in at 90% collapse, for example offset -450 of 500. Between 0.3 and 0.9,
     * neither the title block nor the toolbar is shown.
     */
    private void updateToolbarVisibility(float percentage) {
        final float ZOOM_RATIO = 0.9F;

        if (percentage >= ZOOM_RATIO) {

            if (!toolbarVisible) {
                fadeView(toolbar, 200L, View.VISIBLE);
                toolbarVisible = true;
            }

        } else {

            if (toolbarVisible) {
                fadeView(toolbar, 200L, View.INVISIBLE);
                toolbarVisible = false;
            }
        }
    }

    private void setupToolbar() {
        toolbar.setNavigationIcon(R.drawable.ic_action_navigation_arrow_back_inverted);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // Starts hidden so that its state matches toolbarVisible = false; it first appears through
        // fadeView when the collapse reaches 90%.
        toolbar.setVisibility(View.INVISIBLE);
    }

    /**
     * Any visibility other than VISIBLE fades out. setFillAfter keeps the final alpha after the
     * animation ends, while the view's visibility property stays as it was.
     */
    public static void fadeView(View v, long time, int visibility) {
        AlphaAnimation anim;
        if (visibility == View.VISIBLE) {
            anim = new AlphaAnimation(0, 1);
        } else {
            anim = new AlphaAnimation(1, 0);
        }
        anim.setDuration(time);
        anim.setFillAfter(true);
        v.startAnimation(anim);
    }

    private void setupContent() {
        floatMenu = (FloatingActionMenu) findViewById(R.id.float_menu);
        // The menu listeners are set before the record null check, so the menu still opens and
        // closes when no record was found.
        floatMenu.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
            @Override
            public void onMenuToggle(boolean opened) {
                floatMenu.getMenuIconView().setImageResource(opened ? R.drawable.ic_action_navigation_expand_more : R.drawable.ic_action_navigation_expand_less);
            }
        });
        floatMenu.setIconAnimated(false);
        floatMenu.setClosedOnTouchOutside(true);
        if (record == null) return;

        recordNameView.setText(record.getRecordName());
        toolbarTitle.setText(record.getRecordName());

        repository.getGallery(record.getCategoryId());

        // The adapter is created only after the record is known, because its createFragment reads
        // the record's id and video id.
        viewPager.setAdapter(new RecordPagerAdapter(getSupportFragmentManager()));
        tabLayout.setupWithViewPager(viewPager);

        FloatingActionButton fav = (FloatingActionButton) findViewById(R.id.float_menu_item1);
        FloatingActionButton full = (FloatingActionButton) findViewById(R.id.float_menu_item4);

        List<String> idList = repository.getIdList();

        // The record counts as a favourite when its id is in the saved-id list; this drives the
        // button icon, its label and OnFloatingActionButtonClick.
        isFavorite = idList.contains(record.getId());

        fav.setImageResource(isFavorite ? R.drawable.ic_action_favorite_blue : R.drawable.ic_action_favorite_outline_blue);
        fav.setLabelText(getString(isFavorite ? R.string.menu_remove : R.string.menu_add));

        // The full-view button is hidden when the record has no full URL.
        full.setVisibility(TextUtils.isEmpty(record.getFullUrl()) ? View.GONE : View.VISIBLE);

        String url = String.format("file:///android_asset/thumbnails/%s.jpg", record.getRecordId());

        Glide.with(this).asBitmap().load(Uri.parse(url))
                .format(DecodeFormat.PREFER_ARGB_8888)
                .into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(final Bitmap resource, Transition<? super Bitmap> glideAnimation) {

                // The palette is generated asynchronously, so the colours are applied after the
                // header images below have been set.
                Palette.from(resource).generate(new Palette.PaletteAsyncListener() {
                    @Override
                    public void onGenerated(Palette palette) {
                        // Use generated instance
                        final Palette.Swatch swatch = pickSwatch(palette);

                        ColorDrawable colorDrawable;

                        // Falls back to colorPrimary when pickSwatch finds no swatch; the toolbar,
                        // tabs and content all share one colour.
                        if (swatch == null) {
                            colorDrawable = new ColorDrawable(ContextCompat.getColor(RecordDetailActivity.this, R.color.colorPrimary));
                        } else {
                            colorDrawable = new ColorDrawable(swatch.getRgb());
                        }

                        toolbar.setBackground(colorDrawable);
                        tabLayout.setBackground(colorDrawable);
                        contentLayout.setBackgroundColor(colorDrawable.getColor());
                    }
                });

                // If blurring fails, the header picture keeps its previous image, but the logo is
                // still set from the unblurred bitmap.
                try {
                    headerBitmap = ImageUtils.blurBitmap(RecordDetailActivity.this, resource);
                    headerPicture.setImageBitmap(headerBitmap);
                } catch (Exception ignored) {
                }

                headerLogo.setImageBitmap(resource);
            }
        });
    }

    @Keep
    public void OnFloatingActionButtonClick(View view) {
        FloatingActionButton floatingActionButton;
        // The favourite item toggles the saved state, the full item opens the URL, and for any
        // view the menu is closed afterwards.
        if (view.getId() == R.id.float_menu_item1) {
                if (isFavorite) {
                    repository.removeFromSaved(record.getId());
                    Snackbar.make(viewPager, getString(R.string.success_remove, record.getRecordName()), Snackbar.LENGTH_LONG).show();
                    floatingActionButton = (FloatingActionButton) view;
                    floatingActionButton.setImageResource(R.drawable.ic_action_favorite_outline_blue);
                    floatingActionButton.setLabelText(getString(R.string.menu_add));
                    isFavorite = false;
                    // Marks the record for removal in the result sent back to the caller.
                    if (caller != null) recordRemoved = true;
                } else {
                    repository.addToSaved(record.getId());
                    Snackbar.make(viewPager, getString(R.string.success_add, record.getRecordName()), Snackbar.LENGTH_LONG).show();
                    floatingActionButton = (FloatingActionButton) view;
                    floatingActionButton.setImageResource(R.drawable.ic_action_favorite_blue);
                    floatingActionButton.setLabelText(getString(R.string.menu_remove));
                    isFavorite = true;
                    if (caller != null) recordRemoved = false;
                }
        } else if (view.getId() == R.id.float_menu_item4) {
                ConnectivityUtil.openUrl(this, record.getFullUrl());
        }

        floatMenu.close(true);
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // The offset is 0 when the bar is fully expanded and grows negative as it collapses. For
        // example, a range of 400 and an offset of -360 give 0.9.
        int maxScroll = appBarLayout.getTotalScrollRange();
        float percentage = (float) Math.abs(verticalOffset) / (float) maxScroll;
        updateTitleVisibility(percentage);
        updateToolbarVisibility(percentage);
    }

    @Override
    public void onBackPressed() {
        if (floatMenu.isOpened()) {
            floatMenu.close(true);
        } else {

            // A widget launch starts NavigationActivity so that back leads into the app instead of
            // leaving it.
            if (calledFromWidget) {
                startActivity(new Intent(this, NavigationActivity.class));
                finish();
            } else if (caller != null && recordRemoved == true) {
                Intent intent = new Intent();
                intent.putExtra("removeRecordId", record.getId());
                setResult(RESULT_OK, intent);
                finish();
            } else {
                super.onBackPressed();
            }

            // The back transition is applied on all three exit paths, but not when back only
            // closes the menu.
            AppHelper.applyBackTransition(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_detail);

        bindViews();

        AppPreferences.init(this);

        repository = RecordDatabase.getInstance(this);

        Intent intent = getIntent();
        String key = intent.getStringExtra("key");
        String name = intent.getStringExtra("name");
        caller = intent.getStringExtra("caller");
        calledFromWidget = intent.getBooleanExtra("called_from_widget", false);

        // The "name" extra takes priority over "key"; when neither is present, a fixed default id
        // is looked up.
        if (name != null) {
            record = repository.getRecordByName(name);
        } else {
            record = repository.getRecordById(key == null ? "17" : key);
        }

        // setupToolbar must run before any offset callback uses the toolbar, and setupContent must
        // run after the record has been looked up.
        appBar.addOnOffsetChangedListener(this);
        setupToolbar();
        setupContent();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // While this screen is in front, the volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /**
     * Holds two fixed tabs, info at position 0 and photos at position 1, built once in the
     * constructor.
     */
    private class RecordPagerAdapter extends FragmentPagerAdapter {

        private List<Pair<String, Fragment>> tabs = new ArrayList<>();

        RecordPagerAdapter(FragmentManager fm) {
            super(fm);

            tabs.add(new Pair<>(getString(R.string.tab_info), createFragment(RecordInfoFragment.class)));
            tabs.add(new Pair<>(getString(R.string.tab_photos), createFragment(RecordGalleryFragment.class)));

        }

        /**
         * Every page gets the record id as "key" and the video id as "extra", both set to "" when
         * there is no record.
         */
        private Fragment createFragment(Class<?> clazz) {
            Fragment fragment = Fragment.instantiate(RecordDetailActivity.this, clazz.getName());
            Bundle args = new Bundle();
            args.putString("key", record == null ? "" : record.getId());
            args.putString("extra", record == null ? "" : record.getVideoId());
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public Fragment getItem(int position) {
            return tabs.get(position).second;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabs.get(position).first;
        }
    }
}
