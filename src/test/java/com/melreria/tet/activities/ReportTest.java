/*
 * Robolectric tests of the Report activity, covering a long press on the map, GPS fixes and the
 * pending-reports prompt. A long press places a marker and looks up the country through the
 * shadowed Geocoder. The Report then draws that country's stored GPX track and hands the country
 * and location to the next step. The static CountryGeocoder.answer list and the temporary folder
 * are shared per test: setUp empties the list and spainTrack fills it. Each test builds the
 * activity with start() or a controller and then runs the main looper, so that work the activity
 * posted actually happens before assertions.
 */
package com.melreria.tet.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.melreria.tet.R;
import com.melreria.tet.TestSupport;
import com.melreria.tet.models.ReportsDB;
import com.melreria.tet.models.TracksDB;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The Config line installs CountryGeocoder as the Geocoder shadow for every test in this class, so
 * no real geocoding runs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReportTest.CountryGeocoder.class)
public class ReportTest {
    /**
     * Robolectric's ShadowGeocoder keeps its answer per Geocoder, and Report makes a new one for
     * each lookup, so every Geocoder here answers the country set by the test.
     */
    @Implements(Geocoder.class)
    public static class CountryGeocoder {
        /**
         * Static, so every Geocoder instance reads the same list and the value outlives a single
         * test; setUp replaces it with an empty list each time.
         */
        static List<Address> answer = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Coordinates and maxResults are ignored: the same list comes back for any point, and
            // an empty list means no address was found.
            return answer;
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        TestSupport.startProcess();
        // Both location permissions are granted so the activity can register for location updates,
        // which the GPS-fix test relies on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        CountryGeocoder.answer = new ArrayList<>();
    }

    private static Report start() {
        // setupActivity runs the activity through create, start and resume; idling the main looper
        // afterwards runs whatever those callbacks posted, such as dialogs.
        Report report = Robolectric.setupActivity(Report.class);
        shadowOf(Looper.getMainLooper()).idle();
        return report;
    }

    private static GoogleMap map(Report report) {
        return ((SupportMapFragment) report.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    private static void assertDialogTitle(String title) {
        // Only the most recently shown dialog is checked, read through its ld_title view.
        assertEquals(title, ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.ld_title)).getText().toString());
    }

    /**
     * Requires exactly one marker at the exact point (delta 0), and the camera centred on that
     * latitude at zoom 16; the camera's longitude is not checked.
     */
    private static void assertMarkedAt(GoogleMap map, double lat, double lon) {
        assertEquals(1, map.getMarkers().size());
        Marker marker = map.getMarkers().get(0);
        assertEquals(lat, marker.getPosition().latitude, 0);
        assertEquals(lon, marker.getPosition().longitude, 0);
        assertEquals(lat, map.getCameraPosition().target.latitude, 0);
        assertEquals(16, map.getCameraPosition().zoom, 0);
    }

    /** Stores Spain's track file and has every lookup answer Spain. */
    private void spainTrack(String gpx) throws Exception {
        // A subscribed Spain row whose local path points at a GPX file in the temporary folder,
        // plus a Spain address, so any long press resolves to this track.
        TracksDB track = new TracksDB();
        track.setCountry("Spain");
        track.setLocalPath(TestSupport.write(folder.getRoot(), "Tracks/Spain.gpx", gpx).getPath());
        track.setSubscribed(true);
        track.save();
        Address address = new Address(Locale.US);
        address.setCountryName("Spain");
        CountryGeocoder.answer.add(address);
    }

    @Test
    public void longPressDrawsTheCountryTrackAndNextOpensStep2() throws Exception {
        // The first trk has two segments holding 2 and 1 points, and the second has one segment of
        // 2 points. Joined per track, they give polylines of 3 and 2 points, the second ending at
        // 41.2.
        spainTrack("<gpx><trk><trkseg><trkpt lat=\"40.1\" lon=\"-3.1\"/><trkpt lat=\"40.2\" lon=\"-3.2\"/></trkseg>"
                + "<trkseg><trkpt lat=\"40.3\" lon=\"-3.3\"/></trkseg></trk>"
                + "<trk><trkseg><trkpt lat=\"41.1\" lon=\"-4.1\"/><trkpt lat=\"41.2\" lon=\"-4.2\"/></trkseg></trk></gpx>");

        Report report = start();
        GoogleMap map = map(report);
        // Before any marker is placed, Next shows "No location" and starts nothing.
        report.findViewById(R.id.Report_Second_Step_Text).performClick();
        assertDialogTitle("No location");
        assertNull(shadowOf(report).getNextStartedActivity());

        map.longPress(new LatLng(40.4167789, -3.7037911));
        assertMarkedAt(map, 40.4167789, -3.7037911);
        // The 500 ms idle lets delayed main-looper work run, then the test polls until both
        // polylines appear, since the track is loaded off the main thread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        TestSupport.waitFor(() -> map.getPolylines().size() == 2);
        // One polyline per track, its sections joined, in the cycling colours.
        List<Polyline> lines = map.getPolylines();
        assertEquals(3, lines.get(0).getPoints().size());
        assertEquals(Color.BLUE, lines.get(0).getColor());
        assertEquals(41.2, lines.get(1).getPoints().get(1).latitude, 0);
        assertEquals(Color.GREEN, lines.get(1).getColor());
        // The progress dialog shown while loading must be closed once the lines are drawn.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // A new press moves the marker; the country's track is not loaded a second time.
        int dialogs = ShadowDialog.getShownDialogs().size();
        map.longPress(new LatLng(40.5, -3.6));
        assertMarkedAt(map, 40.5, -3.6);
        map.longPress(new LatLng(40.4167789, -3.7037911));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // An unchanged dialog count shows that no second progress dialog opened for the same
        // country.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertEquals(2, map.getPolylines().size());

        report.findViewById(R.id.Report_Second_Step_Text).performClick();
        Intent step2 = shadowOf(report).getNextStartedActivity();
        assertEquals(Report_Step2.class.getName(), step2.getComponent().getClassName());
        assertEquals("TET_REPORT_TRACK_PROBLEM", step2.getStringExtra("key"));
        assertEquals("Spain", step2.getStringExtra("country"));
        // The location is rounded to five decimals: 40.4167789 becomes 40.41678 (the sixth digit
        // is 8), not 40.41677, and -3.7037911 becomes -3.70379.
        assertEquals("40.41678, -3.70379", step2.getStringExtra("location"));
    }

