/*
 * Turns a GPX stream into the domain objects by walking an XmlPullParser by hand. parse reads the
 * root's children, readTrack reads a trk's name and segments, and readPoint reads one wpt or
 * trkpt. Each reader is entered on its element's START_TAG and returns on its END_TAG, so the
 * caller's nextTag loop moves on to the next sibling. skip keeps that same rule for unknown
 * elements.
 */
package com.melreria.tet.gpxparser;

import android.util.Xml;

import com.melreria.tet.gpxparser.domain.Gpx;
import com.melreria.tet.gpxparser.domain.Track;
import com.melreria.tet.gpxparser.domain.TrackPoint;
import com.melreria.tet.gpxparser.domain.TrackSegment;
import com.melreria.tet.gpxparser.domain.WayPoint;

import org.joda.time.DateTime;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

// Reads the parts of a GPX 1.1 file the app uses: wpt, and trk/trkseg/trkpt. Other elements are skipped.
public class GPXParser {

    public Gpx parse(InputStream in) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        // A null encoding lets the parser detect the encoding from the stream.
        parser.setInput(in, null);
        // nextTag passes over the XML declaration and whitespace; require then throws unless the
        // root element is gpx.
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, null, "gpx");
        List<Track> tracks = new ArrayList<>();
        List<WayPoint> wayPoints = new ArrayList<>();
        try {
            // nextTag returns END_TAG at </gpx>, which ends the loop.
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                if (parser.getName().equals("wpt")) {
                    wayPoints.add((WayPoint) readPoint(parser, true));
                } else if (parser.getName().equals("trk")) {
                    tracks.add(readTrack(parser));
                } else {
                    skip(parser);
                }
            }
        } catch (IllegalArgumentException e) {
            // A bad number or time: the callers only handle parser and IO errors
            throw new XmlPullParserException(e.toString(), parser, e);
        }
        return new Gpx(tracks, wayPoints);
    }

    private Track readTrack(XmlPullParser parser) throws XmlPullParserException, IOException {
        String name = null;
        List<TrackSegment> segments = new ArrayList<>();
        // A trk without a name keeps a null name. Each trkseg becomes one segment, and an empty
        // trkseg gives an empty point list.
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            if (parser.getName().equals("name")) {
                name = parser.nextText();
            } else if (parser.getName().equals("trkseg")) {
                List<TrackPoint> points = new ArrayList<>();
                while (parser.nextTag() == XmlPullParser.START_TAG) {
                    if (parser.getName().equals("trkpt")) {
                        points.add((TrackPoint) readPoint(parser, false));
                    } else {
                        skip(parser);
                    }
                }
                segments.add(new TrackSegment(points));
            } else {
                skip(parser);
            }
        }
        return new Track(name, segments);
    }

    private Object readPoint(XmlPullParser parser, boolean wayPoint) throws XmlPullParserException, IOException {
        // A missing lat or lon attribute gives null rather than an error. Text that is not a
        // number makes Double.valueOf throw NumberFormatException, which parse turns into an
        // XmlPullParserException.
        Double lat = toDouble(parser.getAttributeValue(null, "lat"));
        Double lon = toDouble(parser.getAttributeValue(null, "lon"));
        Double ele = null;
        DateTime time = null;
        String name = null, desc = null, sym = null;
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            switch (parser.getName()) {
                case "ele": ele = toDouble(parser.nextText()); break;
                // The text is trimmed and read by Joda-Time as an ISO 8601 date-time.
                case "time": time = DateTime.parse(parser.nextText().trim()); break;
                case "name": name = parser.nextText(); break;
                case "desc": desc = parser.nextText(); break;
                case "sym": sym = parser.nextText(); break;
                default: skip(parser);
            }
        }
        // For a trkpt, the name, desc and sym read above are dropped.
        return wayPoint ? new WayPoint(lat, lon, ele, time, name, desc, sym) : new TrackPoint(lat, lon, ele, time);
    }

    private static Double toDouble(String value) {
        return value == null ? null : Double.valueOf(value);
    }

    // Skips the current element with everything inside it
    private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Must be called on a START_TAG. For <ext><a/></ext>, the start of a raises depth to 2,
        // its end drops it to 1, and </ext> drops it to 0, leaving the parser on the END_TAG of
        // the skipped element.
        int depth = 1;
        while (depth > 0) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                depth++;
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("Unexpected end of document", parser, null);
            }
        }
    }
}
