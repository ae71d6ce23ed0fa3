/*
 * Drives the browsing screens under Robolectric and checks what the bundled data puts on screen.
 * Each test starts the app or opens an activity, reads the text of RecyclerView rows, clicks
 * through to detail activities and asserts titles, counts, visibility and the started activity.
 * Order within a test matters, because a search narrows the same adapter that later assertions
 * read, and back is pressed to leave a search before a tab is switched. The favourite and settings
 * tests write to the user database and the default shared preferences, then read the effect back
 * from the shown lists.
 */
package net.mitazo.butterflies.india;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static net.mitazo.butterflies.india.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import java.util.Collections;
import java.util.List;

/** Browsing the bundled data from the drawer: categories, languages, states and contributors. */
public class BrowseTest extends AppTestCase {

    @Test
    public void categoriesOpenTheirRecordsByStatusAndARecord() {
        NavigationActivity home = startApp(1);
        RecyclerView categories = listOf(shown(home));
        assertEquals(asList("Butterflies", "Swallowtails", "Brush-foots", "Whites and Yellows"), texts(categories, R.id.text1));
        // The labels check plural forms: a count of one reads "1 butterfly" and any other count
        // reads "N butterflies". The first row's 6 equals the 2 + 3 + 1 of the other rows.
        assertEquals(asList("6 butterflies", "2 butterflies", "3 butterflies", "1 butterfly"), texts(categories, R.id.thumbText));

        // follow returns the activity that the click starts. Row 1 is the second category in the
        // list above.
        RecordCategoryDetailActivity swallowtails = follow(home, RecordCategoryDetailActivity.class, () -> click(categories, 1));
        // The first tab holds every record of the category, and each later tab holds one
        // conservation status.
        assertEquals(asList("All", "Near Threatened", "Vulnerable", "Endangered", "Critically Endangered"), tabTitles(swallowtails, R.id.tabs));
        View all = page(swallowtails, R.id.viewpager, 0).getView();
        RecyclerView grid = all.findViewById(R.id.item_grid);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(asList("Common Mormon", "Lime Butterfly"), texts(grid, R.id.text1));

        // The toggle swaps which of the two views inside the same page is visible, so both are
        // found under the page's root view.
        menu(swallowtails, R.id.action_list_toggle);
        RecyclerView list = all.findViewById(R.id.item_list);
        assertEquals(View.GONE, grid.getVisibility());
        assertEquals(View.VISIBLE, list.getVisibility());
        // The search filters the list view, which is now the one shown.
        search(swallowtails, "Lime");
        assertEquals(singletonList("Lime Butterfly"), texts(list, R.id.text1));

        // Back is pressed to leave the search before the tab switch, and the later steps still
        // read this activity's pages.
        swallowtails.onBackPressed();
        // Index 3 in the titles above is "Endangered", so this grid should hold only that status.
        selectTab(swallowtails, R.id.viewpager, 3);
        RecyclerView endangered = page(swallowtails, R.id.viewpager, 3).getView().findViewById(R.id.item_grid);
        assertEquals(singletonList("Common Mormon"), texts(endangered, R.id.text1));
        RecordDetailActivity record = follow(swallowtails, RecordDetailActivity.class, () -> click(endangered, 0));
        assertEquals("Common Mormon", recordName(record));
    }

    @Test
    public void languagesOpenTheirRegionalNamesAndARecordByName() {
        NavigationActivity home = startApp(3);
        RecyclerView languages = listOf(shown(home));
        assertEquals(asList("Assamese", "Bengali", "Malayalam", "Marathi", "Tamil"), texts(languages, R.id.primaryText));
        // Counts are labelled "names", one per regional name that the language holds.
        assertEquals(asList("2 names", "3 names", "6 names", "4 names", "3 names"), texts(languages, R.id.secondaryText2));

        LanguageDetailActivity assamese = follow(home, LanguageDetailActivity.class, () -> click(languages, 0));
        assertEquals("Assamese", assamese.getSupportActionBar().getTitle());
        RecyclerView names = listOf(assamese.getSupportFragmentManager().findFragmentById(R.id.language_detail_container));
        // text2 holds the record's common name. The regional name in text1 is read from the screen
        // and not written out, so the search below uses whatever script the data holds.
        assertEquals(asList("Blue Tiger", "Plain Tiger"), texts(names, R.id.text2));
        String blueTiger = texts(names, R.id.text1).get(0);
        search(assamese, blueTiger);
        assertEquals(singletonList(blueTiger), texts(names, R.id.text1));

        RecordDetailActivity record = follow(assamese, RecordDetailActivity.class, () -> click(names, 0));
        assertEquals("Blue Tiger", recordName(record));
    }

