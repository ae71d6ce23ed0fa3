package net.mitazo.butterflies.india;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import net.mitazo.butterflies.india.model.Checklist;
import net.mitazo.butterflies.india.model.RecordSummary;

/** Issue 7: the checklists list, the checklist editor and the species chooser. */
public class ChecklistTest extends AppTestCase {

    @Test
    public void aChecklistSavedThroughTheEditorAppearsInTheListAndAtItsLocation() throws Exception {
        NavigationActivity navigation = startApp(6);
        RecyclerView list = listOf(navigation);
        assertEquals(0, list.getAdapter().getItemCount());

        navigation.findViewById(R.id.float_button).performClick();
        Intent editorIntent = shadowOf(navigation).getNextStartedActivity();
        assertEquals(CheckListDetailActivity.class.getName(), editorIntent.getComponent().getClassName());
        CheckListDetailActivity editor = Robolectric.buildActivity(CheckListDetailActivity.class, editorIntent).setup().windowFocusChanged(true).get();

        pickHotspot(editor, "Lalbagh");
        ((EditText) editor.findViewById(R.id.checklist_detail_comments)).setText("Morning walk");
        editor.findViewById(R.id.checklist_detail_add_species).performClick();
        Intent chooserIntent = shadowOf(editor).getNextStartedActivity();
        ChooseRecordActivity chooser = Robolectric.buildActivity(ChooseRecordActivity.class, chooserIntent).setup().get();
        ((EditText) chooser.findViewById(R.id.search)).setText("Tiger");
        ShadowLooper.idleMainLooper();
        RecyclerView results = chooser.findViewById(R.id.item_list);
        assertEquals(2, results.getAdapter().getItemCount());
        clickRow(results, 0);
        clickRow(results, 1);
        assertTrue(shadowOf(chooser).clickMenuItem(R.id.action_save));
        assertTrue(chooser.isFinishing());
        shadowOf(editor).receiveResult(chooserIntent, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        LinearLayout species = editor.findViewById(R.id.checklist_detail_species);
        assertEquals(2, species.getChildCount());

        editor.findViewById(R.id.checklist_detail_save).performClick();
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        shadowOf(navigation).receiveResult(editorIntent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        ShadowLooper.idleMainLooper();

        assertEquals(navigation.getString(R.string.message_checklist_add_success), ShadowToast.getTextOfLatestToast());
        assertEquals(1, list.getAdapter().getItemCount());
        View row = rowAt(list, 0);
        assertEquals("Lalbagh Botanical Garden", ((TextView) row.findViewById(R.id.text1)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.text2)).getText().toString().endsWith("(2 species)"));

        LocationDetailActivity location = Robolectric.buildActivity(LocationDetailActivity.class,
                new Intent(app(), LocationDetailActivity.class).putExtra("key", "L1002")).setup().get();
        RecyclerView checklists = location.findViewById(R.id.item_list);
        assertEquals(1, checklists.getAdapter().getItemCount());
        assertEquals("2 species", ((TextView) rowAt(checklists, 0).findViewById(R.id.text2)).getText().toString());
    }

    // --- helpers ---

    private static RecyclerView listOf(NavigationActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.content_navigation);
        return fragment.getView().findViewById(R.id.item_list);
    }

    private static View rowAt(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void clickRow(RecyclerView list, int position) {
        rowAt(list, position).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Types part of a hotspot's name and picks the first suggestion, as a user does. */
    private static void pickHotspot(CheckListDetailActivity editor, String typed) throws Exception {
        final AutoCompleteTextView field = editor.findViewById(R.id.checklist_detail_hotspot);
        field.requestFocus();
        field.setText(typed);
        waitFor(() -> field.getAdapter().getCount() > 0);
        field.showDropDown();
        System.out.println("DBG popup=" + field.isPopupShowing() + " count=" + field.getAdapter().getCount() + " focus=" + field.hasFocus() + " wf=" + field.hasWindowFocus());
        field.setListSelection(0);
        field.performCompletion();
    }
}
