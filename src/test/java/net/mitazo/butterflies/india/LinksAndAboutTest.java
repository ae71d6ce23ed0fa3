/*
 * Drives the home screen's link list, the companion-app list and the About screen through
 * Robolectric, checking that each row click starts the expected intent. Each test opens a screen
 * by drawer tag or from the home activity and clicks rows through the Screens helpers. It then
 * reads the started intent back from the activity shadow with getNextStartedActivity, which hands
 * out each recorded intent once, so every click is followed by exactly one read.
 */
package net.mitazo.butterflies.india;

import static java.util.Arrays.asList;
import static net.mitazo.butterflies.india.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The links, the companion apps and the About screen. */
public class LinksAndAboutTest extends AppTestCase {

    /**
     * Compares only the action and the data URI, so the extras, flags and component of the intent
     * are never checked.
     */
    private static void assertOpens(String url, Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse(url), intent.getData());
    }

    @Test
    public void linksOpenInTheBrowser() {
        ActivityController<NavigationActivity> app = launchApp(13);
        NavigationActivity home = app.get();
        RecyclerView links = listOf(shown(home));
        assertEquals(asList("Facebook Group", "YouTube Channel"), texts(links, R.id.text1));
        click(links, 0);
        assertOpens("https://www.facebook.com/groups/example", shadowOf(home).getNextStartedActivity());
        returnTo(app);
        click(links, 1);
        assertOpens("https://www.youtube.com/channel/example", shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void companionAppsStartOrOfferTheirStorePage() throws Exception {
        ComponentName flowersApp = new ComponentName("net.mitazo.flowers.india", "net.mitazo.flowers.india.NavigationActivity");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registers a launchable activity for the flowers package so the package manager can
        // resolve a launch intent for the first companion row, while the second row's package
        // stays unknown.
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(flowersApp);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(flowersApp, launcher);
        // With activity checking on, starting an intent that resolves to nothing throws
        // ActivityNotFoundException instead of being recorded, which is what sends the second row
        // to its dialog.
        shadowOf(app()).checkActivities(true);
        ActivityController<NavigationActivity> app = launchApp(18);
        NavigationActivity home = app.get();
        RecyclerView apps = listOf(shown(home));
        assertEquals(6, apps.getAdapter().getItemCount());
        assertEquals("Flowers of India", text(row(apps, 0), R.id.text1));
        click(apps, 0);
        Intent flowers = shadowOf(home).getNextStartedActivity();
        assertEquals(flowersApp, flowers.getComponent());

        returnTo(app);
        click(apps, 1);
        // Nothing was recorded because launching the uninstalled app failed; the app answers with
        // the dialog read next.
        assertNull(shadowOf(home).getNextStartedActivity());
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        // Checking is turned off before the positive button is pressed so the market: intent is
        // recorded even though no store activity is registered.
        shadowOf(app()).checkActivities(false);
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button's work may be posted to the main looper, so the looper is drained before the
        // started intent is read.
        ShadowLooper.idleMainLooper();
        assertOpens("market://details?id=net.mitazo.mammals.india", shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void aboutShowsTheVersionAndOpensEachRow() {
        NavigationActivity home = startApp(11);
        AboutUsActivity about = open(started(home, AboutUsActivity.class), AboutUsActivity.class);
        assertTrue(((TextView) about.findViewById(R.id.tvVersion)).getText().toString().startsWith("Version "));
        assertEquals(about.getString(R.string.developed_by, about.getString(R.string.developer_name)),
                ((TextView) about.findViewById(R.id.tvDeveloper)).getText().toString());

        RecyclerView rows = about.findViewById(R.id.item_list);
        String store = "https://play.google.com/store/apps/details?id=net.mitazo.butterflies.india";
        click(rows, 0);
        assertOpens(store, shadowOf(about).getNextStartedActivity());
        click(rows, 1);
        // The share row starts a chooser; the ACTION_SEND intent it wraps travels in EXTRA_INTENT,
        // and its text must carry the store link.
        Intent share = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(store));
        click(rows, 2);
        assertOpens("https://play.google.com/store/apps/dev?id=0000000000000000000", shadowOf(about).getNextStartedActivity());
        click(rows, 3);
        assertOpens("https://www.facebook.com/groups/example", shadowOf(about).getNextStartedActivity());
        click(rows, 4);
        assertOpens("https://www.example.com/", shadowOf(about).getNextStartedActivity());
    }
}
