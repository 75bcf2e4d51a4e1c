/*
 * Builds GPX XML fragments for waypoints and track points, escapes free text into pure-ASCII XML,
 * maps waypoint symbol names to drawable resources, rasterises a Drawable into a Maps marker icon,
 * and measures great-circle distance in miles. The waypoint builder passes only the name and
 * description through encodeXML. The symbol, numbers and time are inserted as given. All methods
 * are static and share no state, so they can be called in any order.
 */
package com.melreria.tet.utilities;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.melreria.tet.R;

public class GPXTools {

    /**
     * Returns one complete <wpt> element ending in a newline, so several can be concatenated into
     * a document body. Coordinates come from Double.toString with lon before lat: lat 51.5, lon
     * -0.1, elevation 10 gives <wpt lon="-0.1" lat="51.5"> followed by <ele>10.0</ele>.
     */
    public static String gpxWayPoint (double lat, double lon, double elevation, String pinName, String description, String pinIcon) {
        String newWaypoint = "<wpt lon=\"" + Double.toString(lon) + "\"";
        newWaypoint += " lat=\"" + Double.toString(lat) + "\"";
        newWaypoint += ">\n  <ele>" + Double.toString(elevation) + "</ele>\n";

        /* Name of waypoint */
        newWaypoint += "  <name>" + encodeXML(pinName) + "</name>\n";
        // pinIcon is not passed through encodeXML, so callers must supply text that is already
        // valid XML content, such as the symbol names ReturnDrawableWaypoint recognises.
        newWaypoint += "  <sym>" + pinIcon + "</sym>\n";

        /* Notes for the waypoint */
        newWaypoint += "  <desc>" + encodeXML(description) + "</desc>\n";

        newWaypoint += "</wpt>\n";

        return newWaypoint;
    }

    /**
     * Produces a <trkpt> indented three spaces, with children at five, for nesting inside a track
     * segment. Time is written verbatim, so it must already be a valid XML time string.
     */
    public static String gpxTrackPoint (double lat, double lon, double elevation, String Time) {
        String newTrackPoint = "   <trkpt lon=\"" + Double.toString(lon) + "\"";
        newTrackPoint += " lat=\"" + Double.toString(lat) + "\"";
        newTrackPoint += ">\n     <ele>" + Double.toString(elevation) + "</ele>\n";
        newTrackPoint += "     <time>" + Time + "</time>\n";
        newTrackPoint += "   </trkpt>\n";

        return newTrackPoint;
    }

    /* Sanitise simple text input for use in XML */
    public static String encodeXML(CharSequence cbuf) {
        // A null cbuf throws NullPointerException at length(). An empty one returns an empty
        // string.
        StringBuilder sb = new StringBuilder();
        int clen = cbuf.length();

        for (int i = 0; i < clen; i += 1) {
            // cp starts as a single UTF-16 unit and becomes a full code point only when a valid
            // surrogate pair follows.
            int cp = cbuf.charAt(i);
            /* a high surrogate is combined with the following low surrogate into one code point */
            if (0xd800 <= cp && cp <= 0xdbff && i + 1 < clen && Character.isLowSurrogate(cbuf.charAt(i + 1))) {
                int lo = cbuf.charAt(i + 1);
                // Subtracting 0xd7c0 folds the high surrogate and the 0x10000 offset into one
                // step. For U+1F600 (D83D DE00): 0xD83D-0xD7C0=0x7D, shifted left 10 is 0x1F400,
                // OR 0x200 gives 0x1F600. i is advanced so the low unit is not read again.
                cp = (cp - 0xd7c0) << 10 | lo & 0x3ff;
                i += 1;
            }
            if (cp < 0x80) {
                // Control characters below 0x20 other than tab, LF and CR are not allowed in XML
                // 1.0, so each is replaced with a U+FFFD reference. For example, 0x07 becomes
                // "&#xfffd;".
                if (cp < 0x20 && (cp != 0x9 && cp != 0xd && cp != 0xa)) {
                    sb.append("&#xfffd;");
                } else {
                    // Both quote kinds are escaped along with <, > and &, so the result is safe
                    // inside element text and inside attribute values delimited by either quote.
                    switch (cp) {
                        case '<':
                            sb.append("&lt;");
                            break;
                        case '>':
                            sb.append("&gt;");
                            break;
                        case '&':
                            sb.append("&amp;");
                            break;
                        case '\'':
                            sb.append("&apos;");
                            break;
                        case '"':
                            sb.append("&quot;");
                            break;
                        default:
                            sb.append((char) cp);
                    }
                }
            } else if ((0xd800 <= cp && cp <= 0xdfff)
                    || cp == 0xfffe
                    || cp == 0xffff) {
                // Reached for a high surrogate with no low one after it, a lone low surrogate, or
                // the noncharacters FFFE and FFFF. None of these can be written as a character
                // reference, so each becomes the replacement character.
                sb.append("&#xfffd;");
            } else {
                // Every code point from 0x80 up is written as a hex character reference, so the
                // output is pure ASCII. For example, é (0xe9) becomes "&#xe9;".
                sb.append("&#x").append(Integer.toHexString(cp)).append(';');
            }
        }
        return sb.toString();
    }

