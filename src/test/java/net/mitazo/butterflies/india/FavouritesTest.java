/*
 * Tests the user's own lists: favourites in the navigation activity, favourite removal from a
 * record's detail screen, and the observed-species screen built from checklist species. Data is
 * seeded through database() before the screens open, and each test checks both the shown rows and
 * the stored saved ids. Swipe removal is delayed and can be undone, so the tests wait three
 * seconds before they read the outcome. The settings test writes the search preferences before any
 * screen opens.
 */
package net.mitazo.butterflies.india;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static net.mitazo.butterflies.india.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;

import net.mitazo.butterflies.india.model.Checklist;
import net.mitazo.butterflies.india.model.RecordSummary;

/** The user's own lists: favourites and the species of their checklists. */
public class FavouritesTest extends AppTestCase {

    @Test
    public void favouritesAreSearchedAndSwipedAwayWithUndo() throws Exception {
        database().addToSaved("2");
        database().addToSaved("5");
        NavigationActivity home = startApp(2);
        RecyclerView favourites = listOf(shown(home));
        // Saved ids "2" and "5" show as the two names below.
        assertEquals(asList("Blue Tiger", "Common Crow"), texts(favourites, R.id.text1));
        search(home, "Crow");
        assertEquals(singletonList("Common Crow"), texts(favourites, R.id.text1));
        // Back leaves the search, so the full list is shown again for the swipes.
        home.onBackPressed();

        swipe(favourites, 0);
        assertEquals(View.VISIBLE, row(favourites, 0).findViewById(R.id.undoView).getVisibility());
        row(favourites, 0).findViewById(R.id.undoView).performClick();
        waitMillis(3000);
        // Undo followed by the full delay leaves both favourites in place.
        assertEquals(asList("Blue Tiger", "Common Crow"), texts(favourites, R.id.text1));

        swipe(favourites, 0);
        waitMillis(3000);
        assertEquals(singletonList("Common Crow"), texts(favourites, R.id.text1));
        // A swipe without undo removes the favourite from the list and from the stored ids once
        // the delay ends.
        assertEquals(singletonList("5"), database().getIdList());

        swipe(favourites, 0);
        waitMillis(3000);
        search(home, "Tiger");
        // The last favourite is removed too, and a search afterwards does not bring removed
        // favourites back.
        assertEquals(Collections.emptyList(), texts(favourites, R.id.text1));
    }

    @Test
    public void aFavouriteRemovedInItsDetailLeavesTheList() {
        database().addToSaved("2");
        database().addToSaved("5");
        NavigationActivity home = startApp(2);
        RecyclerView favourites = listOf(shown(home));
        click(favourites, 0);
        // The favourite row opens its detail for a result, so the intent is taken from the list of
        // activities started for a result.
        ShadowActivity.IntentForResult opened = shadowOf(home).getNextStartedActivityForResult();
        RecordDetailActivity detail = open(opened.intent, RecordDetailActivity.class);

        detail.findViewById(R.id.float_menu_item1).performClick();
        detail.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        Intent result = shadowOf(detail).getResultIntent();
        // The result carries the id of the removed favourite under "removeRecordId".
        assertEquals("2", result.getStringExtra("removeRecordId"));

        shadowOf(home).receiveResult(opened.intent, Activity.RESULT_OK, result);
        // Delivering that result drops the row without a reload of the screen.
        assertEquals(singletonList("Common Crow"), texts(favourites, R.id.text1));
        assertEquals(singletonList("5"), database().getIdList());
    }

    @Test
    public void observedSpeciesAreThoseOfTheChecklistsByStatus() {
        database().insertGroup(new Checklist(-1, "", "L1001", "2024-05-01 08:00:00", ""),
                asList(new RecordSummary(-1, "3", "Common Jezebel", "", 2, "", true),
                        new RecordSummary(-1, "4", "Plain Tiger", "", 1, "", true)));
        // The observed-species activity is opened from the navigation activity and built from the
        // intent it started.
        NavigationActivity home = startApp(17);
        ObservedSpeciesListActivity observed = open(started(home, ObservedSpeciesListActivity.class), ObservedSpeciesListActivity.class);
        assertEquals(asList("All", "Near Threatened", "Vulnerable", "Endangered", "Critically Endangered"), tabTitles(observed, R.id.tabs));
        RecyclerView all = listOf(page(observed, R.id.viewpager, 0));
        // Only species of stored checklists are listed, one row per species.
        assertEquals(asList("Common Jezebel", "Plain Tiger"), texts(all, R.id.text1));

        search(observed, "Tiger");
        assertEquals(singletonList("Plain Tiger"), texts(all, R.id.text1));
        // Back leaves the search before the tab switch.
        observed.onBackPressed();
        selectTab(observed, R.id.viewpager, 1);
        // Tab 1 holds the first status, and only one of the two observed species has it.
        assertEquals(singletonList("Common Jezebel"), texts(listOf(page(observed, R.id.viewpager, 1)), R.id.text1));
    }

    @Test
    public void observedSpeciesSearchFiltersTheShownListAfterARotation() {
        addChecklist("L1001", "2024-05-01 08:00:00", "3", "4");
        ActivityController<ObservedSpeciesListActivity> observed = Robolectric.buildActivity(ObservedSpeciesListActivity.class).setup();
        // recreate rebuilds the activity as a rotation would, and the search below must act on the
        // list shown after that.
        observed.recreate();

        search(observed.get(), "Tiger");
        // The list is found inside the view pager, so it is the fragment view now attached.
        RecyclerView shown = observed.get().findViewById(R.id.viewpager).findViewById(R.id.item_list);
        assertEquals(singletonList("Plain Tiger"), texts(shown, R.id.text1));
    }

    @Test
    public void favouriteAndObservedSearchesFollowTheSearchFieldAndMatchModeSettings() {
        database().addToSaved("1");
        database().addToSaved("6");
        database().insertGroup(new Checklist(-1, "", "L1001", "2024-05-01 08:00:00", ""),
                asList(new RecordSummary(-1, "1", "Common Mormon", "", 1, "", true)));
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("searchfield", "scientific").putString("searchcondition", "ends_with").commit();

        NavigationActivity home = startApp(2);
        RecyclerView favourites = listOf(shown(home));
        // With a scientific-name, "ends_with" search, the species epithet matches the end of a
        // favourite's scientific name.
        search(home, "demoleus");
        assertEquals(singletonList("Lime Butterfly"), texts(favourites, R.id.text1));
        search(home, "Papilio");
        // The genus is at the start of the name, so it does not match an "ends_with" search.
        assertEquals(Collections.emptyList(), texts(favourites, R.id.text1));

        ObservedSpeciesListActivity observed = open(new Intent(app(), ObservedSpeciesListActivity.class), ObservedSpeciesListActivity.class);
        RecyclerView all = listOf(page(observed, R.id.viewpager, 0));
        search(observed, "polytes");
        assertEquals(singletonList("Common Mormon"), texts(all, R.id.text1));
        search(observed, "demoleus");
        // "demoleus" matches a saved favourite but no observed species, so the observed screen
        // shows nothing for it.
        assertEquals(Collections.emptyList(), texts(all, R.id.text1));
    }
}
