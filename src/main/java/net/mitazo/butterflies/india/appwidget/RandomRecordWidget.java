/*
 * Home-screen widget provider that, on each update, shows a loading state, refreshes the local
 * record database when a newer data version is reported, and picks a random record in the language
 * chosen in preferences. It then fills the widget with the record's rounded thumbnail and details,
 * and makes the table open the record's detail screen when tapped. init must run before
 * refreshIfChanged and the record query, since both use the preferences and the repository it sets
 * up. If no record or thumbnail is found, or anything throws, the widget keeps the loading state
 * already pushed.
 */
package net.mitazo.butterflies.india.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import app.util.ConnectivityUtil;
import common.base.app.util.DatabaseSettings;

import net.mitazo.butterflies.india.R;
import net.mitazo.butterflies.india.RecordDetailActivity;
import net.mitazo.butterflies.india.database.RecordDatabase;
import net.mitazo.butterflies.india.model.RecordInfo;
import net.mitazo.butterflies.india.notification.AppHelper;
import net.mitazo.butterflies.india.notification.AppPreferences;
import net.mitazo.butterflies.india.enums.Language;

public class RandomRecordWidget extends AppWidgetProvider {

    /**
     * Action set on the detail intent that the widget launches.
     */
    public static String VIEW_RECORD_ACTION = "WidgetViewRecordInfo";

    /**
     * Set by init on each update. It stays null until onUpdate has run init.
     */
    private RecordDatabase repository;

    private void init(Context ctx) {
        AppPreferences.init(ctx);
        repository = RecordDatabase.getInstance(ctx);
    }

    /**
     * Updating by ComponentName pushes the views to every instance of this provider, not just the
     * ids passed to onUpdate.
     */
    private void showContent(RemoteViews rvs, ComponentName me, AppWidgetManager man) {
        rvs.setViewVisibility(R.id.loading_container, View.GONE);
        rvs.setViewVisibility(R.id.widget_contents, View.VISIBLE);
        man.updateAppWidget(me, rvs);
    }

    private void showLoading(RemoteViews rvs, ComponentName me, AppWidgetManager man) {
        rvs.setViewVisibility(R.id.loading_container, View.VISIBLE);
        rvs.setViewVisibility(R.id.widget_contents, View.GONE);
        man.updateAppWidget(me, rvs);
    }

    // Recopies the database when a newer data version is available than the stored one.
    private void refreshIfChanged(Context ctx) {
        int latestVersion = ConnectivityUtil.getLatestDatabaseVersion(ctx);
        // For example, a latest version of 7 against a stored 6 triggers a copy. An equal or lower
        // version leaves the database alone.
        if (latestVersion > DatabaseSettings.getInstance().getDatabaseVersion()) {
            try {
                repository.copyDatabase();
            } catch (Exception e) {
                Log.e("RandomProfile", "RandomRecordWidget Error", e);
                return;
            }
            // This runs only after a copy that succeeded, so a failed copy is tried again on a
            // later update.
            AppPreferences.getInstance().clearCounts();
            // Saving the new version stops later updates from copying again.
            DatabaseSettings.getInstance().setDatabaseVersion(latestVersion);
        }
    }

    @Override
    public void onUpdate(Context ctx, AppWidgetManager man, int[] appWidgetIds) {
        try {
            RemoteViews rvs = new RemoteViews(ctx.getPackageName(), R.layout.widget_randomrecord_layout);
            final ComponentName me = new ComponentName(ctx, RandomRecordWidget.class);
            // Loading is pushed first, so the widget shows it while the database copy and the
            // query run.
            showLoading(rvs, me, man);
            init(ctx);
            refreshIfChanged(ctx);
            // The stored language name is turned into a Language, which picks the record and
            // labels the regional name.
            Language language = Language.fromName(AppPreferences.getInstance().getRecordWidgetLanguage());
            RecordInfo rec = repository.getRandomWidgetRecord(language);
            // With no record the method returns, and the widget stays on the loading view.
            if (rec == null) return;
            // The same value is passed as width and height, giving a square thumbnail with corner
            // radius 40.
            int thumbSize = 100;
            float rounds = 40;
            Bitmap bm = AppHelper.loadRoundedThumbnail(
                    rec.getImage(), ctx, thumbSize, thumbSize, rounds);
            if (bm == null)
                return;

            rvs.setImageViewBitmap(R.id.ivRecordIcon, bm);
            rvs.setTextViewText(R.id.tvRecordName, rec.getName());
            rvs.setTextViewText(R.id.tvScientificName, rec.getScientificName());
            rvs.setTextViewText(R.id.tvHostPlant, rec.getHostPlant());

            rvs.setTextViewText(R.id.lblRegional, ctx.getString(R.string.label_language_name, language.getDisplayName()));
            rvs.setTextViewText(R.id.tvRegional, rec.getRegionalName());
            rvs.setTextViewText(R.id.tvFlightPeriod, rec.getFlightPeriod());
            rvs.setTextViewText(R.id.tvWingSpan, rec.getWingSpan());
            rvs.setTextViewText(R.id.tvAlternate, rec.getAlternateName());
            rvs.setTextViewText(R.id.tvSexes, rec.getSexes());

            Intent recordIntent = new Intent(ctx, RecordDetailActivity.class);
            recordIntent.putExtra("key", rec.getId());
            recordIntent.putExtra("called_from_widget", true);
            recordIntent.setAction(VIEW_RECORD_ACTION);
            // PendingIntents that differ only in extras match one another. Cancelling the current
            // one makes the new record id take effect instead of a stale one.
            int flags = PendingIntent.FLAG_CANCEL_CURRENT;
            PendingIntent pi = PendingIntent.getActivity(ctx, 0, recordIntent, flags);
            rvs.setOnClickPendingIntent(R.id.llTable, pi);

            // Content is revealed only after every view and the click intent are set, so a partly
            // filled widget is never shown.
            showContent(rvs, me, man);

        } catch (Exception e) {
            // The failure is only logged, and no views are pushed after it.
            Log.e("RandomProfile", "onUpdate Error - ", e);
        }
    }

}
