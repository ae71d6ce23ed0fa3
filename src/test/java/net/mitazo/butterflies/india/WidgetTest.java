/*
 * Tests the random-record home-screen widget. Widget instances are created through Robolectric's
 * ShadowAppWidgetManager, and the RemoteViews the provider sends are inflated and read. Because
 * those updates go by provider name, each test first calls widgetUpdates, which swaps the
 * manager's service for a proxy that records them. The last recorded update is applied to a
 * throwaway FrameLayout and read like an ordinary view. The tests cover the widget's content and
 * tap target, the rule against repeating records, and a newer database being copied again after a
 * failed copy.
 */
package net.mitazo.butterflies.india;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static net.mitazo.butterflies.india.Screens.open;
import static net.mitazo.butterflies.india.Screens.recordName;
import static net.mitazo.butterflies.india.Screens.text;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;

import org.junit.Test;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.util.ConnectivityUtil;
import common.base.app.util.DatabaseSettings;
import net.mitazo.butterflies.india.appwidget.RandomRecordWidget;
import net.mitazo.butterflies.india.enums.Language;
import net.mitazo.butterflies.india.notification.AppPreferences;

/** The home-screen widget with a random record. */
public class WidgetTest extends AppTestCase {

    @Test
    public void widgetShowsARandomRecordThatOpensItsDetails() throws Exception {
        // widgetUpdates must run before createWidget, or the updates sent while the widget is
        // created are not recorded.
        List<RemoteViews> updates = widgetUpdates();

        shadowOf(AppWidgetManager.getInstance(app())).createWidget(RandomRecordWidget.class, R.layout.widget_randomrecord_layout);

        // Only the newest update is applied; in it the contents must be visible and the loading
        // container gone.
        View widget = updates.get(updates.size() - 1).apply(app(), new FrameLayout(app()));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_contents).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.loading_container).getVisibility());
        // The cast fails unless the icon was set as a bitmap, which must be 100 pixels wide.
        assertEquals(100, ((BitmapDrawable) ((ImageView) widget.findViewById(R.id.ivRecordIcon)).getDrawable()).getBitmap().getWidth());
        Language language = Language.fromName(AppPreferences.getInstance().getRecordWidgetLanguage());
        assertEquals(app().getString(R.string.label_language_name, language.getDisplayName()), text(widget, R.id.lblRegional));
        // The regional name shown must be one of the record's names in the configured widget
        // language, looked up by the record name shown.
        assertTrue(database().getRegionalNamesForRecord(language, text(widget, R.id.tvRecordName)).contains(text(widget, R.id.tvRegional)));
        for (int id : new int[]{R.id.tvRecordName, R.id.tvHostPlant, R.id.tvRegional, R.id.tvFlightPeriod, R.id.tvWingSpan, R.id.tvSexes}) {
            assertFalse(text(widget, id).isEmpty());
        }

        // Tapping the table must open RecordDetailActivity for the same record, checked by opening
        // that intent and reading its record name.
        widget.findViewById(R.id.llTable).performClick();
        Intent tap = shadowOf(app()).getNextStartedActivity();
        assertEquals(RecordDetailActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(text(widget, R.id.tvRecordName), recordName(open(tap, RecordDetailActivity.class)));
    }

    @Test
    public void widgetRecordsDoNotRepeatUntilAllWereShown() throws Exception {
        List<RemoteViews> updates = widgetUpdates();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app()));
        // total is the number of records the widget can pick in its language; with only one
        // record, never repeating could not be told apart from a fixed pick.
        int total = database().countWidgetRecords(Language.fromName(AppPreferences.getInstance().getRecordWidgetLanguage()));
        assertTrue(total > 1);

        Set<String> shown = new HashSet<>();
        // Creates total + 1 widgets. For example, with 3 records, rounds 0 to 2 must each add a
        // new name and round 3 must find its name already in the set.
        for (int i = 0; i <= total; i++) {
            // Clearing first means the read below sees only this round's update.
            updates.clear();
            widgets.createWidget(RandomRecordWidget.class, R.layout.widget_randomrecord_layout);
            String name = text(updates.get(updates.size() - 1).apply(app(), new FrameLayout(app())), R.id.tvRecordName);
            assertTrue(i == total ? shown.contains(name) : shown.add(name));
        }
    }

    @Test
    public void aNewerDatabaseThatFailsToCopyIsCopiedOnTheNextUpdate() throws Exception {
        List<RemoteViews> updates = widgetUpdates();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app()));
        int latest = ConnectivityUtil.getLatestDatabaseVersion(app());
        // The stored version is set one below the latest, so the widget finds a newer database to
        // copy.
        DatabaseSettings.getInstance().setDatabaseVersion(latest - 1);
        File core = app().getDatabasePath("recordscore");
        database().close();
        // The closed database file is replaced by a directory of the same name, so a copy onto
        // that path fails.
        assertTrue(core.delete() && core.mkdir());

        widgets.createWidget(RandomRecordWidget.class, R.layout.widget_randomrecord_layout);
        // After the failed copy the stored version must stay at the old value, so the next update
        // tries again.
        assertEquals(latest - 1, DatabaseSettings.getInstance().getDatabaseVersion());

        // Removing the directory lets the second update's copy succeed; the version must then
        // reach the latest and the contents must show.
        assertTrue(core.delete());
        widgets.createWidget(RandomRecordWidget.class, R.layout.widget_randomrecord_layout);
        assertEquals(latest, DatabaseSettings.getInstance().getDatabaseVersion());
        View widget = updates.get(updates.size() - 1).apply(app(), new FrameLayout(app()));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_contents).getVisibility());
    }

    /**
     * The widget updates all its instances by provider name, which Robolectric's AppWidgetManager
     * drops; this gives the manager a service that keeps those updates.
     */
    private List<RemoteViews> widgetUpdates() throws Exception {
        List<RemoteViews> updates = new ArrayList<>();
        AppWidgetManager manager = AppWidgetManager.getInstance(app());
        // The private mService field is set through reflection, which needs setAccessible.
        Field service = AppWidgetManager.class.getDeclaredField("mService");
        service.setAccessible(true);
        service.set(manager, Proxy.newProxyInstance(service.getType().getClassLoader(), new Class<?>[]{service.getType()},
                (proxy, method, args) -> {
                    // The second argument of updateAppWidgetProvider is the RemoteViews; every
                    // other call is ignored.
                    if (method.getName().equals("updateAppWidgetProvider")) {
                        updates.add((RemoteViews) args[1]);
                    }
                    Class<?> type = method.getReturnType();
                    // Every call answers a default for its return type: false for boolean, 0 for
                    // other primitives, and null for objects and void. An int method therefore
                    // gets 0 rather than a null it cannot unbox.
                    return type == boolean.class ? false : type.isPrimitive() && type != void.class ? 0 : null;
                }));
        return updates;
    }
}
