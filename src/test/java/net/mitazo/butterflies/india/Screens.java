/*
 * Static helpers that let tests act as a user on the app's screens: find fragments and pager
 * pages, lay out lists and read or tap their rows, use the toolbar menu and search, swipe rows,
 * and follow started activities. Almost every action ends by idling the Robolectric main looper,
 * so the work it posts is done before the caller asserts. Started activities are read through the
 * shadow's queue of started intents, and that queue is consumed one intent at a time.
 */
package net.mitazo.butterflies.india;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** What a user does on the app's screens: read rows, tap them, search, switch tabs, swipe. */
final class Screens {

    private Screens() {
    }

    /** The list fragment NavigationActivity shows. */
    static Fragment shown(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_navigation);
    }

    static RecyclerView listOf(Fragment fragment) {
        return fragment.getView().findViewById(R.id.item_list);
    }

    /** The fragment of a tab of the ViewPager. */
    static Fragment page(Activity activity, int pagerId, int position) {
        ViewPager pager = activity.findViewById(pagerId);
        // Only a FragmentPagerAdapter is supported; any other adapter type throws
        // ClassCastException.
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(position);
    }

    static void selectTab(Activity activity, int pagerId, int position) {
        ((ViewPager) activity.findViewById(pagerId)).setCurrentItem(position);
        // Idling lets the page change's posted work finish before the caller looks at the tab.
        ShadowLooper.idleMainLooper();
    }

    static List<String> tabTitles(Activity activity, int tabsId) {
        TabLayout tabs = activity.findViewById(tabsId);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // String.valueOf turns a tab with no text into "null" instead of throwing.
            titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        return titles;
    }

    /** Lays the whole list out, as a tall screen would show it. */
    static View row(RecyclerView list, int position) {
        // Pending adapter updates run first, then the list is laid out 20000 pixels tall so every
        // row up to that height gets a bound view holder. An out-of-range position gives a null
        // holder, and reading itemView then throws NullPointerException.
        ShadowLooper.idleMainLooper();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View view, int textId) {
        return ((TextView) view.findViewById(textId)).getText().toString();
    }

    static List<String> texts(RecyclerView list, int textId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Each row call lays the whole list out again, so this costs one layout per item.
            texts.add(text(row(list, i), textId));
        }
        return texts;
    }

    static void click(RecyclerView list, int position) {
        row(list, position).performClick();
        // Idling after the tap lets a started activity or posted handler finish before the caller
        // checks.
        ShadowLooper.idleMainLooper();
    }

    static void menu(Activity activity, int itemId) {
        // Idling before lets the toolbar menu be inflated; idling after completes the item's
        // action.
        ShadowLooper.idleMainLooper();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(itemId, 0);
        ShadowLooper.idleMainLooper();
    }

    /** Opens the search box from the toolbar and submits the query. */
    static void search(Activity activity, String query) {
        menu(activity, R.id.action_search);
        EditText box = activity.findViewById(R.id.searchTextView);
        box.setText(query);
        // The editor action stands in for the keyboard's search key. The box exists only after the
        // search menu item has opened it.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ShadowLooper.idleMainLooper();
    }

    /** Swipes the row away through the list's own ItemTouchHelper callback. */
    static void swipe(RecyclerView list, int position) throws Exception {
        View row = row(list, position);
        // The private mCallback field of each ItemTouchHelper decoration is read by reflection,
        // and onSwiped is called directly with LEFT, skipping the drag gesture. A list without
        // such a decoration is left unchanged.
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
                callback.setAccessible(true);
                ((ItemTouchHelper.Callback) callback.get(list.getItemDecorationAt(i)))
                        .onSwiped(list.getChildViewHolder(row), ItemTouchHelper.LEFT);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    static void waitMillis(long millis) {
        // Advances the main looper's clock by the given time and runs the tasks that come due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The text of the Snackbar on screen, or null. */
    static String snackbar(Activity activity) {
        ShadowLooper.idleMainLooper();
        // The snackbar's text view is searched in the whole decor view, and is null when no
        // snackbar is shown.
        TextView text = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /** As AppTestCase.startApp, but keeps the controller so the user can leave and come back. */
    static ActivityController<NavigationActivity> launchApp(int drawerTag) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NavigationActivity.class).putExtra("drawerTag", drawerTag);
        ActivityController<NavigationActivity> app = Robolectric.buildActivity(NavigationActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return app;
    }

    /** The user comes back to the activity from the one it started. */
    static void returnTo(ActivityController<?> activity) {
        // Pausing and then resuming replays the lifecycle of coming back to the activity, so its
        // onResume work runs again.
        activity.pause().resume();
        ShadowLooper.idleMainLooper();
    }

    /** The activity that from started last, which must be of that type. */
    static Intent started(Activity from, Class<? extends Activity> type) {
        // getNextStartedActivity removes the intent it returns, so a second call sees the next
        // one. With none started it is null, and getComponent then throws.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Runs the action on from, then builds the activity it started. */
    static <A extends Activity> A follow(Activity from, Class<A> type, Runnable action) {
        action.run();
        return open(started(from, type), type);
    }

    static <A extends Activity> A open(Intent intent, Class<A> type) {
        A activity = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The text of the last share: the chooser's wrapped ACTION_SEND. */
    static String sharedText(Activity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the wrapped ACTION_SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    static String recordName(RecordDetailActivity detail) {
        // The name is looked up from the content root, because the header is not inside a list.
        return text(detail.findViewById(android.R.id.content), R.id.txtRecordName);
    }
}
