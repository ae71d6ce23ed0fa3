package net.mitazo.butterflies.india;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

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
        RecyclerView list = listOf(shown(home));
        List<String> titles = texts(list, R.id.text1);
        System.out.println("CATS " + titles + texts(list, R.id.thumbText));

        RecordCategoryDetailActivity detail = follow(home, RecordCategoryDetailActivity.class, () -> click(list, titles.indexOf("Swallowtails")));
        TabLayout tabs = detail.findViewById(R.id.tabs);
        List<String> tabTitles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) tabTitles.add(tabs.getTabAt(i).getText().toString());
        System.out.println("TABS " + tabTitles);
        RecordListFragment all = (RecordListFragment) detail.getSupportFragmentManager().getFragments().get(0);
        RecyclerView records = listOf(all);
        System.out.println("RECORDS " + texts(records, R.id.text1));
        Toolbar tb = detail.findViewById(R.id.toolbar);
        for (int i = 0; i < tb.getMenu().size(); i++) System.out.println("MENU " + tb.getMenu().getItem(i));
        menu(detail, R.id.action_list_toggle);
        System.out.println("GRID " + all.getView().findViewById(R.id.item_grid).getVisibility() + " " + records.getVisibility());
        search(detail, "Lime");
        System.out.println("SEARCH " + texts(records, R.id.text1));
        row(records, 0).findViewById(R.id.icon).performClick();
        System.out.println("FAV " + database().getIdList());
        RecordDetailActivity record = follow(detail, RecordDetailActivity.class, () -> click(records, 0));
        System.out.println("REC " + ((TextView) record.findViewById(R.id.txtRecordName)).getText());
    }

    @Test
    public void languagesOpenTheirRegionalNamesAndARecordByName() {
        NavigationActivity home = startApp(3);
        RecyclerView list = listOf(shown(home));
        List<String> languages = texts(list, R.id.primaryText);
        System.out.println("LANGS " + languages + texts(list, R.id.secondaryText2));
        LanguageDetailActivity detail = follow(home, LanguageDetailActivity.class, () -> click(list, 0));
        RecyclerView names = listOf(detail.getSupportFragmentManager().findFragmentById(R.id.language_detail_container));
        System.out.println("NAMES " + texts(names, R.id.text1) + texts(names, R.id.text2));
        search(detail, texts(names, R.id.text1).get(0));
        System.out.println("NAMES " + texts(names, R.id.text1) + texts(names, R.id.text2));
        RecordDetailActivity record = follow(detail, RecordDetailActivity.class, () -> click(names, 0));
        System.out.println("REC " + ((TextView) record.findViewById(R.id.txtRecordName)).getText());
    }

    @Test
    public void statesAreGroupedAndOpenARecordByName() {
        NavigationActivity home = startApp(4);
        RecyclerView list = listOf(shown(home));
        System.out.println("STATES " + texts(list, R.id.text1));
        search(home, "a");
        System.out.println("STATES " + texts(list, R.id.text1));
        RecordDetailActivity record = follow(home, RecordDetailActivity.class, () -> click(list, 1));
        System.out.println("REC " + ((TextView) record.findViewById(R.id.txtRecordName)).getText());
    }

    @Test
    public void contributorsOpenTheirRecords() {
        NavigationActivity home = startApp(8);
        RecyclerView list = listOf(shown(home));
        System.out.println("CONTRIB " + texts(list, R.id.primaryText) + texts(list, R.id.secondaryText1) + texts(list, R.id.secondaryText2));
        ContributorDetailActivity detail = follow(home, ContributorDetailActivity.class, () -> click(list, 2));
        RecyclerView records = detail.findViewById(R.id.contributor_detail_list);
        System.out.println("CREC " + texts(records, R.id.contributor_detail_item_title) + ((TextView) detail.findViewById(R.id.contributor_detail_name)).getText());
        RecordDetailActivity record = follow(detail, RecordDetailActivity.class, () -> click(records, 0));
        System.out.println("REC " + ((TextView) record.findViewById(R.id.txtRecordName)).getText());
    }

    static Fragment shown(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_navigation);
    }

    static RecyclerView listOf(Fragment fragment) {
        return fragment.getView().findViewById(R.id.item_list);
    }

    static void layout(RecyclerView list) {
        ShadowLooper.idleMainLooper();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
    }

    static View row(RecyclerView list, int position) {
        layout(list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static List<String> texts(RecyclerView list, int textId) {
        layout(list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            texts.add(((TextView) row(list, i).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    static void click(RecyclerView list, int position) {
        row(list, position).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void menu(Activity activity, int itemId) {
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
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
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