    @Test
    public void statesListUnderTheirHeadersAndOpenARecordByName() {
        NavigationActivity home = startApp(4);
        RecyclerView states = listOf(shown(home));
        // The group headers "States" and "Union Territories" are rows of the same list as the
        // entries under them.
        assertEquals(asList("States", "Gujarat", "Karnataka", "Kerala", "Maharashtra", "Rajasthan",
                "Union Territories", "Andaman and Nicobar Islands", "Delhi", "Puducherry"), texts(states, R.id.text1));

        search(home, "Gujarat");
        // The search keeps the header of the matching entry's group and drops the other group's
        // header.
        assertEquals(asList("States", "Gujarat"), texts(states, R.id.text1));
        // The secondary text of a state row names the record it opens.
        assertEquals("Lime Butterfly", text(row(states, 1), R.id.text2));
        RecordDetailActivity record = follow(home, RecordDetailActivity.class, () -> click(states, 1));
        assertEquals("Lime Butterfly", recordName(record));
    }

    @Test
    public void contributorsOpenTheirRecords() {
        NavigationActivity home = startApp(8);
        RecyclerView contributors = listOf(shown(home));
        assertEquals(asList("Alex Rowan", "Sam Rowan", "Priya Nair", "Rohan Kulkarni", "Meera Iyer"), texts(contributors, R.id.primaryText));
        assertEquals(asList("Rivertown", "Rivertown", "Kochi", "Pune", "Bengaluru"), texts(contributors, R.id.secondaryText1));
        // Only the row at position 2 is checked for the medal and for its "4 butterflies" count.
        assertEquals(View.VISIBLE, row(contributors, 2).findViewById(R.id.medal).getVisibility());
        assertEquals("4 butterflies", text(row(contributors, 2), R.id.secondaryText2));

        ContributorDetailActivity priya = follow(home, ContributorDetailActivity.class, () -> click(contributors, 2));
        assertEquals("Priya Nair", text(priya.findViewById(android.R.id.content), R.id.contributor_detail_name));
        assertEquals("Kochi, Kerala", text(priya.findViewById(android.R.id.content), R.id.contributor_detail_place));
        RecyclerView records = priya.findViewById(R.id.contributor_detail_list);
        List<String> titles = texts(records, R.id.contributor_detail_item_title);
        // The detail list holds as many records as the count shown on the contributor's row.
        assertEquals(4, titles.size());

        RecordDetailActivity record = follow(priya, RecordDetailActivity.class, () -> click(records, 0));
        assertEquals(titles.get(0), recordName(record));
    }

    @Test
    public void creatorsShowTheirBadgeAndOpenNothing() {
        NavigationActivity home = startApp(8);
        RecyclerView contributors = listOf(shown(home));
        // Row 0 is a creator, whose badge replaces the record count.
        View creator = row(contributors, 0);
        assertEquals(View.VISIBLE, creator.findViewById(R.id.creator).getVisibility());
        assertEquals(View.GONE, creator.findViewById(R.id.secondaryText2).getVisibility());
        click(contributors, 0);
        // getNextStartedActivity returns null, so the click started no activity.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void stateSearchKeepsOnlyTheHeadersOfItsGroupsAndHeadersOrMissingButterfliesOpenNothing() {
        NavigationActivity home = startApp(4);
        RecyclerView states = listOf(shown(home));
        // The header row is clicked first. The single null check below then covers both this click
        // and the click on the entry.
        click(states, 0);
        View kerala = row(states, 3);
        assertEquals(View.VISIBLE, kerala.findViewById(R.id.thumbText).getVisibility());
        // Kerala has no butterfly image, so the row shows its thumb text in place of the image.
        assertEquals(View.GONE, kerala.findViewById(R.id.thumbImage).getVisibility());
        click(states, 3);
        // getNextStartedActivity returns null, so neither the header click nor the click on the
        // entry without a butterfly started an activity.
        assertNull(shadowOf(home).getNextStartedActivity());

        search(home, "Delhi");
        // Only the "Union Territories" header stays, because no state matches the search.
        assertEquals(asList("Union Territories", "Delhi"), texts(states, R.id.text1));
    }

