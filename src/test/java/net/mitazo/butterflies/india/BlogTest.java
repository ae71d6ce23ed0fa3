/*
 * Opens the blog drawer entry, with drawer tag 9, and checks it against the stub server and
 * against a missing network. With a server the posts load on a background task, so the test waits
 * for the adapter to fill before reading rows. Offline, the screen must answer at once without
 * fetching.
 */
package net.mitazo.butterflies.india;

import static net.mitazo.butterflies.india.Screens.click;
import static net.mitazo.butterflies.india.Screens.listOf;
import static net.mitazo.butterflies.india.Screens.shown;
import static net.mitazo.butterflies.india.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The blog entry of the drawer: posts fetched from the blog server. */
public class BlogTest extends AppTestCase {

    @Test
    public void blogListsThePostsForTheKeywordAndOpensOne() throws Exception {
        startServer();
        NavigationActivity blog = startApp(9);
        RecyclerView posts = listOf(shown(blog));
        // Titles are compared as a set because their order is not asserted. The author line is
        // read at the same index as its title.
        waitFor(() -> posts.getAdapter().getItemCount() > 0);

        List<String> titles = texts(posts, android.R.id.text1);
        assertEquals(new HashSet<>(Arrays.asList("Mimicry in Indian butterflies", "Planting a butterfly garden",
                "The great Blue Tiger migration")), new HashSet<>(titles));
        assertEquals("Posted by Vikram Nair", texts(posts, android.R.id.text2).get(titles.indexOf("Planting a butterfly garden")));

        // Tapping a post hands its link to the system through ACTION_VIEW rather than opening one
        // of the app's screens.
        click(posts, titles.indexOf("Mimicry in Indian butterflies"));
        Intent opened = shadowOf(blog).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://www.butterflyblog.example/posts/mimicry", opened.getDataString());
    }

    @Test
    public void blogOfflineShowsAMessageInsteadOfFetching() {
        // Cleared before startApp, so the screen sees no network from its first check.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        NavigationActivity blog = startApp(9);

        assertEquals("Please activate the data connection and try again", ShadowToast.getTextOfLatestToast());
        // No fetch has filled the list.
        assertEquals(0, listOf(shown(blog)).getAdapter().getItemCount());
        // The spinner gives way to the empty list.
        assertEquals(View.GONE, shown(blog).getView().findViewById(R.id.result_progress_view).getVisibility());
        assertEquals(View.VISIBLE, shown(blog).getView().findViewById(android.R.id.empty).getVisibility());
    }
}
