package net.mitazo.butterflies.india;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import net.mitazo.butterflies.india.fragments.RecordListFragment;

/** Browsing the bundled data from the drawer: categories, languages, states, contributors. */
public class BrowseTest extends AppTestCase {

    @Test
    public void categoriesOpenTheirRecordsByStatusAndARecord() {
        NavigationActivity home = startApp(1);
        RecyclerView list = listOf(home.getSupportFragmentManager().findFragmentById(R.id.content_navigation));
        List<String> titles = texts(list, R.id.text1);
        assertEquals(4, titles.size());
        assertTrue(titles.contains("Swallowtails"));

        RecordCategoryDetailActivity detail = follow(home, RecordCategoryDetailActivity.class, () -> click(list, titles.indexOf("Swallowtails")));
        System.out.println("TABS " + detail.findViewById(R.id.tabs));
        RecordListFragment all = (RecordListFragment) detail.getSupportFragmentManager().getFragments().get(0);
        List<String> records = texts(listOf(all), R.id.text1);
        System.out.println("RECORDS " + records);
    }

    static RecyclerView listOf(Fragment fragment) {
        return fragment.getView().findViewById(R.id.item_list);
    }

    static void layout(RecyclerView list) {
        ShadowLooper.idleMainLooper();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
    }

    static List<String> texts(RecyclerView list, int textId) {
        layout(list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            texts.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(textId)).getText().toString());
        }
        return texts;
    }

    static void click(RecyclerView list, int position) {
        layout(list);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Runs the action on from, then builds the activity it started. */
    static <A extends Activity> A follow(Activity from, Class<A> type, Runnable action) {
        action.run();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        A activity = Robolectric.buildActivity(type, next).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }
}
