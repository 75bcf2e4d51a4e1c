/*
 * Starts MainActivity with a local server that holds two news items and one track. It checks the
 * sync at start-up, the four menu buttons and the update badges. The badges read static counters
 * on NewsAPI, TracksAPI and MainActivity; the tests set these directly, and tearDown resets them
 * so later tests start from zero.
 */
package com.melreria.tet.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.melreria.tet.R;
import com.melreria.tet.TestSupport;
import com.melreria.tet.litepal.LitePal;
import com.melreria.tet.models.NewsDB;
import com.melreria.tet.models.TracksDB;
import com.melreria.tet.server.ServerReplacement;
import com.melreria.tet.workers.NewsAPI;
import com.melreria.tet.workers.TracksAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ServerReplacement server;

    @Before
    public void setUp() throws Exception {
        File data = folder.newFolder();
        // Two enabled news items from different countries; the test expects both in the database,
        // so the sync stores news whatever the country.
        TestSupport.write(data, "collections/news.json", "["
                + "{\"_id\":\"n1\",\"_modified\":\"100\",\"status\":true,\"title\":\"Pass open\",\"url\":\"\",\"country\":\"Spain\",\"category\":\"Info\",\"url_type\":\"web\",\"date\":\"2026-05-01\",\"text\":\"a\",\"photo\":\"\"},"
                + "{\"_id\":\"n2\",\"_modified\":\"100\",\"status\":true,\"title\":\"Ford flooded\",\"url\":\"\",\"country\":\"France\",\"category\":\"Warning\",\"url_type\":\"web\",\"date\":\"2026-05-02\",\"text\":\"b\",\"photo\":\"\"}]");
        // A single track for Spain; its country is checked after the sync to show that the fields
        // were taken from this JSON.
        TestSupport.write(data, "collections/tracks.json", "[{\"_id\":\"t1\",\"_modified\":\"100\",\"country\":\"Spain\",\"linesman\":\"Ana\",\"email\":\"ana@example.org\","
                + "\"gpxtrack\":\"\",\"track_file\":\"spain.gpx\",\"gpx_last_update\":\"2026-05-01\"}]");
        server = TestSupport.startServer(data);
        TestSupport.startProcess();
    }

    @After
    public void tearDown() {
        // Static fields keep their value into the next test in the same class loader, so each one
        // is put back to its default here.
        server.stop();
        NewsAPI.NewsUpdates = 0;
        TracksAPI.TrackUpdates = 0;
        MainActivity.ViewedTrackUpdate = false;
    }

    @Test
    public void startRunsBothWorkersAndButtonsOpenTheirScreens() throws Exception {
        Activity main = Robolectric.setupActivity(MainActivity.class);
        // Both workers run on their own after launch; waitFor idles the main looper until both
        // tables hold the served rows, and fails after 30 s.
        TestSupport.waitFor(() -> LitePal.findAll(NewsDB.class).size() == 2 && LitePal.findAll(TracksDB.class).size() == 1);
        assertEquals("Spain", LitePal.findAll(TracksDB.class).get(0).getCountry());

        int[] buttons = {R.id.feed_button, R.id.tracks_button, R.id.report_button, R.id.community_button};
        Class<?>[] screens = {Feed.class, TrackBrowser.class, Report.class, Community.class};
        // buttons[i] must start screens[i], which the test reads from the intent the shadow
        // recorded.
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void countsShowUntilTrackUpdatesAreViewed() {
        NewsAPI.NewsUpdates = 2;
        TracksAPI.TrackUpdates = 1;
        // setup() runs create, start and resume, so the first resume reads the counters set above.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Activity main = controller.get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.new_news_bubble).getVisibility());
        assertEquals("2", ((TextView) main.findViewById(R.id.new_news)).getText().toString());
        assertEquals("1", ((TextView) main.findViewById(R.id.track_updates)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.track_updates_notification).getVisibility());

        MainActivity.ViewedTrackUpdate = true;
        NewsAPI.NewsUpdates = 0;
        // Pause then resume makes the screen read the counters again. With ViewedTrackUpdate true,
        // the track badge hides even though TrackUpdates is still 1, and a news count of 0 hides
        // the news bubble.
        controller.pause().resume();
        assertEquals(View.GONE, main.findViewById(R.id.track_updates_notification).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.new_news_bubble).getVisibility());
    }
}
