/*
 * Checks that GPXParser turns GPX text into way points, tracks, segments and track points in
 * document order, and that malformed or non-GPX input ends in an exception. Each test builds the
 * XML as a string and hands it to parse, which feeds it to the parser as UTF-8 bytes through an
 * input stream. Optional child elements that are absent must come back as null, not as zero or
 * empty values. Both tests run under Robolectric.
 */
package com.melreria.tet.gpxparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.melreria.tet.gpxparser.domain.Gpx;
import com.melreria.tet.gpxparser.domain.Track;
import com.melreria.tet.gpxparser.domain.TrackPoint;
import com.melreria.tet.gpxparser.domain.WayPoint;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GPXParserTest {
    /**
     * A new GPXParser is made for each call, so no parser state carries over from one input to the
     * next. UTF-8 matches the encoding declared in the first test's prolog.
     */
    private static Gpx parse(String xml) throws Exception {
        return new GPXParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * A delta of 0 requires the parsed double to equal the literal exactly, so any rounding or
     * scaling of the attribute text fails the test.
     */
    private static void assertPoint(TrackPoint p, double lat, double lon) {
        assertEquals(lat, p.getLatitude(), 0);
        assertEquals(lon, p.getLongitude(), 0);
    }

    @Test
    public void tracksSegmentsAndWaypointsComeBackInFileOrder() throws Exception {
        // Besides the real data, the document holds elements the parser must not confuse with it:
        // a metadata name, link text, and a name nested inside a way point's extensions. The
        // second way point's null name shows that the nested one is ignored. The &amp; entity must
        // come back decoded as "&".
        Gpx gpx = parse("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<gpx version=\"1.1\" creator=\"t\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n"
                + " <metadata><name>Meta</name><link href=\"x\"><text>x</text></link></metadata>\n"
                + " <wpt lat=\"42.5\" lon=\"1.25\"><ele>1200.5</ele><name>Fuel &amp; food</name>"
                + "<desc>Open daily</desc><sym>Gas Station</sym></wpt>\n"
                + " <wpt lat=\"-3\" lon=\"-4.5\"><extensions><name>no</name></extensions></wpt>\n"
                + " <trk><name>Day 1</name>\n"
                + "  <trkseg><trkpt lat=\"42.1\" lon=\"1.1\"><ele>800</ele><time>2026-05-01T10:00:00Z</time></trkpt>"
                + "<trkpt lat=\"42.2\" lon=\"1.2\"/></trkseg>\n"
                + "  <trkseg><trkpt lat=\"42.3\" lon=\"1.3\"/></trkseg>\n"
                + " </trk>\n"
                + " <trk><trkseg><trkpt lat=\"43\" lon=\"2\"/></trkseg></trk>\n"
                + "</gpx>\n");

        List<WayPoint> wpts = gpx.getWayPoints();
        assertEquals(2, wpts.size());
        WayPoint w = wpts.get(0);
        assertEquals(42.5, w.getLatitude(), 0);
        assertEquals(1.25, w.getLongitude(), 0);
        assertEquals(1200.5, w.getElevation(), 0);
        assertEquals("Fuel & food", w.getName());
        assertEquals("Open daily", w.getDesc());
        assertEquals("Gas Station", w.getSym());
        w = wpts.get(1);
        assertEquals(-3, w.getLatitude(), 0);
        assertEquals(-4.5, w.getLongitude(), 0);
        // The getters return objects, so a missing ele, name, desc or sym is null rather than 0 or
        // "".
        assertNull(w.getElevation());
        assertNull(w.getName());
        assertNull(w.getDesc());
        assertNull(w.getSym());

        List<Track> tracks = gpx.getTracks();
        assertEquals(2, tracks.size());
        assertEquals("Day 1", tracks.get(0).getTrackName());
        assertEquals(2, tracks.get(0).getTrackSegments().size());
        List<TrackPoint> first = tracks.get(0).getTrackSegments().get(0).getTrackPoints();
        assertEquals(2, first.size());
        assertPoint(first.get(0), 42.1, 1.1);
        assertEquals(800, first.get(0).getElevation(), 0);
        // Comparing epoch milliseconds keeps the check independent of the time zone the parsed
        // DateTime carries; the trailing Z fixes the instant at UTC.
        assertEquals(DateTime.parse("2026-05-01T10:00:00Z").getMillis(), first.get(0).getTime().getMillis());
        assertPoint(first.get(1), 42.2, 1.2);
        assertNull(first.get(1).getElevation());
        assertNull(first.get(1).getTime());
        assertEquals(1, tracks.get(0).getTrackSegments().get(1).getTrackPoints().size());
        assertPoint(tracks.get(0).getTrackSegments().get(1).getTrackPoints().get(0), 42.3, 1.3);
        // The second trk has no name element, so its name stays null.
        assertNull(tracks.get(1).getTrackName());
        assertPoint(tracks.get(1).getTrackSegments().get(0).getTrackPoints().get(0), 43, 2);
    }

    @Test
    public void fileThatIsNotGpxThrows() throws Exception {
        // There are five cases: an empty input, plain text, a well-formed document whose root is
        // not gpx, a gpx document cut off inside an open trkpt, and a non-numeric lat. Each must
        // end in one of the two caught exceptions.
        String[] files = {"", "not xml at all", "<html><body>404</body></html>",
                "<gpx><trk><trkseg><trkpt lat=\"42\" lon=\"1\">", "<gpx><wpt lat=\"north\" lon=\"1\"/></gpx>"};
        for (String file : files) {
            try {
                parse(file);
                // fail throws AssertionError, which the catch clause does not match, so an input
                // that parses ends the test as a failure.
                fail("parsed: " + file);
            } catch (XmlPullParserException | IOException expected) {
                // what Tracks_View and Report catch
            }
        }
    }
}
