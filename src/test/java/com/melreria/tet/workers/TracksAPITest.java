/*
 * Runs the TracksAPI worker through WorkManager against a server replacement serving
 * collections/tracks.json from a temporary folder. It checks which entries become TracksDB rows,
 * how stored subscribed tracks are updated or unsubscribed, and the notification and TrackUpdates
 * counter. setUp resets the static counter, grants notification permission, then starts the server
 * and the process; tearDown stops the server. sync writes the entries, enqueues the worker and
 * waits for a named row.
 */
package com.melreria.tet.workers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.melreria.tet.TestSupport;
import com.melreria.tet.litepal.LitePal;
import com.melreria.tet.models.TracksDB;
import com.melreria.tet.server.ServerReplacement;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class TracksAPITest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ServerReplacement server;
    private File data;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A fixed locale keeps date parsing independent of the machine's default locale.
     */
    private final SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.UK);

    @Before
    public void setUp() throws Exception {
        TracksAPI.TrackUpdates = 0;
        // Without this permission the single notification the test expects could not be posted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        data = folder.newFolder();
        server = TestSupport.startServer(data);
        TestSupport.startProcess();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A server entry; trackFile null leaves the track_file field out. */
    private static String entry(String id, String country, String linesman, String email, String date, String trackFile) {
        // Every entry has _modified 100, and its gpxtrack URL is built from the id. Passing null
        // for trackFile leaves the track_file field out.
        return "{\"_id\":\"" + id + "\",\"_modified\":\"100\",\"country\":\"" + country + "\",\"linesman\":\"" + linesman
                + "\",\"email\":\"" + email + "\",\"gpxtrack\":\"https://media.example/" + id + ".gpx\",\"gpx_last_update\":\"" + date + "\""
                + (trackFile == null ? "" : ",\"track_file\":\"" + trackFile + "\"") + "}";
    }

    /**
     * Stores a subscribed row whose dates (2026-01-01) and modified value (50) are older than any
     * entry's, pointing at the given local file.
     */
    private void storeSubscribed(String id, File file) throws Exception {
        TracksDB track = new TracksDB();
        track.setServerID(id);
        track.setCountry("France");
        track.setLinesmanName("Old");
        track.setLinesmanEmail("old@example.org");
        track.setGPXUrl("https://media.example/old.gpx");
        track.setGPXUpdateDate(day.parse("2026-01-01"));
        track.setLocalGPXUpdateDate(day.parse("2026-01-01"));
        track.setLastModifiedDate(50);
        track.setLocalPath(file.getPath());
        track.setSubscribed(true);
        track.save();
    }

    private static TracksDB track(String id) {
        // Returns the first row for the server ID, or null when there is none.
        List<TracksDB> found = LitePal.where("serverID = ?", id).find(TracksDB.class);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * This only waits until awaitedId's row exists, so callers should name an ID that the run
     * adds.
     */
    private void sync(String entries, String awaitedId) throws Exception {
        TestSupport.write(data, "collections/tracks.json", "[" + entries + "]");
        WorkManager.getInstance(app).enqueue(OneTimeWorkRequest.from(TracksAPI.class));
        TestSupport.waitFor(() -> track(awaitedId) != null);
    }

    @Test
    public void syncStoresSkipsUpdatesUnsubscribesAndNotifiesOnce() throws Exception {
        // old.gpx is created on disk, while missing.gpx never is.
        storeSubscribed("old", folder.newFile("old.gpx"));
        storeSubscribed("gone", new File(folder.getRoot(), "missing.gpx"));
        // The first four entries each have one field empty: country, date, linesman or email. None
        // of them is stored, as the row count below shows.
        String entries = entry("noCountry", "", "Ana", "a@example.org", "2026-05-01", "x.gpx") + ","
                + entry("noDate", "Italy", "Ana", "a@example.org", "", "x.gpx") + ","
                + entry("noLinesman", "Italy", "", "a@example.org", "2026-05-01", "x.gpx") + ","
                + entry("noEmail", "Italy", "Ana", "", "2026-05-01", "x.gpx") + ","
                + entry("old", "France", "Ana", "ana@example.org", "2026-05-01", "france.gpx") + ","
                + entry("gone", "France", "Ana", "ana@example.org", "2026-05-01", "gone.gpx") + ","
                + entry("plain", "Portugal", "Rui", "rui@example.org", "2026-04-01", null) + ","
                + entry("new", "Spain", "Eva", "eva@example.org", "2026-03-01", "spain.gpx");
        sync(entries, "new");

        TracksDB added = track("new");
        assertEquals("Spain", added.getCountry());
        assertEquals("Eva", added.getLinesmanName());
        // When track_file is present, the URL is built from it on the tracks server base. plain
        // has no track_file, so it keeps its gpxtrack URL.
        assertEquals("https://www.tracks-server.example/TET/spain.gpx", added.getGPXUrl());
        assertEquals(day.parse("2026-03-01"), added.getGPXUpdateDate());
        assertEquals(100, added.getLastModifiedDate());
        // A newly stored track starts unsubscribed.
        assertFalse(added.getSubscribed());
        assertEquals("https://media.example/plain.gpx", track("plain").getGPXUrl());
        // The four rows are old, gone, plain and new.
        assertEquals(4, LitePal.findAll(TracksDB.class).size());

        // The subscribed track with a newer server date is pending and takes the modified fields.
        TracksDB old = track("old");
        // Server date 2026-05-01 is later than the local 2026-01-01, so old is flagged as pending.
        assertEquals(1, LitePal.where("pendingGPXUpdate = 1 AND serverID = ?", "old").find(TracksDB.class).size());
        assertEquals("Ana", old.getLinesmanName());
        assertEquals("https://www.tracks-server.example/TET/france.gpx", old.getGPXUrl());
        // gone's local file does not exist, so it ends up unsubscribed.
        assertFalse(track("gone").getSubscribed());

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        // The count in the text, 1, matches the single pending track, old.
        assertEquals("There are 1 track updates to download", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(1, TracksAPI.TrackUpdates);

        // The same count again stays silent.
        notifications.cancelAll();
        // cancelAll clears the first run's notification, so an empty list proves this run posted
        // none. later is a new entry that the wait can key on.
        sync(entries + "," + entry("later", "Greece", "Eli", "eli@example.org", "2026-05-01", "greece.gpx"), "later");
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }
}
