/*
 * Robolectric tests of TrackBrowser, which lists the stored TracksDB rows behind a one-time
 * disclaimer. Each row's button label and tint depend on whether the track's file exists and how
 * its local date compares with the remote one. Tapping a row either opens Tracks_View or queues a
 * DownloadManager request into a "_temp" file. The test plays the download host: it fetches the
 * file from the server started in setUp and sends the completion broadcast, after which the
 * activity renames the file and updates the record. Each test gets a fresh server, stopped in
 * tearDown, and a fresh process state.
 */
package com.melreria.tet.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.DrawableWrapper;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.shape.MaterialShapeDrawable;
import com.melreria.tet.R;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class TrackBrowserTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Started in setUp with a folder holding TET/uk.gpx, and stopped in tearDown after every test.
     */
    private ServerReplacement server;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A fixed pattern and locale, so parsed dates and the "2026-05-01" strings compared below do
     * not depend on the machine.
     */
    private final SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.UK);

    @Before
    public void setUp() throws Exception {
        File data = folder.newFolder();
        TestSupport.write(data, "TET/uk.gpx", "<gpx version=\"1.1\"/>");
        server = TestSupport.startServer(data);
        TestSupport.startProcess();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Every row shares the same GPX URL and a remote update date of 2026-05-01. With a null file
     * the row stays unsubscribed, with no local path or local date; otherwise localDate is parsed,
     * so it must not be null then.
     */
    private TracksDB store(String country, String localDate, File file) throws Exception {
        TracksDB track = new TracksDB();
        track.setCountry(country);
        track.setGPXUrl("https://www.tracks-server.example/TET/uk.gpx");
        track.setGPXUpdateDate(day.parse("2026-05-01"));
        if (file != null) {
            track.setLocalGPXUpdateDate(day.parse(localDate));
            track.setLocalPath(file.getPath());
            track.setSubscribed(true);
        }
        track.save();
        return track;
    }

    /**
     * Searches only the laid-out children, not the whole adapter, and fails with an AssertionError
     * naming the country if none matches.
     */
    private static View row(ListView list, String country) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (country.equals(((TextView) row.findViewById(R.id.track_country_name)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + country);
    }

    private void assertRow(ListView list, String country, int text, int colour) {
        View row = row(list, country);
        assertEquals("2026-05-01", ((TextView) row.findViewById(R.id.track_update_date)).getText().toString());
        TextView button = row.findViewById(R.id.button_text);
        assertEquals(app.getString(text), button.getText().toString());
        // MaterialButton tints the last layer inside its ripple's inset background.
        LayerDrawable layers = (LayerDrawable) ((DrawableWrapper) ((LayerDrawable) button.getBackground()).getDrawable(0)).getDrawable();
        MaterialShapeDrawable shape = (MaterialShapeDrawable) layers.getDrawable(layers.getNumberOfLayers() - 1);
        // Compares the default colour of the tint list with the expected colour resource.
        assertEquals(ContextCompat.getColor(app, colour), shape.getTintList().getDefaultColor());
    }

    private static void tap(ListView list, String country) {
        View row = row(list, country);
        // A child index counts from the first visible row, so the first visible position is added
        // to get the adapter position that performItemClick expects.
        int position = list.indexOfChild(row) + list.getFirstVisiblePosition();
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        // Idles the main looper so work posted by the click handler runs before the next
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String title(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.ld_title)).getText().toString();
    }

    private static void assertOpensView(TrackBrowser browser, TracksDB track) {
        Intent view = shadowOf(browser).getNextStartedActivity();
        assertEquals(Tracks_View.class.getName(), view.getComponent().getClassName());
        assertEquals("TET_VIEW_TRACK", view.getStringExtra("key"));
        // -1 is the fallback, so a missing id extra fails the comparison instead of passing by
        // chance.
        assertEquals(track.getId(), view.getLongExtra("id", -1));
    }

    @Test
    public void agreeListsTracksDownloadsAndOpensPreview() throws Exception {
        // Four states: United Kingdom has no file, Spain's local date matches the remote one,
        // France's local date 2026-01-01 is older, and Italy's dates match but its file is never
        // created. folder.newFile creates empty files, so existence is what counts for Spain and
        // France.
        TracksDB uk = store("United Kingdom", null, null);
        TracksDB spain = store("Spain", "2026-05-01", folder.newFile("spain.gpx"));
        store("France", "2026-01-01", folder.newFile("france.gpx"));
        store("Italy", "2026-05-01", new File(folder.getRoot(), "gone.gpx"));
        TrackBrowser browser = Robolectric.setupActivity(TrackBrowser.class);

        Dialog disclaimer = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.disclaimer_title), title(disclaimer));
        click(disclaimer, R.id.ld_btn_yes);
        // Agreeing stores DONTSHOWAGAIN as true in the default preferences file, named after the
        // package plus "_preferences".
        assertTrue(app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE).getBoolean("DONTSHOWAGAIN", false));
        assertFalse(browser.isFinishing());

        ListView list = browser.findViewById(R.id.list);
        // All four rows are laid out, so row() can find each by child index.
        assertEquals(4, list.getChildCount());
        assertRow(list, "United Kingdom", R.string.download, R.color.transparent_button);
        assertRow(list, "Spain", R.string.preview_track_button, R.color.active_button);
        assertRow(list, "France", R.string.update_track_button, R.color.red_button);
        assertRow(list, "Italy", R.string.download, R.color.transparent_button);

        // A downloaded, current track opens the preview; an outdated one downloads again.
        tap(list, "Spain");
        assertOpensView(browser, spain);
        ShadowDownloadManager downloads = shadowOf((DownloadManager) browser.getSystemService(Context.DOWNLOAD_SERVICE));
        // Opening the preview queues nothing, while the outdated France row queues one request.
        assertEquals(0, downloads.getRequestCount());
        tap(list, "France");
        assertEquals(1, downloads.getRequestCount());

        tap(list, "United Kingdom");
        // Requests are looked up by index: after France and United Kingdom there are 2, so id is 1
        // for United Kingdom and id - 1 is 0 for France.
        long id = downloads.getRequestCount() - 1;
        DownloadManager.Request request = downloads.getRequest(id);
        assertEquals(uk.getGPXUrl(), shadowOf(request).getUri().toString());
        File temp = new File(shadowOf(request).getDestination().getPath());
        File tracks = new File(browser.getExternalFilesDir(null), "Tracks");
        // The temp name is "TET_", then the country with its space replaced by "_", then "_", the
        // remote date and ".gpx_temp", inside Tracks under the external files dir.
        assertEquals(new File(tracks, "TET_United_Kingdom_2026-05-01.gpx_temp"), temp);

        // The host's part: fetch the file, then broadcast the completion of the earlier (France) download and of this one.
        try (InputStream in = new URL(uk.getGPXUrl()).openStream()) {
            // What is copied here is the one-line GPX written in setUp, checked again after the
            // rename.
            Files.copy(in, temp.toPath());
        }
        Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Completing the France download must leave the United Kingdom temp file alone and open
        // nothing.
        app.sendBroadcast(done.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id - 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(temp.exists());
        assertNull(shadowOf(browser).getNextStartedActivity());

        // putExtra on the same Intent replaces the earlier id with this download's.
        app.sendBroadcast(done.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        // On completion the "_temp" suffix is dropped and the file keeps its contents.
        File gpx = new File(tracks, "TET_United_Kingdom_2026-05-01.gpx");
        assertFalse(temp.exists());
        assertEquals("<gpx version=\"1.1\"/>", Files.readString(gpx.toPath()));
        // The reloaded record is subscribed, points at the renamed file, and has its local date
        // equal to the remote date, so the row would now count as current.
        TracksDB saved = LitePal.find(TracksDB.class, uk.getId());
        assertTrue(saved.getSubscribed());
        assertEquals(gpx, new File(saved.getLocalPath()));
        assertEquals(saved.getGPXUpdateDate(), saved.getLocalGPXUpdateDate());
        assertOpensView(browser, uk);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Once agreed, the disclaimer stays away.
        int shown = ShadowDialog.getShownDialogs().size();
        Robolectric.setupActivity(TrackBrowser.class);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void failedDownloadKeepsTheTrackAndSaysSo() throws Exception {
        TracksDB uk = store("United Kingdom", null, null);
        TrackBrowser browser = Robolectric.setupActivity(TrackBrowser.class);
        click(ShadowDialog.getLatestDialog(), R.id.ld_btn_yes);
        tap(browser.findViewById(R.id.list), "United Kingdom");

        // The host gives up on the file and broadcasts the completion with nothing written.
        long id = shadowOf((DownloadManager) browser.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount() - 1;
        // No file was written to the temp path before this broadcast, which is what makes the
        // download fail.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.track_download_error_title), title(ShadowDialog.getLatestDialog()));
        // The record keeps its earlier state: unsubscribed, with no local path, and no view is
        // opened.
        TracksDB saved = LitePal.find(TracksDB.class, uk.getId());
        assertFalse(saved.getSubscribed());
        assertNull(saved.getLocalPath());
        assertNull(shadowOf(browser).getNextStartedActivity());
    }

    @Test
    public void offlineShowsNoticeListsSubscribedOnlyAndRefuseCloses() throws Exception {
        store("United Kingdom", null, null);
        store("Spain", "2026-05-01", folder.newFile("spain.gpx"));
        // Going offline before start makes the activity show a notice and hide tracks that are not
        // subscribed.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        TrackBrowser browser = Robolectric.setupActivity(TrackBrowser.class);

        // Two dialogs show: the disclaimer first and the offline notice on top of it.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.track_browser_noInternet_title), title(notice));
        ListView list = browser.findViewById(R.id.list);
        // The adapter is counted rather than the children, so the unsubscribed United Kingdom row
        // is proven absent from the data, not merely not laid out.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Spain", ((TracksDB) list.getAdapter().getItem(0)).getCountry());
        click(notice, R.id.ld_btn_yes);
        // Confirming the notice keeps the activity open; only the disclaimer's answer can close
        // it.
        assertFalse(browser.isFinishing());

        Dialog disclaimer = ShadowDialog.getShownDialogs().get(0);
        assertEquals(app.getString(R.string.disclaimer_title), title(disclaimer));
        // Refusing the disclaimer finishes the activity and stores no DONTSHOWAGAIN key at all, so
        // the disclaimer shows again next time.
        click(disclaimer, R.id.ld_btn_no);
        assertTrue(browser.isFinishing());
        assertFalse(app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE).contains("DONTSHOWAGAIN"));
    }
}
