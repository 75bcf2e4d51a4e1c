/*
 * Robolectric tests of Tracks_View, opened with the id of one subscribed Spain track whose GPX
 * file setUp writes under the external files dir. The view loads the file off the main thread and
 * draws one coloured polyline per trk, one marker per waypoint and one check box per section, and
 * reports the summed length. Unchecking or removing sections hides lines, shortens the length, and
 * leaves them out of the edited copy that "open" shares through a chooser. The tests also cover
 * deleting the track, a missing or unparseable file, coarse-only location permission, and having
 * no app for the share.
 */
package com.melreria.tet.activities;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.melreria.tet.R;
import com.melreria.tet.TestSupport;
import com.melreria.tet.gpxparser.GPXParser;
import com.melreria.tet.gpxparser.domain.Gpx;
import com.melreria.tet.litepal.LitePal;
import com.melreria.tet.models.TracksDB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class TracksViewTest {
    // Section k runs 0.1*k degrees north (6.91 mi each step); waypoint k lies beside section k, over 60 mi from the others.
    private static final String GPX = "<?xml version=\"1.0\"?><gpx version=\"1.1\">"
            + "<wpt lat=\"40.05\" lon=\"0\"><ele>5</ele><name>W1</name><desc>d</desc><sym>Summit</sym></wpt>"
            + "<wpt lat=\"41.05\" lon=\"0\"><name>W2</name><sym>Campground</sym></wpt>"
            + "<wpt lat=\"42.05\" lon=\"0\"><ele>7</ele><name>W3</name></wpt>"
            + "<trk><name>S1</name><trkseg><trkpt lat=\"40\" lon=\"0\"/><trkpt lat=\"40.1\" lon=\"0\"/></trkseg></trk>"
            + "<trk><name>S2</name><trkseg><trkpt lat=\"41\" lon=\"0\"/><trkpt lat=\"41.2\" lon=\"0\"/></trkseg></trk>"
            + "<trk><name>S3</name><trkseg><trkpt lat=\"42\" lon=\"0\"/></trkseg><trkseg><trkpt lat=\"42.3\" lon=\"0\"/></trkseg></trk></gpx>";
    /**
     * Rewritten by setUp for every test; the edited copy and the delete test work on the same
     * path.
     */
    private File gpx;
    private TracksDB track;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        TestSupport.startProcess();
        // The edited copy is written beside this file as spain_edited.gpx.
        gpx = TestSupport.write(app.getExternalFilesDir(null), "Tracks/spain.gpx", GPX);
        track = new TracksDB();
        track.setCountry("Spain");
        track.setLinesmanName("Ana");
        track.setLinesmanEmail("ana@example.org");
        track.setLocalPath(gpx.getPath());
        // This local date is what the subtitle prints as "Last updated".
        track.setLocalGPXUpdateDate(new SimpleDateFormat("yyyy-MM-dd", Locale.UK).parse("2026-05-01"));
        track.setSubscribed(true);
        track.save();
    }

    private static Tracks_View start(long id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Tracks_View.class)
                .putExtra("key", "TET_VIEW_TRACK").putExtra("id", id);
        // The key and id extras select the stored track; setup runs create, start and resume.
        return Robolectric.buildActivity(Tracks_View.class, intent).setup().get();
    }

    /**
     * The map fills in asynchronously, so this waits for all 3 lines and 3 markers of GPX before
     * any test inspects them.
     */
    private static GoogleMap shownMap(Tracks_View view) throws InterruptedException {
        GoogleMap map = ((SupportMapFragment) view.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        TestSupport.waitFor(() -> map.getPolylines().size() == 3 && map.getMarkers().size() == 3);
        return map;
    }

    /**
     * The holder must be a Dialog or a Tracks_View; any other type fails the cast.
     */
    private static String text(Object holder, int id) {
        TextView v = holder instanceof Dialog ? ((Dialog) holder).findViewById(id) : ((Tracks_View) holder).findViewById(id);
        return v.getText().toString();
    }

    /**
     * Clicks a button in the newest dialog without idling the looper afterwards.
     */
    private static void tap(int button) {
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
    }

    private static void assertLength(Tracks_View view, String km, String mi) {
        assertEquals("Track length: " + km + "km / " + mi + "mi", text(view, R.id.track_stats));
    }

    /**
     * Section check boxes are looked up by an id equal to the section index, 0 to 2.
     */
    private static CheckBox box(Tracks_View view, int section) {
        return ((LinearLayout) view.findViewById(R.id.Track_Manager)).findViewById(section);
    }

    @Test
    public void showsSectionsAndUncheckedSectionIsLeftOutOfOpenedCopy() throws Exception {
        Tracks_View view = start(track.getId());
        GoogleMap map = shownMap(view);
        assertEquals("Spain", text(view, R.id.tracks_title_text));
        assertEquals("Last updated: 2026-05-01\nAna (ana@example.org)\n", text(view, R.id.tracks_subtitle));
        int[] colors = {Color.BLUE, Color.GREEN, Color.MAGENTA};
        for (int i = 0; i < 3; i++) {
            assertEquals(colors[i], map.getPolylines().get(i).getColor());
            assertTrue(box(view, i).isChecked());
        }
        // The table holds 4 rows for the 3 sections.
        assertEquals(4, ((TableLayout) ((LinearLayout) view.findViewById(R.id.Track_Manager)).getChildAt(0)).getChildCount());
        // S1, S2 and S3 span 0.1, 0.2 and 0.3 degrees of latitude. S3's gap between its two
        // segments counts, so 0.6 degrees gives 6 × 11.12 = 66.72 km, or 41.46 mi.
        assertLength(view, "66.72", "41.46");

        box(view, 1).performClick();
        assertFalse(map.getPolylines().get(1).isVisible());
        // Without S2, 0.4 degrees remain: 44.48 km, or 27.64 mi.
        assertLength(view, "44.48", "27.64");

        view.findViewById(R.id.open_button_text).performClick();
        // The copy is written before the chooser starts, so the test polls for the started
        // activity instead of reading it at once.
        TestSupport.waitFor(() -> shadowOf(view).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(view).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent open = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content://com.melreria.tet/tracks/spain_edited.gpx", open.getDataString());
        // The copy drops the unchecked S2 but keeps S3's two segments and all three waypoints,
        // since unchecking a section does not remove waypoints.
        Gpx edited = new GPXParser().parse(new FileInputStream(new File(gpx.getParent(), "spain_edited.gpx")));
        assertEquals(2, edited.getTracks().size());
        assertEquals("S1", edited.getTracks().get(0).getTrackName());
        assertEquals("S3", edited.getTracks().get(1).getTrackName());
        assertEquals(2, edited.getTracks().get(1).getTrackSegments().size());
        assertEquals(3, edited.getWayPoints().size());
        assertEquals("W3", edited.getWayPoints().get(2).getName());
    }

    @Test
    public void polylineTapRemovesSectionsAndCleanUpHidesFarWaypoints() throws Exception {
        Tracks_View view = start(track.getId());
        GoogleMap map = shownMap(view);

        map.tapPolyline(map.getPolylines().get(1));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The title numbers sections from 1, so polyline index 1 is "Section 2".
        assertEquals("Section 2 Options:", text(dialog, R.id.ld_title));
        assertEquals("Only this one", text(dialog, R.id.ld_btn_no));
        assertEquals("Cancel", text(dialog, R.id.ld_btn_neutral));
        tap(R.id.ld_btn_yes);
        assertFalse(map.getPolylines().get(1).isVisible());
        assertFalse(box(view, 1).isChecked());
        assertLength(view, "44.48", "27.64");
        assertEquals("Clean waypoints", text(ShadowDialog.getLatestDialog(), R.id.ld_title));
        tap(R.id.ld_btn_yes);
        // W2 lies beside the removed S2 and more than 60 mi from S1 and S3, so only its marker is
        // hidden by the clean-up.
        TestSupport.waitFor(() -> !map.getMarkers().get(1).isVisible());
        assertTrue(map.getMarkers().get(0).isVisible() && map.getMarkers().get(2).isVisible());

        // "Only this one" on section 1 hides the still visible section 3 and, after clean-up, its waypoint
        map.tapPolyline(map.getPolylines().get(0));
        tap(R.id.ld_btn_no);
        assertTrue(map.getPolylines().get(0).isVisible());
        assertFalse(map.getPolylines().get(2).isVisible() || box(view, 2).isChecked());
        // Only S1 is left: 0.1 degrees, 11.12 km, or 6.91 mi.
        assertLength(view, "11.12", "6.91");
        // This accepts the clean-up offered after "Only this one", which then hides W3 next to the
        // hidden S3.
        tap(R.id.ld_btn_yes);
        TestSupport.waitFor(() -> !map.getMarkers().get(2).isVisible());
        assertTrue(map.getMarkers().get(0).isVisible());
    }

    @Test
    public void deleteUnsubscribesAndMissingOrBadFileGivesError() throws Exception {
        Tracks_View view = start(track.getId());
        shownMap(view);
        // Deleting removes the file and clears the subscription, the local path and the local date
        // in the stored record.
        view.findViewById(R.id.deletetrack_button_text).performClick();
        assertFalse(gpx.exists());
        TracksDB stored = LitePal.find(TracksDB.class, track.getId());
        assertFalse(stored.getSubscribed());
        assertNull(stored.getLocalPath());
        assertNull(stored.getLocalGPXUpdateDate());
        assertEquals("Track deleted", text(ShadowDialog.getLatestDialog(), R.id.ld_title));
        tap(R.id.ld_btn_yes);
        assertTrue(view.isFinishing());

        // A stored track whose file is gone: error dialog, unsubscribed
        stored.setLocalPath(gpx.getPath());
        stored.setSubscribed(true);
        stored.save();
        view = start(stored.getId());
        TestSupport.waitFor(() -> "Track error".equals(text(ShadowDialog.getLatestDialog(), R.id.ld_title)));
        assertFalse(LitePal.find(TracksDB.class, stored.getId()).getSubscribed());
        tap(R.id.ld_btn_yes);
        assertTrue(view.isFinishing());

        // A file that does not parse gives the same error
        Dialog before = ShadowDialog.getLatestDialog();
        TestSupport.write(gpx.getParentFile(), gpx.getName(), "<gpx><trk>");
        start(stored.getId());
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != before
                && "Track error".equals(text(ShadowDialog.getLatestDialog(), R.id.ld_title)));
    }

    @Test
    public void coarseLocationAloneShowsTheTrack() throws Exception {
        // Only fine location is denied; coarse location stays granted from setUp.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(ACCESS_FINE_LOCATION);
        shownMap(start(track.getId()));
    }

    @Test
    public void openWithNoAppForGpxSaysSo() throws Exception {
        Tracks_View view = start(track.getId());
        shownMap(view);
        // Robolectric keeps this setting for later tests, so it is undone right after the share.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        view.findViewById(R.id.open_button_text).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        assertEquals("No app found", text(ShadowDialog.getLatestDialog(), R.id.ld_title));
        tap(R.id.ld_btn_yes);
        // After the confirmation, no dialog from this test may still be showing.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }
}
