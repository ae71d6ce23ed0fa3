/*
 * Checks the data layer directly, with no screens: copying the bundled core database at first
 * start, RecordDatabase queries and checklist deletion marks, parsing of the stored user profile
 * and of hotspot coordinates, and the ConnectivityUtil helpers for login codes, random offsets,
 * server override and batching. Tests that change process-wide state, such as the default locale
 * or a system property, put it back in a finally block so that later tests are not affected.
 */
package net.mitazo.butterflies.india;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import app.util.ConnectivityUtil;
import common.base.app.util.DatabaseSettings;
import net.mitazo.butterflies.india.database.RecordDatabase;
import net.mitazo.butterflies.india.model.Category;
import net.mitazo.butterflies.india.model.Checklist;
import net.mitazo.butterflies.india.model.Hotspot;
import net.mitazo.butterflies.india.model.RecordSummary;
import net.mitazo.butterflies.india.model.Species;
import net.mitazo.butterflies.india.notification.AppPreferences;

/** The core data: the bundled database loads at start, its models, and the codes sent to the servers. */
public class DataLayerTest extends AppTestCase {

    @Test
    public void firstStartFillsTheCoreDatabaseFromTheAsset() {
        MainApplication app = app();
        RecordDatabase database = database();

        // The stored database version equals the latest version that ConnectivityUtil reports, so
        // the first-start copy records the version it installed.
        assertEquals(ConnectivityUtil.getLatestDatabaseVersion(app), DatabaseSettings.getInstance().getDatabaseVersion());
        assertTrue(app.getDatabasePath("recordscore").exists());
        List<Category> categories = database.getGalleries();
        assertTrue(categories.size() >= 2);
        int total = 0;
        for (Category category : categories) {
            total += category.getCount();
        }
        // The per-category counts add up to the record total.
        assertEquals(database.countRecords(), total);
    }

    @Test
    public void theBundledDatabaseIsNotCopiedAgainOnceItsVersionIsStored() {
        MainApplication app = app();
        // The database is closed before its file is deleted, so no open handle keeps the file in
        // use.
        database().close();
        assertTrue(app.getDatabasePath("recordscore").delete());
        DatabaseSettings.init(app);
        // Because the version is already stored, initialising again does not copy the asset back.
        assertFalse(app.getDatabasePath("recordscore").exists());
    }

    @Test
    public void savedIdsAreTheChecklistsDeletedLocally() {
        RecordDatabase database = database();
        List<RecordSummary> species = Collections.singletonList(new RecordSummary(-1, "3", "Common Jezebel", "", 2, "", true));
        long kept = database.insertGroup(new Checklist(-1, "", "L1001", "2024-05-01 08:00:00", ""), species);
        long deleted = database.insertGroup(new Checklist(-1, "", "L1002", "2024-05-02 08:00:00", ""), species);
        // Only the checklist marked here is listed as deleted; the other stays unlisted.
        database.markChecklistDeleted(deleted);
        assertEquals(Collections.singletonList(String.valueOf(deleted)), database.getDeletedChecklistIds());
        assertFalse(database.getDeletedChecklistIds().contains(String.valueOf(kept)));
    }

    @Test
    public void contributorsOfARecordAreThoseAskedFor() {
        List<String> ids = new ArrayList<>();
        for (Species contributor : database().getContributorsByIds(Arrays.asList("4", "5"))) {
            ids.add(contributor.getCode());
        }
        // The contributors come back in the order their ids were asked for.
        assertEquals(Arrays.asList("4", "5"), ids);
    }

    @Test
    public void aStoredProfileWithoutAThumbnailIsStillTheUser() {
        // The stored JSON has only an id and a name and no thumbnail field, yet a user is still
        // built from it.
        AppPreferences.getInstance().setUserJson("{\"UserId\":\"7\",\"UserName\":\"Ann\"}");
        assertEquals("Ann", AppPreferences.getInstance().getUser().getUserName());
    }

    @Test
    public void coordinatesAreReadBackInALocaleWithADecimalComma() {
        Locale locale = Locale.getDefault();
        // The German locale writes decimals with a comma, so the coordinates string must be parsed
        // in a way that does not depend on the locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            Hotspot hotspot = new Hotspot("L1", "Park", "", "", "", 0, 0);
            hotspot.setCoordinates(new Hotspot("L1", "Park", "", "", "", 12.5f, 76.25f).getCoordinates());
            assertEquals(12.5f, hotspot.getLatitude(), 0);
            assertEquals(76.25f, hotspot.getLongitude(), 0);
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void loginCodeDecryptsBackToTheCredentials() throws Exception {
        String code = ConnectivityUtil.encode("user@example.com|Secret12");
        // encode gives Base64 text of the encrypted input, so decoding and then decrypting returns
        // the same string.
        byte[] plain = ConnectivityUtil.decrypt(Base64.decode(code, Base64.DEFAULT));
        assertEquals("user@example.com|Secret12", new String(plain, StandardCharsets.UTF_8));
    }

    @Test
    public void randomOffsetStaysWithinTheRows() {
        for (int i = 0; i < 50; i++) {
            int offset = ConnectivityUtil.randomOffset(3);
            assertTrue(offset >= 0 && offset < 3);
        }
        // An empty row count returns 0 instead of failing, although 0 is outside the 0 to count-1
        // range that holds for positive counts.
        assertEquals(0, ConnectivityUtil.randomOffset(0));
    }

    @Test
    public void serverSettingReplacesOnlySchemeAndHost() {
        String url = "https://www.user-sync.example/synch.svc/User/Login/?code=a";
        // The property is cleared first, so a value set elsewhere cannot change the unchanged-URL
        // case.
        System.clearProperty(ConnectivityUtil.SERVER_PROPERTY);
        assertEquals(url, ConnectivityUtil.server(url));
        System.setProperty(ConnectivityUtil.SERVER_PROPERTY, "http://127.0.0.1:9");
        try {
            // The override swaps scheme, host and port and keeps the path and query string.
            assertEquals("http://127.0.0.1:9/synch.svc/User/Login/?code=a", ConnectivityUtil.server(url));
        } finally {
            System.clearProperty(ConnectivityUtil.SERVER_PROPERTY);
        }
    }

    @Test
    public void favouritesAreSplitIntoBatchesOfTwentyFive() {
        String[] ids = new String[60];
        Arrays.fill(ids, "1");
        List<List<String>> batches = ConnectivityUtil.splitIntoChunks(Arrays.asList(ids), 25);
        // 60 ids in batches of 25 give 25, 25 and 10.
        assertEquals(3, batches.size());
        assertEquals(25, batches.get(1).size());
        assertEquals(10, batches.get(2).size());
        // An empty list gives no batches at all, not one empty batch.
        assertFalse(ConnectivityUtil.splitIntoChunks(Arrays.asList(ids).subList(0, 0), 25).iterator().hasNext());
    }
}
