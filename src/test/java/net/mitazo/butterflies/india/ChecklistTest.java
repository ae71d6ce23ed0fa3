/*
 * Tests the checklist flow across the checklists list in the navigation activity, the
 * CheckListDetailActivity editor and the ChooseRecordActivity species chooser. Robolectric only
 * records the intents that activities start. Each test therefore takes the recorded intent, builds
 * the next activity from it with Robolectric.buildActivity, and passes the activity's result back
 * with receiveResult, as a real result round trip would. Checklists are either seeded with
 * addChecklist or saved through the editor, then checked both on screen and through database().
 * The delete tests advance the main looper by three seconds so that the delayed deletion runs.
 * suggest and pickHotspot drive the hotspot autocomplete field.
 */
package net.mitazo.butterflies.india;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static net.mitazo.butterflies.india.Screens.click;
import static net.mitazo.butterflies.india.Screens.listOf;
import static net.mitazo.butterflies.india.Screens.row;
import static net.mitazo.butterflies.india.Screens.sharedText;
import static net.mitazo.butterflies.india.Screens.shown;
import static net.mitazo.butterflies.india.Screens.swipe;
import static net.mitazo.butterflies.india.Screens.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.mitazo.butterflies.india.model.Checklist;
import net.mitazo.butterflies.india.model.RecordSummary;

/** Issue 7: the checklists list, the checklist editor and the species chooser. */
public class ChecklistTest extends AppTestCase {

