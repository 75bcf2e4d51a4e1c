package com.melreria.tet.utilities;

import static org.junit.Assert.assertEquals;

import com.melreria.tet.R;
import com.melreria.tet.gpxparser.GPXParser;
import com.melreria.tet.gpxparser.domain.Gpx;
import com.melreria.tet.gpxparser.domain.TrackPoint;
import com.melreria.tet.gpxparser.domain.WayPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class GPXToolsTest {

    @Test
    public void encodeXMLEscapesMarkupAndNonAscii() {
        assertEquals("&lt;a b=&quot;1&quot;&gt;Tom&apos;s &amp; co", GPXTools.encodeXML("<a b=\"1\">Tom's & co"));
        assertEquals("smile &#x1f600; caf&#xe9; &#x20ac;", GPXTools.encodeXML("smile \uD83D\uDE00 caf\u00e9 \u20ac"));
        assertEquals("a&#xfffd;b\t\n\r&#xfffd;&#xfffd;&#xfffd;", GPXTools.encodeXML("a\u0001b\t\n\r\uDE00\uFFFE\uD83D"));
        assertEquals("&#xfffd;A", GPXTools.encodeXML("\uD83DA"));
    }

    @Test
    public void writtenWaypointAndTrackPointReadBack() throws Exception {
        String wpt = GPXTools.gpxWayPoint(42.5, -1.25, 812.5, "Fuel & <food>", "Tom's \"caf\u00e9\"", "Gas Station");
        assertEquals("<wpt lon=\"-1.25\" lat=\"42.5\">\n  <ele>812.5</ele>\n  <name>Fuel &amp; &lt;food&gt;</name>\n"
                + "  <sym>Gas Station</sym>\n  <desc>Tom&apos;s &quot;caf&#xe9;&quot;</desc>\n</wpt>\n", wpt);
        String xml = "<gpx>" + wpt + "<trk><trkseg>"
                + GPXTools.gpxTrackPoint(42.1, 1.1, 800, "2026-05-01T10:00:00.000Z") + "</trkseg></trk></gpx>";
        Gpx gpx = new GPXParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        WayPoint w = gpx.getWayPoints().get(0);
        assertEquals(42.5, w.getLatitude(), 0);
        assertEquals(-1.25, w.getLongitude(), 0);
        assertEquals(812.5, w.getElevation(), 0);
        assertEquals("Fuel & <food>", w.getName());
        assertEquals("Tom's \"caf\u00e9\"", w.getDesc());
        assertEquals("Gas Station", w.getSym());
        TrackPoint p = gpx.getTracks().get(0).getTrackSegments().get(0).getTrackPoints().get(0);
        assertEquals(42.1, p.getLatitude(), 0);
        assertEquals(1.1, p.getLongitude(), 0);
        assertEquals(800, p.getElevation(), 0);
        assertEquals(1777629600000L, p.getTime().getMillis());
    }

    @Test
    public void symbolsMapToPins() {
        assertEquals(R.drawable.gpx_pin_hospital, GPXTools.ReturnDrawableWaypoint("Hospital"));
        assertEquals(R.drawable.gpx_pin_hospital, GPXTools.ReturnDrawableWaypoint("Medical Facility"));
        assertEquals(R.drawable.gpx_pin_other, GPXTools.ReturnDrawableWaypoint("hospital"));
        assertEquals(R.drawable.gpx_pin_other, GPXTools.ReturnDrawableWaypoint("Default"));
    }

    @Test
    public void distanceIsInMiles() {
        assertEquals(69.09, GPXTools.distance(45, 10, 46, 10), 0.01);
        // one degree of longitude at 60° is half as long
        assertEquals(34.55, GPXTools.distance(60, 10, 60, 11), 0.02);
    }
}
