/*
 * Tests the record detail screen by opening RecordDetailActivity for a record key and driving it
 * through the Screens helpers. The database, the stub server and waiting come from the AppTestCase
 * base class. Each test checks a different part of the screen: the Info cards and their nested
 * lists, the Photos tab loaded from the server, and the floating favourite and web page buttons.
 * The favourite test reads the database's id list directly, so it sees the toggle's effect rather
 * than only the snackbar.
 */
package net.mitazo.butterflies.india;

import static java.util.Arrays.asList;
import static net.mitazo.butterflies.india.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A record's detail: its header, the Info cards, the Photos tab, favourite and web page buttons. */
public class RecordDetailTest extends AppTestCase {

    /**
     * The id goes under the "key" extra, the same extra that the related and contributor taps are
     * later checked to carry.
     */
    private RecordDetailActivity openRecord(String id) {
        return open(new Intent(app(), RecordDetailActivity.class).putExtra("key", id), RecordDetailActivity.class);
    }

    @Test
    public void infoTabShowsTheRecordsCards() {
        RecordDetailActivity detail = openRecord("1");
        assertEquals("Common Mormon", recordName(detail));
        assertEquals(asList("Info", "Photos"), tabTitles(detail, R.id.materialup_tabs));

        // On the Info tab, the fragment at position 0 has a RecyclerView of cards as its root
        // view, so the view is cast directly.
        RecyclerView cards = (RecyclerView) page(detail, R.id.materialup_viewpager, 0).getView();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < cards.getAdapter().getItemCount(); i++) {
            labels.add(text(row(cards, i), R.id.label));
        }
        // Later asserts pick cards by index in this list: 1 is Scientific name, 4 Facts, 11
        // Family, 13 Related butterflies and 14 Contributors.
        assertEquals(asList("Common name", "Scientific name", "Wingspan", "Regional names", "Facts", "Distribution",
                "Larval host plants", "Habitat", "Flight period", "Sexes", "Differences between the sexes", "Family",
                "Information", "Related butterflies", "Contributors"), labels);
        assertEquals("Papilio polytes", text(row(cards, 1), R.id.text));
        assertTrue(text(row(cards, 4), R.id.text).contains("Often seen visiting flowers in gardens."));
        assertEquals("Swallowtails", text(row(cards, 11), R.id.text));

        // The related card holds its own nested list, and tapping its only row must start another
        // detail with key "6".
        RecyclerView related = row(cards, 13).findViewById(R.id.listRecords);
        assertEquals(Collections.singletonList("Lime Butterfly"), texts(related, R.id.primaryText));
        click(related, 0);
        assertEquals("6", started(detail, RecordDetailActivity.class).getStringExtra("key"));
        RecyclerView contributors = row(cards, 14).findViewById(R.id.listRecords);
        // The contributor row is found by its text, so the test does not rely on where it sits in
        // the list. Its expected key is "4".
        int priya = texts(contributors, R.id.primaryText).indexOf("Priya Nair");
        click(contributors, priya);
        assertEquals("4", started(detail, ContributorDetailActivity.class).getStringExtra("key"));
    }

    @Test
    public void photosTabShowsTheServersPhotosAndVideosThatOpenTheirLink() throws Exception {
        // The server starts before the activity opens, so the Photos tab's load has a server to
        // reach.
        startServer();
        // Gives record 1 a video id, so the tab gets a video entry; the expected vnd.youtube URI
        // below is built from this id.
        database().getWritableDatabase().execSQL("UPDATE records SET videoid = 'vid1' WHERE recordid = 1");
        RecordDetailActivity detail = openRecord("1");
        RecyclerView photos = page(detail, R.id.materialup_viewpager, 1).getView().findViewById(R.id.item_list);
        // The list fills asynchronously, so the test waits until the adapter has rows before
        // counting them.
        waitFor(() -> photos.getAdapter().getItemCount() > 0);

        // There are two photos and the video, which sits at position 2. Row 0 has no contributor,
        // so its view is hidden.
        assertEquals(3, photos.getAdapter().getItemCount());
        assertEquals("Basking on a leaf", text(row(photos, 0), R.id.text1));
        assertEquals(View.GONE, row(photos, 0).findViewById(R.id.contributor).getVisibility());
        assertEquals("Photo: Asha Rao", text(row(photos, 1), R.id.contributor));
        // the picture comes from the stub server through the server setting and fades in;
        // a failed load shows the error drawable instead
        ImageView picture = row(photos, 0).findViewById(R.id.image);
        waitFor(() -> picture.getDrawable() instanceof TransitionDrawable);
        // Layer 1 of the transition is the drawable being faded in, and a BitmapDrawable there
        // means the picture itself loaded.
        assertTrue(((TransitionDrawable) picture.getDrawable()).getDrawable(1) instanceof BitmapDrawable);
        // A photo opens nothing, and the video tapped after it still opens.
        click(photos, 0);
        click(photos, 2);
        // The photo tap started nothing, so the next started activity is the video's.
        Intent video = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals(Uri.parse("vnd.youtube:vid1"), video.getData());
    }

    @Test
    public void favouriteButtonTogglesTheFavouriteAndWebButtonOpensThePage() {
        RecordDetailActivity detail = openRecord("3");
        // float_menu_item1 toggles the favourite: the first click stores "3", and the second
        // removes it and leaves the list empty.
        detail.findViewById(R.id.float_menu_item1).performClick();
        assertEquals(Collections.singletonList("3"), database().getIdList());
        assertEquals("Common Jezebel added to favourites", snackbar(detail));
        detail.findViewById(R.id.float_menu_item1).performClick();
        assertEquals(Collections.emptyList(), database().getIdList());

        // float_menu_item4 opens record 3's web page as an ACTION_VIEW intent.
        detail.findViewById(R.id.float_menu_item4).performClick();
        Intent page = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(Uri.parse("http://www.species-atlas.example/species/delias-eucharis"), page.getData());
    }
}
