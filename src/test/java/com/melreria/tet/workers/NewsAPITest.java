/*
 * Runs the NewsAPI worker through WorkManager against a server replacement that serves a JSON file
 * written into a temporary folder. It checks the stored NewsDB rows, the posted notifications and
 * the NewsUpdates counter. setUp resets the counter, creates the folder, starts the server over it
 * and then starts the process; tearDown stops the server. One test covers a silent first fetch
 * followed by a fetch with new, changed, disabled and incomplete entries. The other checks that an
 * unreachable server leaves the work enqueued for another attempt.
 */
package com.melreria.tet.workers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.melreria.tet.R;
import com.melreria.tet.TestSupport;
import com.melreria.tet.litepal.LitePal;
import com.melreria.tet.models.NewsDB;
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
public class NewsAPITest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ServerReplacement server;
    private File data;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // NewsUpdates is static and would keep its value from an earlier test, so it is reset
        // before each one.
        NewsAPI.NewsUpdates = 0;
        data = folder.newFolder();
        server = TestSupport.startServer(data);
        TestSupport.startProcess();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds one server entry. The publish day is the first character of modified, so "100" gives
     * 2026-05-01 and "200" gives 2026-05-02. photo is inserted as raw JSON, so callers can pass an
     * object, an empty string or an array.
     */
    private static String entry(String id, String modified, boolean status, String title, String country, String photo) {
        return "{\"_id\":\"" + id + "\",\"_modified\":\"" + modified + "\",\"status\":" + status + ",\"title\":\"" + title
                + "\",\"url\":\"example.org/" + id + "\",\"country\":\"" + country + "\",\"category\":\"Info\",\"url_type\":\"Website\","
                + "\"date\":\"2026-05-0" + modified.charAt(0) + "\",\"text\":\"About " + id + "\",\"photo\":" + photo + "}";
    }

    /** Serves the entries and runs the worker the way WorkManager runs it. */
    private void fetch(String... entries) throws Exception {
        // This only writes the file and enqueues the work; callers must wait with
        // TestSupport.waitFor for an effect the run produces.
        TestSupport.write(data, "collections/news.json", "[" + String.join(",", entries) + "]");
        WorkManager.getInstance(app).enqueue(OneTimeWorkRequest.from(NewsAPI.class));
    }

    /**
     * Returns the first matching row or null. Because it hides extra rows, the duplicate check
     * below queries directly.
     */
    private static NewsDB stored(String serverId) {
        List<NewsDB> rows = LitePal.where("ServerID == ?", serverId).find(NewsDB.class);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void firstFetchIsSilentLaterFetchStoresNewUpdatesChangedAndNotifies() throws Exception {
        // This is the default shared-preferences file. The first fetch is known to be done once
        // FIRSTFETCH reads false.
        SharedPreferences prefs = app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        fetch(entry("n1", "100", true, "Pass open", "Spain", "{\"path\":\"n1.jpg\"}"), entry("n2", "100", true, "Ford flooded", "France", "\"\""));
        TestSupport.waitFor(() -> !prefs.getBoolean("FIRSTFETCH", true));
        // The request the worker sent ends with a limit of 50 and a descending date sort.
        assertTrue(server.receivedQueries().get(0).endsWith("&limit=50&sort[date]=-1"));
        assertEquals(2, LitePal.findAll(NewsDB.class).size());
        NewsDB n1 = stored("n1");
        assertEquals("Pass open", n1.getTitle());
        assertEquals("Spain", n1.getCountry());
        assertEquals("example.org/n1", n1.getURL());
        assertEquals("Info", n1.getCategory());
        assertEquals("Website", n1.getURLType());
        assertEquals("About n1", n1.getNewsText());
        // An object photo yields its path, while an empty-string photo is stored as "".
        assertEquals("n1.jpg", n1.getPhoto());
        assertEquals("", stored("n2").getPhoto());
        assertEquals("2026-05-01", new SimpleDateFormat("yyyy-MM-dd", Locale.UK).format(n1.getPublishDate()));
        assertEquals(100L, n1.getLastModifiedDate());
        // After the first fetch every row is marked seen, no notification is posted and the
        // counter stays at 0.
        assertTrue(n1.getEnabled() && n1.getSeen() && stored("n2").getSeen());
        assertTrue(notifications().isEmpty());
        assertEquals(0, NewsAPI.NewsUpdates);

        // A duplicate row of n2 is dropped by the next fetch.
        NewsDB copy = new NewsDB();
        // A second row with n2's server ID sets up the duplicate the next fetch must remove.
        copy.setServerID("n2");
        copy.setTitle("Ford flooded");
        copy.save();
        // In the second fetch, n1 keeps modified 100 with a new title, n2 moves to 200 and a new
        // title, n3 is new with an array photo, n4 is new but has status false, and n5 and n6 lack
        // a title or a country. The checks below show that n1 stays unchanged, n2 is updated and
        // de-duplicated, n4 is stored disabled, and n5 and n6 are not stored.
        fetch(entry("n1", "100", true, "Same date, new title", "Spain", "\"\""),
                entry("n2", "200", true, "Ford open again", "France", "\"\""),
                entry("n3", "300", true, "Bridge closed", "Italy", "[]"),
                entry("n4", "300", false, "Draft", "Italy", "\"\""),
                entry("n5", "300", true, "", "Italy", "\"\""),
                entry("n6", "300", true, "No country", "", "\"\""));
        // n3 appearing is the signal that the second run has stored its rows.
        TestSupport.waitFor(() -> stored("n3") != null);
        assertFalse(stored("n3").getSeen());
        assertEquals("", stored("n3").getPhoto());
        assertFalse(stored("n4").getEnabled());
        assertEquals(null, stored("n5"));
        assertEquals(null, stored("n6"));
        assertEquals("Pass open", stored("n1").getTitle());
        assertEquals(1, LitePal.where("ServerID == ?", "n2").find(NewsDB.class).size());
        NewsDB n2 = stored("n2");
        assertEquals("Ford open again", n2.getTitle());
        assertEquals(200L, n2.getLastModifiedDate());
        assertEquals("2026-05-02", new SimpleDateFormat("yyyy-MM-dd", Locale.UK).format(n2.getPublishDate()));

        // After the second fetch the counter is 1 and one notification is posted. Its text is the
        // two message strings with the count between them.
        assertEquals(1, NewsAPI.NewsUpdates);
        assertEquals(1, notifications().size());
        assertEquals(app.getString(R.string.news_feed_notification_message1) + " 1 " + app.getString(R.string.news_feed_notification_message2),
                notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void unreachableServerAsksForARetry() throws Exception {
        // The server is stopped before enqueuing, so the worker's request cannot connect.
        server.stop();
        OneTimeWorkRequest request = OneTimeWorkRequest.from(NewsAPI.class);
        WorkManager.getInstance(app).enqueue(request);
        TestSupport.waitFor(() -> {
            try {
                WorkInfo info = WorkManager.getInstance(app).getWorkInfoById(request.getId()).get();
                // One run attempt with the state back at ENQUEUED means the worker's first run
                // finished by asking WorkManager to retry, rather than succeeding or failing.
                return info.getRunAttemptCount() == 1 && info.getState() == WorkInfo.State.ENQUEUED;
            } catch (Exception e) {
                // Wraps lookup errors so the wait fails loudly instead of silently reading false.
                throw new AssertionError(e);
            }
        });
    }
}