    @Test
    public void aChecklistSavedThroughTheEditorAppearsInTheListAndAtItsLocation() throws Exception {
        NavigationActivity navigation = startApp(6);
        RecyclerView list = listOf(shown(navigation));
        // The checklists list starts empty, so the single row later can only come from this
        // editor.
        assertEquals(0, list.getAdapter().getItemCount());

        navigation.findViewById(R.id.float_button).performClick();
        Intent editorIntent = shadowOf(navigation).getNextStartedActivity();
        assertEquals(CheckListDetailActivity.class.getName(), editorIntent.getComponent().getClassName());
        // The editor is built from the recorded intent, so it gets exactly the extras that the
        // list screen sent.
        CheckListDetailActivity editor = Robolectric.buildActivity(CheckListDetailActivity.class, editorIntent).setup().get();

        // Every field is filled before species are added. The date picker counts months from zero,
        // so the 4 passed below is the fifth month, which the row text asserts later.
        pickHotspot(editor, "Lalbagh");
        ((EditText) editor.findViewById(R.id.checklist_detail_comments)).setText("Morning walk");
        ((DatePicker) editor.findViewById(R.id.DatePicker)).updateDate(2024, 4, 1);
        ((TimePicker) editor.findViewById(R.id.TimePicker)).setHour(6);
        ((TimePicker) editor.findViewById(R.id.TimePicker)).setMinute(45);
        editor.findViewById(R.id.checklist_detail_add_species).performClick();
        Intent chooserIntent = shadowOf(editor).getNextStartedActivity();
        // The chooser is likewise built from the intent that the editor started.
        ChooseRecordActivity chooser = Robolectric.buildActivity(ChooseRecordActivity.class, chooserIntent).setup().get();
        ((EditText) chooser.findViewById(R.id.search)).setText("Tiger");
        // Idling the main looper lets work posted by the text change run before the results are
        // read.
        ShadowLooper.idleMainLooper();
        RecyclerView results = chooser.findViewById(R.id.item_list);
        assertEquals(2, results.getAdapter().getItemCount());
        click(results, 0);
        click(results, 1);
        assertTrue(shadowOf(chooser).clickMenuItem(R.id.action_save));
        assertTrue(chooser.isFinishing());
        // The chooser's result intent is handed to the editor under the same intent that started
        // the chooser, as the system would do on return.
        shadowOf(editor).receiveResult(chooserIntent, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        LinearLayout species = editor.findViewById(R.id.checklist_detail_species);
        // The editor adds one row per species picked in the chooser.
        assertEquals(2, species.getChildCount());

        editor.findViewById(R.id.checklist_detail_save).performClick();
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // The editor's OK result is delivered to the navigation activity, and that delivery leads
        // to the success toast and the refreshed list checked below.
        shadowOf(navigation).receiveResult(editorIntent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        ShadowLooper.idleMainLooper();

        assertEquals(navigation.getString(R.string.message_checklist_add_success), ShadowToast.getTextOfLatestToast());
        assertEquals(1, list.getAdapter().getItemCount());
        View row = row(list, 0);
        assertEquals("Lalbagh Botanical Garden", text(row, R.id.text1));
        // The replace turns a narrow no-break space, which some locale data puts before AM or PM,
        // into a plain space. This keeps the assertion independent of the platform's time format.
        assertEquals("1-May-2024 6:45 AM (2 species)", text(row, R.id.text2).replace('\u202f', ' '));

        LocationDetailActivity location = Robolectric.buildActivity(LocationDetailActivity.class,
                new Intent(app(), LocationDetailActivity.class).putExtra("key", "L1002")).setup().get();
        RecyclerView checklists = location.findViewById(R.id.item_list);
        assertEquals(1, checklists.getAdapter().getItemCount());
        assertEquals("2 species", text(row(checklists, 0), R.id.text2));
    }

    @Test
    public void theListShowsEachChecklistFindsThemByHotspotAndSharesItsSpecies() throws Exception {
        // addChecklist takes a hotspot id, a date and time, then the record ids of the species,
        // and returns the new checklist id.
        addChecklist("L1001", "2024-05-01 08:00:00", "3", "5");
        addChecklist("L1002", "2024-06-02 07:30:00", "2");
        NavigationActivity navigation = startApp(6);
        RecyclerView list = listOf(shown(navigation));

        assertEquals(2, list.getAdapter().getItemCount());
        // The list is newest first, so the L1002 checklist is at row 0 although it was added
        // second.
        View newest = row(list, 0);
        assertEquals("Lalbagh Botanical Garden", text(newest, R.id.text1));
        // The text ends with the species count, and the single record id passed for L1002 gives "1
        // species".
        assertEquals("2-Jun-2024 7:30 AM (1 species)", text(newest, R.id.text2).replace('\u202f', ' '));

        shadowOf(navigation).clickMenuItem(R.id.action_search);
        EditText query = navigation.findViewById(R.id.searchTextView);
        query.setText("Sanjay");
        // The search runs on the IME search action and not on every keystroke.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(1, list.getAdapter().getItemCount());
        View row = row(list, 0);
        assertEquals("Sanjay Gandhi National Park", text(row, R.id.text1));

        row.findViewById(R.id.share).performClick();
        String shared = sharedText(navigation);
        assertTrue(shared, shared.startsWith("Checklist: Sanjay Gandhi National Park (1-May-2024 8:00"));
        // The shared text numbers the species and adds a total line.
        assertTrue(shared, shared.contains("\n1. Common Crow (") && shared.contains("\n2. Common Jezebel ("));
        assertTrue(shared, shared.contains("Total species: 2"));
    }

    @Test
    public void theSharedTextFollowsTheRowWhenTheListChanges() throws Exception {
        addChecklist("L1001", "2024-05-01 08:00:00", "3");
        addChecklist("L1002", "2024-06-02 07:30:00", "2");
        NavigationActivity navigation = startApp(6);
        RecyclerView list = listOf(shown(navigation));

        row(list, 0).findViewById(R.id.share).performClick();
        assertTrue(sharedText(navigation).startsWith("Checklist: Lalbagh Botanical Garden"));
        shadowOf(navigation).clickMenuItem(R.id.action_search);
        EditText query = navigation.findViewById(R.id.searchTextView);
        query.setText("Sanjay");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // After the search, row 0 holds a different checklist. The share must use the checklist
        // now bound to the row, not the one bound when the row was first shown.
        row(list, 0).findViewById(R.id.share).performClick();

        assertTrue(sharedText(navigation).startsWith("Checklist: Sanjay Gandhi National Park"));
    }

    @Test
    public void aSwipedChecklistIsMarkedDeletedAfterTheDelayUnlessUndone() throws Exception {
        long kept = addChecklist("L1001", "2024-05-01 08:00:00", "3");
        long deleted = addChecklist("L1002", "2024-06-02 07:30:00", "2");
        NavigationActivity navigation = startApp(6);
        RecyclerView list = listOf(shown(navigation));

        // Both rows are swiped, and a swiped row stays in place showing its undo view until the
        // delay ends.
        swipe(list, 0);
        swipe(list, 1);
        View undo = row(list, 1).findViewById(R.id.undoView);
        assertEquals(View.VISIBLE, undo.getVisibility());
        undo.performClick();
        // Undo restores row 1, the older checklist. Three seconds of looper time then let the
        // pending delete of row 0 run.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Sanjay Gandhi National Park", text(row(list, 0), R.id.text1));
        List<Checklist> left = database().getGroups();
        assertEquals(1, left.size());
        assertEquals(kept, left.get(0).getId());
        // The row stays in the user database marked deleted, so the next sync can send the deletion.
        assertEquals(Arrays.asList(String.valueOf(deleted)), database().getDeletedChecklistIds());
    }

    @Test
    public void aChecklistSwipedJustBeforeASearchIsStillDeleted() throws Exception {
        addChecklist("L1001", "2024-05-01 08:00:00", "3");
        long deleted = addChecklist("L1002", "2024-06-02 07:30:00", "2");
        NavigationActivity navigation = startApp(6);
        RecyclerView list = listOf(shown(navigation));

        // The search starts before the delete delay ends. The swiped checklist must still be
        // deleted, not lost when the list is rebuilt.
        swipe(list, 0);
        Screens.search(navigation, "Sanjay");
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

        assertEquals("Sanjay Gandhi National Park", text(row(list, 0), R.id.text1));
        assertEquals(Arrays.asList(String.valueOf(deleted)), database().getDeletedChecklistIds());
    }

    @Test
    public void anOpenedChecklistIsUpdatedInPlaceKeepingItsDate() throws Exception {
        long id = addChecklist("L1003", "2024-05-01 08:15:00", "3", "5");
        NavigationActivity navigation = startApp(6);
        RecyclerView list = listOf(shown(navigation));

        click(list, 0);
        Intent editorIntent = shadowOf(navigation).getNextStartedActivity();
        // The list passes the checklist id as the "key" extra, and that extra puts the editor into
        // edit mode.
        assertEquals(String.valueOf(id), editorIntent.getStringExtra("key"));
        CheckListDetailActivity editor = Robolectric.buildActivity(CheckListDetailActivity.class, editorIntent).setup().get();
        assertEquals(editor.getString(R.string.checklist_detail_title_edit), editor.getSupportActionBar().getTitle());
        assertEquals("Bannerghatta Biological Park", ((TextView) editor.findViewById(R.id.checklist_detail_hotspot)).getText().toString());
        LinearLayout species = editor.findViewById(R.id.checklist_detail_species);
        // The seeded checklist has two species.
        assertEquals(2, species.getChildCount());
        // Common Crow goes from 1 to 2; Common Jezebel (count 1) is removed with "-".
        species.getChildAt(0).findViewById(R.id.checklist_detail_species_plus).performClick();
        // Removing the row that holds one item and keeping record 5 shows that the species rows
        // are not in the order passed to addChecklist, where "3" came first.
        species.getChildAt(1).findViewById(R.id.checklist_detail_species_minus).performClick();
        editor.findViewById(R.id.checklist_detail_save).performClick();
        assertTrue(editor.isFinishing());
        shadowOf(navigation).receiveResult(editorIntent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        ShadowLooper.idleMainLooper();

        assertEquals(navigation.getString(R.string.message_checklist_update_success), ShadowToast.getTextOfLatestToast());
        assertEquals(1, list.getAdapter().getItemCount());
        Checklist saved = database().getGroups().get(0);
        // The update keeps the same id, so the checklist is changed in place and not saved as a
        // new one.
        assertEquals(id, saved.getId());
        // The stored date is passed as the failure message, so a failing run shows the actual
        // value.
        assertTrue(saved.getObservationDate(), saved.getObservationDate().startsWith("2024-05-01 08:15"));
        List<RecordSummary> items = database().getGroupItems(String.valueOf(id));
        assertEquals(1, items.size());
        assertEquals("5", items.get(0).getRecordId());
        // Only record 5 is left, and the plus click has raised its count to 2.
        assertEquals(2, items.get(0).getCount());
    }

    @Test
    public void theEditorSavesOnlyWithAPickedHotspotAndSomeSpecies() throws Exception {
        CheckListDetailActivity editor = Robolectric.buildActivity(CheckListDetailActivity.class,
                new Intent(app(), CheckListDetailActivity.class)).setup().get();
        assertEquals(editor.getString(R.string.checklist_detail_title_new), editor.getSupportActionBar().getTitle());

        ListPopupWindow suggestions = suggest(editor, "Bengaluru");
        // "Bengaluru" matches hotspots by their area line, shown as the second text of each
        // suggestion, not by their names.
        assertEquals(2, suggestions.getListView().getCount());
        View second = suggestions.getListView().getChildAt(1);
        assertEquals("Lalbagh Botanical Garden", text(second, android.R.id.text1));
        assertEquals("Bengaluru Urban, IN-KA", text(second, android.R.id.text2));
        suggestions.performItemClick(1);
        editor.findViewById(R.id.checklist_detail_save).performClick();
        // With a picked hotspot but no species, saving is refused with the "need species" message.
        assertEquals(editor.getString(R.string.checklist_detail_need_species), ShadowToast.getTextOfLatestToast());

        // Typing drops the picked hotspot, even when the text names one.
        ((AutoCompleteTextView) editor.findViewById(R.id.checklist_detail_hotspot)).setText("Lalbagh Botanical Garden");
        editor.findViewById(R.id.checklist_detail_save).performClick();
        // The hotspot check replies this time, with the "choose hotspot" message.
        assertEquals(editor.getString(R.string.checklist_detail_choose_hotspot), ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
        // Neither attempt finishes the editor or writes a checklist.
        assertTrue(database().getGroups().isEmpty());
    }

    @Test
    public void theChooserSearchesFromThreeLettersAndKeepsAListOfDistinctPicks() throws Exception {
        ChooseRecordActivity chooser = Robolectric.buildActivity(ChooseRecordActivity.class).setup().get();
        EditText search = chooser.findViewById(R.id.search);
        RecyclerView results = chooser.findViewById(R.id.item_list);
        RecyclerView picked = chooser.findViewById(R.id.recycler_view);

        search.setText("Ti");
        // Two letters start no search, so the results stay empty.
        assertEquals(0, results.getAdapter().getItemCount());
        search.setText("Tiger");
        assertEquals(2, results.getAdapter().getItemCount());
        click(results, 0);
        click(results, 0);
        // A second click on an already picked result only shows a toast and adds nothing.
        assertEquals("Record already selected.", ShadowToast.getTextOfLatestToast());
        click(results, 1);
        assertEquals(2, picked.getAdapter().getItemCount());
        // The title shows the picked count against a limit of 20.
        assertEquals("2/20 selected", chooser.getSupportActionBar().getTitle());

        // A long click on a picked row removes it, and the title count follows.
        row(picked, 0).performLongClick();
        assertEquals(1, picked.getAdapter().getItemCount());
        assertEquals("1/20 selected", chooser.getSupportActionBar().getTitle());

        chooser.onBackPressed();
        assertFalse(chooser.isFinishing());
        // Back with picks still held opens a dialog and does not finish the chooser.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        row(picked, 0).performLongClick();
        // Removing the last pick hides the picked list, after which back finishes at once.
        assertEquals(View.GONE, picked.getVisibility());
        chooser.onBackPressed();
        assertTrue(chooser.isFinishing());
    }

    // --- helpers ---

    /** Types into the hotspot field and opens the suggestions that the typed text brings. */
    private static ListPopupWindow suggest(CheckListDetailActivity editor, String typed) throws Exception {
        // Types into the hotspot field, waits for suggestions and returns the shown popup, so a
        // test can read and click its rows.
        final AutoCompleteTextView field = editor.findViewById(R.id.checklist_detail_hotspot);
        // The field is focused before the text is set, as it would be while a user types.
        field.requestFocus();
        field.setText(typed);
        // A Filter works on a background thread, so the helper polls until the adapter has
        // suggestions before it shows the drop-down.
        waitFor(() -> field.getAdapter().getCount() > 0);
        field.showDropDown();
        // The short idle lets the popup lay out its list rows, so getChildAt returns views.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // AutoCompleteTextView has no public getter for its popup, so the private mPopup field is
        // read by reflection.
        Field popup = AutoCompleteTextView.class.getDeclaredField("mPopup");
        popup.setAccessible(true);
        return (ListPopupWindow) popup.get(field);
    }

    /** Types part of a hotspot's name and picks the first suggestion, as a user does. */
    private static void pickHotspot(CheckListDetailActivity editor, String typed) throws Exception {
        // Index 0 is the first suggestion for the typed text.
        suggest(editor, typed).performItemClick(0);
    }
}
