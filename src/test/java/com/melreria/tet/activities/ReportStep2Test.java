/*
 * Checks the second report step, which shows the linesman for the chosen country and passes the
 * report on to Report_Submit. Before each test the tracks table gets two Spain rows and one France
 * row. start() launches the screen with the same extras Report sends: key, country and location.
 */
package com.melreria.tet.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import com.melreria.tet.R;
import com.melreria.tet.TestSupport;
import com.melreria.tet.models.TracksDB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ReportStep2Test {

    /**
     * Sets only the fields the screen shows: country, linesman and email.
     */
    private static void track(String country, String linesman, String email) {
        TracksDB track = new TracksDB();
        track.setCountry(country);
        track.setLinesmanName(linesman);
        track.setLinesmanEmail(email);
        track.save();
    }

    @Before
    public void setUp() {
        TestSupport.startProcess();
        track("Spain", "Ana", "ana@example.org");
        track("France", "Luc", "luc@example.org");
        // A second Spain row; the tests expect the screen to show the first stored Spain row, Ana.
        track("Spain", "Other", "other@example.org");
    }

    /** Starts step 2 as Report does. */
    private static Report_Step2 start(String country) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Report_Step2.class)
                .putExtra("key", "TET_REPORT_TRACK_PROBLEM").putExtra("country", country).putExtra("location", "40.41678, -3.70379");
        Report_Step2 step2 = Robolectric.buildActivity(Report_Step2.class, intent).setup().get();
        // Idles the main looper so that any work the screen posts during setup has run before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        return step2;
    }

    private static String text(Report_Step2 step2, int id) {
        return ((TextView) step2.findViewById(id)).getText().toString();
    }

    @Test
    public void passedCountryIsPreselectedAndNextOpensSubmit() {
        Report_Step2 step2 = start("Spain");
        assertEquals("40.41678, -3.70379", text(step2, R.id.report_coords));
        assertEquals("Spain", ((Spinner) step2.findViewById(R.id.country_selector)).getSelectedItem());
        assertEquals("Linesman: Ana", text(step2, R.id.report_linesman));
        assertEquals("Email: ana@example.org", text(step2, R.id.report_email));
        ((Spinner) step2.findViewById(R.id.problem_selector)).setSelection(2);

        // Next passes the report on with the key changed to TET_REPORT_TRACK_REVIEW and with the
        // problem at spinner position 2, "Track impassable".
        step2.findViewById(R.id.next_button_box).performClick();
        Intent submit = shadowOf(step2).getNextStartedActivity();
        assertEquals(Report_Submit.class.getName(), submit.getComponent().getClassName());
        assertEquals("TET_REPORT_TRACK_REVIEW", submit.getStringExtra("key"));
        assertEquals("Spain", submit.getStringExtra("country"));
        assertEquals("40.41678, -3.70379", submit.getStringExtra("location"));
        assertEquals("Track impassable", submit.getStringExtra("problem"));
        assertEquals("ana@example.org", submit.getStringExtra("email"));
    }

    @Test
    public void unknownCountryMustBeChosenFirst() {
        // A country that is not in the list leaves the selector at position 0 with no linesman
        // shown, and Next does nothing until a country is chosen.
        Report_Step2 step2 = start("none");
        Spinner countries = step2.findViewById(R.id.country_selector);
        assertEquals(0, countries.getSelectedItemPosition());
        assertEquals("Linesman: ", text(step2, R.id.report_linesman));
        step2.findViewById(R.id.next_button_box).performClick();
        assertNull(shadowOf(step2).getNextStartedActivity());

        // Position 1 is expected to be France; idling lets the screen react to the selection and
        // show Luc before Next is tapped.
        countries.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Linesman: Luc", text(step2, R.id.report_linesman));
        step2.findViewById(R.id.next_button_box).performClick();
        Intent submit = shadowOf(step2).getNextStartedActivity();
        assertEquals("France", submit.getStringExtra("country"));
        assertEquals("luc@example.org", submit.getStringExtra("email"));
    }

    @Test
    public void startWithoutExtrasShowsTheErrorAndClosesOnOk() {
        // With no extras at all, the screen shows an error dialog, and its OK button finishes the
        // activity.
        Report_Step2 step2 = Robolectric.buildActivity(Report_Step2.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Cannot start the report", ((TextView) dialog.findViewById(R.id.ld_title)).getText().toString());
        dialog.findViewById(R.id.ld_btn_yes).performClick();
        assertTrue(step2.isFinishing());
    }
}