    @Test
    public void unreadableCountryTrackClosesItsProgress() throws Exception {
        // Truncated XML that cannot be parsed; the progress dialog must still close and no
        // polyline may be drawn.
        spainTrack("<gpx><trk>");
        GoogleMap map = map(start());
        map.longPress(new LatLng(40.4, -3.7));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertDialogTitle("Opening track");
        TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(map.getPolylines().isEmpty());
    }

    @Test
    public void markerRestoredAfterRotationIsPlacedOnce() {
        // A controller is kept, instead of setupActivity, so the same activity can be recreated,
        // paused and resumed.
        ActivityController<Report> controller = Robolectric.buildActivity(Report.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        map(controller.get()).longPress(new LatLng(40.5, -3.6));
        // recreate simulates a configuration change; exactly one marker afterwards means the saved
        // position is restored without being added twice.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        GoogleMap map = map(controller.get());
        assertEquals(1, map.getMarkers().size());

        // The user moves the marker, opens the next step and comes back.
        map.longPress(new LatLng(41.5, -4.6));
        // Pausing and resuming must not bring back the position saved before recreation; the newer
        // press at 41.5, -4.6 has to stay.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertMarkedAt(map, 41.5, -4.6);
        controller.get().findViewById(R.id.Report_Second_Step_Text).performClick();
        // Trailing zeros are not padded: the value is "41.5, -4.6", not five fixed decimals.
        assertEquals("41.5, -4.6", shadowOf(controller.get()).getNextStartedActivity().getStringExtra("location"));
    }

    /**
     * Builds a GPS-provider fix stamped with the current time, carrying the given coordinates and
     * accuracy in metres.
     */
    private static Location fix(double lat, double lon, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void firstGpsFixBetterThan19mMarksTheLocationOnce() {
        Report report = start();
        GoogleMap map = map(report);
        LocationManager manager = (LocationManager) report.getSystemService(Context.LOCATION_SERVICE);
        TextView accuracy = report.findViewById(R.id.gps_accuracy_top);
        TextView message = report.findViewById(R.id.gps_accuracy_bottom);

        // A 25 m fix is reported but is not accurate enough, so no marker is placed yet.
        shadowOf(manager).simulateLocation(fix(41.38, 2.17, 25f));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("GPS Accuracy: 25.0m", accuracy.getText().toString());
        assertEquals("Waiting for a better GPS signal", message.getText().toString());
        assertTrue(map.getMarkers().isEmpty());

        // At 4.8 m the fix passes the threshold, and the marker and camera move to it.
        shadowOf(manager).simulateLocation(fix(41.39, 2.16, 4.8f));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("GPS Accuracy: 4.8m", accuracy.getText().toString());
        assertEquals("GPS signal is good enough", message.getText().toString());
        assertMarkedAt(map, 41.39, 2.16);

        // A later, even better fix still updates the accuracy text, but the marker stays at the
        // first good fix.
        shadowOf(manager).simulateLocation(fix(41.5, 2.5, 3f));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("GPS Accuracy: 3.0m", accuracy.getText().toString());
        assertMarkedAt(map, 41.39, 2.16);
    }

    @Test
    public void pendingReportsAreOfferedOnlyWhenOnline() {
        // One stored ReportsDB row makes the start-up dialog count 1 waiting report.
        ReportsDB pending = new ReportsDB();
        pending.setCountry("Spain");
        pending.save();

        Report report = start();
        assertDialogTitle("You have 1 reports waiting");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Accepting starts Report_Submit with key TET_REPORT_PENDING.
        dialog.findViewById(R.id.ld_btn_yes).performClick();
        Intent submit = shadowOf(report).getNextStartedActivity();
        assertEquals(Report_Submit.class.getName(), submit.getComponent().getClassName());
        assertEquals("TET_REPORT_PENDING", submit.getStringExtra("key"));

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline, so a second Report shows "No
        // internet" instead of the pending prompt.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        start();
        assertDialogTitle("No internet");
    }
}