    /**
     * Matches the symbol name exactly and case-sensitively. Several names share one icon, such as
     * "ATM" and "Bank". Any unlisted name falls back to gpx_pin_other. A null type throws
     * NullPointerException, as with any switch on a String.
     */
    public static int ReturnDrawableWaypoint(String type) {

        switch (type) {
            case "Amusement Park":
                return R.drawable.gpx_pin_amusement_park;
            case "ATV":
                return R.drawable.gpx_pin_atv;
            case "Airport":
                return R.drawable.gpx_pin_airport;
            case "Medical Facility":
            case "Hospital":
                return R.drawable.gpx_pin_hospital;
            case "ATM":
            case "Bank":
                return R.drawable.gpx_pin_bank;
            case "Anchor":
                return R.drawable.gpx_pin_anchor;
            case "Bar":
                return R.drawable.gpx_pin_coffee;
            case "Car Repair":
                return R.drawable.gpx_pin_repair;
            case "Campground":
                return R.drawable.gpx_pin_camping;
            case "Cemetery":
                return R.drawable.gpx_pin_cemetary;
            case "Church":
                return R.drawable.gpx_pin_church;
            case "Contact, Smiley":
            case "Information":
                return R.drawable.gpx_pin_information;
            case "Convenience Store":
            case "Shopping Center":
                return R.drawable.gpx_pin_shopping;
            case "Crossing":
                return R.drawable.gpx_pin_crossing;
            case "Dam":
                return R.drawable.gpx_pin_dam;
            case "Drinking Water":
            case "Water Source":
                return R.drawable.gpx_pin_waterdrink;
            case "End":
            case "Start":
                // Start and end points share the checkered flag, so the two are not told apart on
                // the map.
                return R.drawable.ic_checkered_flag;
            case "Ferry":
                return R.drawable.gpx_pin_ferry;
            case "Fishing Area":
            case "Fishing Hot Spot Facility":
                return R.drawable.gpx_pin_fishing;
            case "Gas Station":
                return R.drawable.gpx_pin_gas_station;
            case "Lodge":
            case "Lodging":
                return R.drawable.gpx_pin_lodging;
            case "Mine":
            case "Cave":
                return R.drawable.gpx_pin_cave;
            case "Museum":
            case "Building":
            case "Civil":
                return R.drawable.gpx_pin_museum;
            case "Park":
                return R.drawable.gpx_pin_park;
            case "Parking":
                return R.drawable.gpx_pin_parking;
            case "Pharmacy":
                return R.drawable.gpx_pin_pharmacy;
            case "Picnic Area":
                return R.drawable.gpx_pin_picnic_area;
            case "Restaurant":
                return R.drawable.gpx_pin_restaurant;
            case "Restrooms":
                return R.drawable.gpx_pin_restrooms;
            case "RV Park":
                return R.drawable.gpx_pin_rv_camping;
            case "Scenic Area":
                return R.drawable.gpx_pin_scenic;
            case "Swimming Area":
                return R.drawable.gpx_pin_swim;
            case "Summit":
                return R.drawable.gpx_pin_summit;
            case "Telephone":
                return R.drawable.gpx_pin_phone;
            case "Toll Booth":
                return R.drawable.gpx_pin_barrier;
            case "Danger Area":
            case "Skull and Crossbones":
            case "Circle, Red":
                return R.drawable.gpx_pin_circle_red;
            case "Restricted Area":
            case "Circle with X":
                return R.drawable.gpx_pin_restricted;
            case "Military":
                return R.drawable.gpx_pin_military;
            case "Police":
            case "Police Station":
                return R.drawable.gpx_pin_police;
            case "Flag, Blue":
                return R.drawable.gpx_pin_blueflag;
            case "Flag, Green":
                return R.drawable.gpx_pin_greenflag;
            case "Flag, Red":
                return R.drawable.gpx_pin_redflag;
            case "Residence":
                return R.drawable.gpx_pin_residential;
            default:
                return R.drawable.gpx_pin_other;
        }
    }

    /**
     * Rasterises the drawable at its intrinsic size into an ARGB_8888 bitmap. The drawable must
     * report a positive intrinsic width and height, because Bitmap.createBitmap rejects sizes of
     * zero or less, such as the -1 of a plain color drawable. setBounds is required because a
     * drawable draws only within its bounds, and without them nothing reaches the canvas.
     */
    public static BitmapDescriptor getMarkerIconFromDrawable(Drawable drawable) {
        Canvas canvas = new Canvas();
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /* Returns the distance in miles between two locations */
    public static double distance(double lat1, double lng1, double lat2, double lng2) {
        // Mean Earth radius in miles, which sets the unit of the result.
        double earthRadius = 3958.75;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        // Haversine term. For two points one degree of latitude apart on the same meridian,
        // dLat=0.017453 rad and the longitude part is 0, so a=sin²(0.0087266)≈7.615e-5.
        double a = Math.sin(dLat / 2) *
                Math.sin(dLat / 2) +
                Math.sin(dLng / 2) *
                        Math.sin(dLng / 2) * Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2));
        // The atan2 form of the central angle stays accurate for a near 0 and near 1. In the
        // one-degree example c≈0.017453, giving 3958.75*0.017453≈69.09 miles.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return earthRadius * c;
    }
}
