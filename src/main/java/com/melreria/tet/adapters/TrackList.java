/*
 * Binds TracksDB records to the rows of the track browser list and stores each record in its row
 * tag for TrackBrowser.onItemClick. The action button's colour and label follow the same checks as
 * onItemClick: a track is subscribed, has a local path and its file exists. It is then marked for
 * update when the server date is later than the local one, or for preview otherwise; every other
 * case shows download.
 */
package com.melreria.tet.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.melreria.tet.R;
import com.melreria.tet.models.TracksDB;
import com.melreria.tet.utilities.General;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TrackList extends ArrayAdapter<TracksDB> {
    /**
     * Layout inflated for each new row; the id given to super is not what getView inflates.
     */
    private final int mResource;
    public TrackList(Context context, int resource, List<TracksDB> items) {
        super(context, R.layout.tracks_list_item, items);
        mResource = resource;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = View.inflate(getContext(), mResource, null);
        }
        TracksDB tracksDB = getItem(position);

        //Add TracksDB object to the View
        row.setTag(tracksDB);

        //Set Up the View

        //Set the Country icon flag
        ImageView imgCountryIcon = row.findViewById(R.id.track_country_icon);
        imgCountryIcon.setImageDrawable(General.CountryFlag(imgCountryIcon.getContext(), tracksDB.getCountry()));

        TextView txtCountryName = row.findViewById(R.id.track_country_name);
        txtCountryName.setText(tracksDB.getCountry());

        TextView txtUpdateDate = row.findViewById(R.id.track_update_date);

            //Get date object:
            Date dtDate = tracksDB.getGPXUpdateDate();
            // Shows the server's GPX update date; without one the text is cleared so a recycled
            // row shows no stale date.
            if(dtDate != null){
                SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd", Locale.UK);
                txtUpdateDate.setText(dateformat.format(dtDate));
            }else{
                txtUpdateDate.setText("");
            }


        MaterialButton MaterialButtonText = row.findViewById(R.id.button_text); //Material Button
        //check if Downloaded
        if(tracksDB.getLocalPath() != null){
            if(tracksDB.getSubscribed()){
                //check if file exist
                File f = new File(tracksDB.getLocalPath());
                if(f.exists()){
                    //now Check if pending our update
                    if(tracksDB.getGPXUpdateDate().after(tracksDB.getLocalGPXUpdateDate())){
                        //there is an update
                        MaterialButtonText.setBackgroundColor(ContextCompat.getColor(MaterialButtonText.getContext(), R.color.red_button));
                        MaterialButtonText.setText(txtCountryName.getContext().getResources().getString(R.string.update_track_button));

                    }else{
                        MaterialButtonText.setBackgroundColor(ContextCompat.getColor(MaterialButtonText.getContext(), R.color.active_button));
                        MaterialButtonText.setText(txtCountryName.getContext().getResources().getString(R.string.preview_track_button));
                    }
                }else{
                    //reset Downloaded
                    MaterialButtonText.setBackgroundColor(ContextCompat.getColor(MaterialButtonText.getContext(), R.color.transparent_button));
                    MaterialButtonText.setText(txtCountryName.getContext().getResources().getString(R.string.download));
                }

            }else{
                //Not subscribed
                MaterialButtonText.setBackgroundColor(ContextCompat.getColor(MaterialButtonText.getContext(), R.color.transparent_button));
                MaterialButtonText.setText(txtCountryName.getContext().getResources().getString(R.string.download));
            }

        }else{
            //Not Downloaded
            MaterialButtonText.setBackgroundColor(ContextCompat.getColor(MaterialButtonText.getContext(), R.color.transparent_button));
            MaterialButtonText.setText(txtCountryName.getContext().getResources().getString(R.string.download));
        }

        // A clickable child would take the touch, so the button is made non-clickable and the tap
        // reaches the list's item click listener instead.
        MaterialButtonText.setClickable(false);


        return row;
    }
}