    @Test
    public void heartAddsAndRemovesAFavourite() {
        // The "key" extra "1" picks the category; the rows below are its records.
        RecordCategoryDetailActivity swallowtails = open(new Intent(app(), RecordCategoryDetailActivity.class).putExtra("key", "1"), RecordCategoryDetailActivity.class);
        RecyclerView grid = page(swallowtails, R.id.viewpager, 0).getView().findViewById(R.id.item_grid);

        row(grid, 0).findViewById(R.id.icon).performClick();
        // The first click stores the record id "1" as the only saved id.
        assertEquals(singletonList("1"), database().getIdList());
        assertEquals("Common Mormon added to favourites", snackbar(swallowtails));
        // The icon text changes to the full-heart glyph string, so the row reflects the new state
        // at once.
        assertEquals(app().getString(R.string.fontello_heart_full), text(row(grid, 0), R.id.icon));

        row(grid, 0).findViewById(R.id.icon).performClick();
        // A second click on the same icon removes the id again and leaves the saved list empty.
        assertEquals(Collections.emptyList(), database().getIdList());
        assertEquals("Common Mormon removed from favourites", snackbar(swallowtails));
    }

    @Test
    public void searchFollowsTheSearchFieldAndMatchModeSettings() {
        // Without a "key" extra the page lists every record, as the two genus matches below show.
        RecordCategoryDetailActivity all = open(new Intent(app(), RecordCategoryDetailActivity.class), RecordCategoryDetailActivity.class);
        RecyclerView list = page(all, R.id.viewpager, 0).getView().findViewById(R.id.item_grid);

        search(all, "Lemon");
        // With the default settings, "Lemon" finds a record whose shown name does not contain it,
        // while the genus "Papilio" finds nothing.
        assertEquals(singletonList("Lime Butterfly"), texts(list, R.id.text1));
        search(all, "Papilio");
        assertEquals(0, list.getAdapter().getItemCount());

        // commit() writes the setting at once, so the very next search uses it.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("searchfield", "scientific").commit();
        search(all, "polytes");
        // Once the scientific name is searched, a "contains" match finds "polytes" inside a
        // scientific name.
        assertEquals(singletonList("Common Mormon"), texts(list, R.id.text1));

        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("searchcondition", "starts_with").commit();
        search(all, "polytes");
        // With "starts_with", "polytes" no longer matches, because it is not at the start of the
        // name, and the genus then finds both swallowtails.
        assertEquals(0, list.getAdapter().getItemCount());
        search(all, "Papilio");
        assertEquals(asList("Common Mormon", "Lime Butterfly"), texts(list, R.id.text1));
    }

    @Test
    public void aRowShowsItsSubtitleAfterARecordNamedByItsScientificName() {
        // Record 1 is renamed in place to its own scientific name before the screen loads, so its
        // row has the same text in name and subtitle.
        database().getWritableDatabase().execSQL("UPDATE records SET recordname = scientificname WHERE recordid = 1");
        RecordCategoryDetailActivity swallowtails = open(new Intent(app(), RecordCategoryDetailActivity.class).putExtra("key", "1"), RecordCategoryDetailActivity.class);
        // The list view is looked up before the toggle, because toggling only changes visibility
        // within the same page.
        RecyclerView list = page(swallowtails, R.id.viewpager, 0).getView().findViewById(R.id.item_list);
        menu(swallowtails, R.id.action_list_toggle);

        search(swallowtails, "polytes");
        // The renamed record's row hides its subtitle.
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.text2).getVisibility());
        search(swallowtails, "Lime");
        // The next record, bound into the same first row, shows its subtitle again, so the hidden
        // state is not carried over by the reused row.
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.text2).getVisibility());
    }
}
