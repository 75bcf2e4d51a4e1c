/*
 * Lets the user confirm the country of a track-problem report, pick a problem type and see the
 * linesman who receives it, then passes these choices on to Report_Submit. onCreate checks the
 * launch extras and, only for the expected key, fills the selectors and wires the Next button; any
 * other launch shows an error dialog that ends the activity. setSelectors builds the country list
 * from the stored tracks, showLinesman keeps the linesman labels in step with the country spinner,
 * and NextStep copies both spinners and the matching track's email into the intent extras.
 */
package com.melreria.tet.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.melreria.tet.LovelyDialog.LovelyStandardDialog;
import com.melreria.tet.R;
import com.melreria.tet.litepal.LitePal;
import com.melreria.tet.models.TracksDB;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Second report step: the country of the report, the problem type and the country's linesman.
 * Started by Report with key "TET_REPORT_TRACK_PROBLEM", country and location.
 */
public class Report_Step2 extends AppCompatActivity {

    /**
     * Both come from the launch extras and are null if Report did not send them; Location is shown
     * as it is and forwarded to Report_Submit.
     */
    private String Country, Location;
    private Spinner Country_Selector, Problem_Selector;
    private TextView Report_Linesman, Report_Email;
    // One track per country, sorted by country name. Entry 0 of the country list is the
    // "choose" entry, so country i of the list is CountryList.get(i).
    private final TreeMap<String, TracksDB> CountryTracks = new TreeMap<>();
    /**
     * Built in setSelectors and backs the country spinner, so spinner positions are indexes into
     * it.
     */
    private final List<String> CountryList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize LitePal
        LitePal.initialize(this);

        setContentView(R.layout.report_step2);

        TextView Report_Coords = findViewById(R.id.report_coords);
        Country_Selector = findViewById(R.id.country_selector);
        Problem_Selector = findViewById(R.id.problem_selector);
        Report_Linesman = findViewById(R.id.report_linesman);
        Report_Email = findViewById(R.id.report_email);
        MaterialButton Next = findViewById(R.id.next_button_box);

        Bundle extras = getIntent().getExtras();

        // Three checks run in turn (missing extras, missing key, wrong key), and each gives its
        // own error message; on any of them the Next button gets no listener.
        if (extras != null) {
            String key = extras.getString("key");

            if (key != null) {
                if (key.equals("TET_REPORT_TRACK_PROBLEM")) {
                    Country = extras.getString("country");
                    Location = extras.getString("location");
                    Report_Coords.setText(Location);
                    // Country must already be read here, because setSelectors uses it to preselect
                    // the spinner.
                    setSelectors();
                    Next.setOnClickListener(v -> NextStep());
                }
                else {errorMessage(getResources().getString(R.string.Wrong_Activity_Key));}

            } else {errorMessage(getResources().getString(R.string.Null_Key));}
        }
        else {errorMessage(getResources().getString(R.string.No_Bundle_Extras));}
    }

    private void setSelectors() {
        // The first track stored for a country gives its linesman.
        for (TracksDB track : LitePal.findAll(TracksDB.class)) {
            if (!CountryTracks.containsKey(track.getCountry())) {
                CountryTracks.put(track.getCountry(), track);
            }
        }
        CountryList.add(getResources().getString(R.string.Manually_Select_Country));
        // TreeMap keys come out sorted, so with stored tracks in Spain, France and Spain the list
        // becomes [choose entry, France, Spain] and position 2 means Spain.
        CountryList.addAll(CountryTracks.keySet());

        ArrayAdapter<String> countryAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, CountryList);
        countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Country_Selector.setAdapter(countryAdapter);
        // The country found by Report is preselected only when a stored track has it.
        if (Country != null && CountryTracks.containsKey(Country)) {
            Country_Selector.setSelection(CountryList.indexOf(Country));
        }
        // Fills the linesman labels for the starting selection, which is position 0 unless a
        // country was preselected above.
        showLinesman(Country_Selector.getSelectedItemPosition());
        Country_Selector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                showLinesman(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // With nothing selected, the labels fall back to the empty linesman of the choose
                // entry.
                showLinesman(0);
            }
        });

        // Problem types come from a string array resource; NextStep forwards the chosen entry's
        // text, not its index.
        ArrayAdapter<CharSequence> problemAdapter = ArrayAdapter.createFromResource(this, R.array.route_problems_types, android.R.layout.simple_spinner_item);
        problemAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Problem_Selector.setAdapter(problemAdapter);
    }

    private void showLinesman(int position) {
        // Position 0, the choose entry, has no track, so both labels show only their caption
        // followed by a space.
        TracksDB track = position > 0 ? CountryTracks.get(CountryList.get(position)) : null;
        Report_Linesman.setText(getResources().getString(R.string.linesman_name) + " " + (track != null ? track.getLinesmanName() : ""));
        Report_Email.setText(getResources().getString(R.string.linesman_email) + " " + (track != null ? track.getLinesmanEmail() : ""));
    }

    private void NextStep() {
        int position = Country_Selector.getSelectedItemPosition();
        // Entry 0 is the "choose" entry: a country must be picked first.
        if (position <= 0) {
            // Position -1, which the spinner reports when nothing is selected, also ends up here.
            Toast.makeText(this, getResources().getString(R.string.Manually_Select_Country), Toast.LENGTH_SHORT).show();
            return;
        }
        String SelectedCountry = CountryList.get(position);
        Intent Open_Report_Submit = new Intent(this, Report_Submit.class);
        Open_Report_Submit.putExtra("key", "TET_REPORT_TRACK_REVIEW");
        Open_Report_Submit.putExtra("country", SelectedCountry);
        Open_Report_Submit.putExtra("location", Location);
        Open_Report_Submit.putExtra("problem", Problem_Selector.getSelectedItem().toString());
        // This is the email of the first stored track of the chosen country, the same one
        // showLinesman displays.
        Open_Report_Submit.putExtra("email", CountryTracks.get(SelectedCountry).getLinesmanEmail());
        startActivity(Open_Report_Submit);
    }

    /**
     * Every error at launch ends the activity when the dialog is dismissed.
     */
    private void errorMessage(String errormsg) {
        // The dialog is not cancelable, so back or an outside tap cannot close it; the OK button
        // dismisses the dialog, and its listener then calls finish().
        new LovelyStandardDialog(this, R.style.EditTextTintTheme)
                .setTopColor(getResources().getColor(R.color.colorPrimaryDark))
                .setButtonsColor(getResources().getColor(R.color.colorPrimaryDark))
                .setTopTitleColor(getResources().getColor(R.color.colorWhite))
                .setIcon(R.drawable.ic_tet_logo_black_white)
                .setTitle(getResources().getString(R.string.Error_Starting_Report))
                .setMessage(errormsg)
                .setPositiveButton(getResources().getString(R.string.ok), v -> finish())
                .setCancelable(false)
                .show();
    }
}
