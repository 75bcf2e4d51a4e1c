/*
 * Lists tracks stored in the local LitePal database and lets the user download a track's GPX file
 * through the system DownloadManager or open it for preview. onResume rebuilds the list on each
 * return to the screen. A tap either previews the track or calls DownloadFile, which saves the
 * file under a "_temp" name and registers a receiver for completed downloads. When the broadcast's
 * id matches downloadID, checkDownload closes the progress dialog and getData renames the file,
 * saves the record, refreshes the list and opens the preview. downloadID, DownloadDialog and
 * onDownloadComplete always describe only the most recent download request.
 */
package com.melreria.tet.activities;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;

import androidx.appcompat.app.AppCompatActivity;

import com.melreria.tet.LovelyDialog.LovelyProgressDialog;
import com.melreria.tet.LovelyDialog.LovelyStandardDialog;
import com.melreria.tet.R;
import com.melreria.tet.adapters.TrackList;
import com.melreria.tet.litepal.LitePal;
import com.melreria.tet.models.TracksDB;
import com.melreria.tet.utilities.General;
import com.melreria.tet.workers.TracksAPI;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class TrackBrowser extends AppCompatActivity {

    private AbsListView mListView;
    private DownloadManager downloadManager;
    /**
     * Progress dialog for the most recent download, replaced on each DownloadFile call and
     * dismissed in checkDownload.
     */
    private LovelyProgressDialog DownloadDialog;
    /**
     * Receiver for download-complete broadcasts; DownloadFile unregisters the old one before
     * registering a new one, and onDestroy unregisters whichever is current.
     */
    private BroadcastReceiver onDownloadComplete;
    /**
     * Kept as a field because the disclaimer's agree button writes through it after onCreate has
     * returned.
     */
    private SharedPreferences.Editor editor;
    /**
     * Id returned by enqueue for the latest request; completions with any other id are ignored, so
     * starting a second download replaces the first one's id here.
     */
    private long downloadID;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize LitePal
        LitePal.initialize(this);

        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

        // Opening the browser counts as viewing track updates: the shared update counter is reset
        // to zero.
        MainActivity.ViewedTrackUpdate = true;
        TracksAPI.TrackUpdates = 0;

        // The screen stays on while this activity is visible, including during downloads.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.tracks_main);

        // Same file name that Android's default shared preferences use, so the DONTSHOWAGAIN flag
        // is shared with any code reading those defaults.
        SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
        editor = prefs.edit();

        mListView = findViewById(R.id.list);

        //Display Disclaimer Before downloading
        // Check if disclaimer should be shown.
        if (!prefs.getBoolean("DONTSHOWAGAIN", false)) {
            // Shown on every visit until the user agrees, because only the positive button stores
            // DONTSHOWAGAIN; refusing finishes the activity and stores nothing, and the dialog
            // cannot be dismissed without choosing.
            new LovelyStandardDialog(this, R.style.EditTextTintTheme)
                    .setTopColor(getResources().getColor(R.color.colorPrimaryDark))
                    .setButtonsColor(getResources().getColor(R.color.colorPrimaryDark))
                    .setTopTitleColor(getResources().getColor(R.color.colorWhite))
                    .setIcon(R.drawable.ic_tet_logo_black_white)
                    .setTitle(getResources().getString(R.string.disclaimer_title))
                    .setMessage(getResources().getString(R.string.disclaimer_message))
                    .setPositiveButton (getResources().getString(R.string.disclaimer_agree), v -> {
                        editor.putBoolean( "DONTSHOWAGAIN", true);
                        editor.apply();
                    })
                    .setNegativeButton (getResources().getString(R.string.disclaimer_refuse), v -> {
                        finish();
                    })
                    .setCancelable(false)
                    .show();
        }

        //Show No Internet Dialog
        if (!General.isInternetConnection(this)) {
            // Offline notice, checked on its own, so on a first offline visit it can appear
            // together with the disclaimer.
            new LovelyStandardDialog(this, R.style.EditTextTintTheme)
                    .setTopColor(getResources().getColor(R.color.colorPrimaryDark))
                    .setButtonsColor(getResources().getColor(R.color.colorPrimaryDark))
                    .setTopTitleColor(getResources().getColor(R.color.colorWhite))
                    .setIcon(R.drawable.ic_tet_logo_black_white)
                    .setTitle(getResources().getString(R.string.track_browser_noInternet_title))
                    .setMessage(getResources().getString(R.string.track_browser_noInternet_message))
                    .setPositiveButton (getResources().getString(R.string.ok), null)
                    .setCancelable(false)
                    .show();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilding here means a track saved by getData or changed elsewhere shows its new button
        // state after the preview screen is closed.
        getCountryList();
    }

    /**
     * Without a connection only subscribed tracks are listed, since only those can have a
     * downloaded file to preview; online every row is listed with subscribed tracks sorted to the
     * top.
     */
    private void getCountryList() {

        List<TracksDB> tracksdbList;
        if (!General.isInternetConnection(this)) {
            // Check Offline tracks
            tracksdbList = LitePal.where("Subscribed == ?", "1").find(TracksDB.class);
        } else {
            // Get list with subscribed tracks first
            tracksdbList = LitePal.where("id != ?", "null").order("Subscribed desc").find(TracksDB.class);
        }
        //check if we have anything
        if (tracksdbList != null) {
            //populate the track Adapter
            getListView().setAdapter(new TrackList(this, R.layout.tracks_list_item, tracksdbList));
            // Set again on each rebuild; item clicks go to onItemClick, which reads the TracksDB
            // from the row tag that TrackList.getView sets.
            getListView().setOnItemClickListener(this::onItemClick);
        }
    }

    /**
     * Mirrors the button label chosen in TrackList: a subscribed track whose local file exists
     * opens the preview unless the server date is later than the local one. Every other case
     * downloads. For example, if the server date is later than the stored local date, the track is
     * downloaded again rather than previewed.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (view.getTag() != null) {
            TracksDB trackdb = (TracksDB) view.getTag();
            if (trackdb != null) {
                //Check if already subscribed and if we have local file
                if (trackdb.getLocalPath() != null && trackdb.getSubscribed()) {
                    File f = new File(trackdb.getLocalPath());
                    if (f.exists()) {
                        //File exists
                        //check if there's an update
                        if (trackdb.getGPXUpdateDate().after(trackdb.getLocalGPXUpdateDate())) {
                            //ok Redownload
                            DownloadFile(trackdb);
                        } else {
                            //Preview
                            PreviewTrack(trackdb);
                        }
                    } else {
                        // The record says subscribed but the file is gone, so it is fetched again.
                        DownloadFile(trackdb);
                    }
                } else {
                    //Not subscribed, download file
                    DownloadFile(trackdb);
                }
            }
        }
    }

    /**
     * Tracks_View gets the action key and the database primary id, and loads the track itself by
     * that id.
     */
    private void PreviewTrack(TracksDB trackdb) {
        //go to the preview Activity
        Intent Open_Tracks_View = new Intent(this, Tracks_View.class);
        Open_Tracks_View.putExtra("key", "TET_VIEW_TRACK");
        Open_Tracks_View.putExtra("id", trackdb.getId());  //Primary ID of the track to preview
        startActivity(Open_Tracks_View); //Start the activity

    }

    /**
     * Builds a DownloadManager request for the track's GPX URL, writes to a temporary name in the
     * app's external files, shows a progress dialog and registers a completion receiver. getData
     * completes the work when the broadcast arrives.
     */
    private void DownloadFile(TracksDB trackdb) {
        //Dir where we will store the Files
        String dataDir = getExternalFilesDir(null) + "/Tracks/";

        File dataDirF = new File(dataDir);
        if (!dataDirF.exists()) {
            if (!dataDirF.mkdirs()) {
                // A failed mkdirs is only logged; the request is still enqueued.
                Log.v("TET_API", "Failed to Create Tracks dir");
            }
        }

        Uri uri = Uri.parse(trackdb.getGPXUrl());
        DownloadManager.Request request = new DownloadManager.Request(uri);
        // The system notification shows progress while the download runs, separately from the
        // in-app dialog.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        request.setTitle(getResources().getString(R.string.track_download_progress));
        request.setDescription(trackdb.getCountry());
        request.setAllowedOverMetered(true);
        request.setAllowedOverRoaming(true);
        request.setMimeType("application/octet-stream");

        // setRequiresCharging and setRequiresDeviceIdle only exist from API 24, so older devices
        // skip them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            request.setRequiresCharging(false);
            request.setRequiresDeviceIdle(false);
        }

        //set Final Filename
        SimpleDateFormat dateformatJava = new SimpleDateFormat("yyyy-MM-dd", Locale.UK);
        // The country and the server update date form the name, e.g. country "New Zealand" becomes
        // TET_New_Zealand_<yyyy-MM-dd>.gpx once spaces are replaced and the extension is added;
        // Locale.UK keeps the digits Western whatever the device locale.
        String gpxFileName = "TET_" + trackdb.getCountry() + "_" + dateformatJava.format(trackdb.getGPXUpdateDate());
        gpxFileName = gpxFileName.replace(" ", "_");
        gpxFileName = gpxFileName + ".gpx";

        //Check temp file
        String tempPath = getExternalFilesDir(null) + "/Tracks/" + gpxFileName + "_temp";
        // A leftover temp file with the same name from an earlier attempt is removed before the
        // new download targets that path, so a stale file cannot be renamed in its place.
        File fDel = new File(tempPath);
        if (fDel.exists()) {
            fDel.delete();
        }

        //Set Temporary file
        request.setDestinationInExternalFilesDir(getApplicationContext(), "/Tracks/", gpxFileName + "_temp");

        //Pop a dialog to inform user about progress
        DownloadDialog = new LovelyProgressDialog(this);
        // Cancelling the dialog only hides it; the download keeps running and its completion is
        // still handled.
        DownloadDialog.setTopColor(getResources().getColor(R.color.colorPrimaryDark))
                .setTopTitleColor(getResources().getColor(R.color.colorWhite))
                .setIcon(R.drawable.ic_tet_logo_black_white)
                .setTitle(getResources().getString(R.string.track_download_progress) + " " + trackdb.getCountry())
                .setCancelable(true)
                .show();

        //Destroy listener if it exists
        if (onDownloadComplete != null)
            unregisterReceiver(onDownloadComplete);
        //set listener for download manager
        onDownloadComplete = new BroadcastReceiver() {
            // Captures this request's trackdb and tempPath, so the handler always finishes the
            // track that registered it.
            @Override
            public void onReceive(Context context, Intent intent) {
                //Fetching the download id received with the broadcast
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                //Checking if the received broadcast is for our enqueued download by matching download id
                checkDownload(id, trackdb, tempPath);
            }
        };
        // The id is stored before the receiver is registered, so any matching broadcast compares
        // against the new request.
        downloadID = downloadManager.enqueue(request);
        // Listen for completed downloads
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 registerReceiver requires an export flag; exported is used because the
            // completion broadcast comes from the system download service, not from this app.
            registerReceiver(onDownloadComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), AppCompatActivity.RECEIVER_EXPORTED);
        } else {
            registerReceiver(onDownloadComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }

    }

    /**
     * The completion broadcast also fires for failed downloads and for other downloads, so only
     * the latest enqueued id proceeds; getData handles failure by the missing temp file.
     */
    private void checkDownload(long id, TracksDB trackdb, String tempPath) {
        if (downloadID == id) {
            DownloadDialog.dismiss();
            //Get The Data
            getData(trackdb, tempPath);
        }

    }


    /**
     * Removing "_temp" turns the .gpx_temp path built in DownloadFile back into the final .gpx
     * name, and the rename is what marks the download as usable.
     */
    public void getData(TracksDB trackdb, String tempPath) {
        File fTemp = new File(tempPath);
        //Change filename
        String finalPath = tempPath.replace("_temp", "");
        File finalFile = new File(finalPath);
        // A failed download leaves no temp file to rename, so the track keeps its state and the
        // failure is shown.
        if (!fTemp.renameTo(finalFile)) {
            new LovelyStandardDialog(this, R.style.EditTextTintTheme)
                    .setTopColor(getResources().getColor(R.color.colorPrimaryDark))
                    .setButtonsColor(getResources().getColor(R.color.colorPrimaryDark))
                    .setTopTitleColor(getResources().getColor(R.color.colorWhite))
                    .setIcon(R.drawable.ic_tet_logo_black_white)
                    .setTitle(getResources().getString(R.string.track_download_error_title))
                    .setMessage(getResources().getString(R.string.track_download_error_message))
                    .setPositiveButton (getResources().getString(R.string.ok), null)
                    .setCancelable(false)
                    .show();
            return;
        }

        // Copying the server date into the local date makes the after() checks in onItemClick and
        // TrackList pick preview next time instead of update.
        trackdb.setSubscribed(true); //File is downloaded
        trackdb.setLocalPath(finalPath);
        trackdb.setPendingGPXUpdate(false);
        trackdb.setLocalGPXUpdateDate(trackdb.getGPXUpdateDate());
        // Saved before the list refresh so getCountryList reads the updated row.
        trackdb.save();


        //Refresh data
        getCountryList();
        //Open for preview
        PreviewTrack(trackdb);

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Needed because a receiver registered in DownloadFile would otherwise outlive the
        // activity.
        if (onDownloadComplete != null)
            unregisterReceiver(onDownloadComplete);
    }

    private AbsListView getListView() {
        return mListView;
    }

}
