/*
 * Runs as a background job that pulls the track list from the server, reconciles it with the local
 * TracksDB table and raises a notification when subscribed tracks have newer GPX files.
 * WorkManager calls doWork, which sends one Volley GET built from MainActivity.ServerURL and
 * MainActivity.TracksToken. doWork then blocks on a latch until the response or error callback
 * fires. The response callback walks the entries, inserting unknown tracks, pruning duplicate
 * rows, unsubscribing tracks whose file is gone, flagging pending GPX updates and copying changed
 * metadata. The static TrackUpdates counter is shared across runs in the process and decides
 * whether scheduleNotificationWithButton is called.
 */
package com.melreria.tet.workers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.melreria.tet.R;
import com.melreria.tet.activities.MainActivity;
import com.melreria.tet.activities.TrackBrowser;
import com.melreria.tet.litepal.LitePal;
import com.melreria.tet.models.TracksDB;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TracksAPI extends Worker {

    /**
     * Holds the highest pending-update count already announced in this process. A run notifies
     * only when its count beats it: counts of 2, 2 and 3 across three runs notify on the first and
     * third only.
     */
    public static int TrackUpdates = 0;

    /**
     * The channel created and the builder both use this id, so on Android O and later the
     * notification is posted to that channel.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "TET";

    public TracksAPI(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        // Prepares the LitePal database before doWork queries and saves TracksDB rows.
        LitePal.initialize(context);
    }

    /**
     * Builds and posts the update notification, which opens TrackBrowser when tapped. updateCount
     * is placed between two string resources to form the message text.
     */
    private void scheduleNotificationWithButton(int updateCount) {

        // Channels exist only from Android O on, and creating a channel whose id already exists is
        // allowed, so this runs on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "TET - Trans Euro Trail";
            String description = "GPX Track Updates";
            int importance = 4;
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
            channel.setDescription(description);
            NotificationManager notificationManager = getApplicationContext().getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }

        //Open the TrackBrowser
        final Intent trackBrowser = new Intent(getApplicationContext(), TrackBrowser.class);
        // CLEAR_TOP together with SINGLE_TOP reuses a TrackBrowser that is already on top of the
        // stack instead of starting a second copy.
        trackBrowser.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent trackBrowserIntent;
        // FLAG_IMMUTABLE is only defined from Android M on, so older versions get the
        // PendingIntent without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // Request code 0 with FLAG_UPDATE_CURRENT makes later calls reuse and update the same
            // PendingIntent rather than create new ones.
            trackBrowserIntent = PendingIntent.getActivity(getApplicationContext(), 0, trackBrowser, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }
        else trackBrowserIntent = PendingIntent.getActivity(getApplicationContext(), 0, trackBrowser, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder trackUpdates = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_tet_notification)
            .setContentTitle(getApplicationContext().getResources().getString(R.string.notification_trackupdate_title))
            .setContentText(getApplicationContext().getResources().getString(R.string.notification_trackupdate_message1) + " " + updateCount + " " + getApplicationContext().getResources().getString(R.string.notification_trackupdate_message2))
            .setAutoCancel(true)
            .setContentIntent(trackBrowserIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
        // If POST_NOTIFICATIONS is not granted, the notification is built but never posted.
        if (ActivityCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
        {
            // The fixed id 2 makes each new post replace the previous update notification rather
            // than add another one.
            notificationManager.notify(2, trackUpdates.build());
        }
    }

    @NonNull
    @Override
    public Result doWork() {
        // A fresh queue is created for each run and stopped once the answer has arrived.
        RequestQueue queue = Volley.newRequestQueue(getApplicationContext());
        // doWork waits for the answer below; a network error asks WorkManager to run it again.
        final CountDownLatch answered = new CountDownLatch(1);
        // This is an array so the lambdas can set the flag. The latch countdown makes that write
        // visible to doWork before it reads the flag.
        final boolean[] failed = {false};
        // The token goes in the query string, and both parts are read from MainActivity's static
        // fields at run time.
        String trackURL = MainActivity.ServerURL + "collections/get/tracks?token=" + MainActivity.TracksToken;
        StringRequest stringRequest = new StringRequest(StringRequest.Method.GET, trackURL,
                response -> {
                    try {
                        // A key missing from any entry makes getString throw JSONException, which
                        // ends the whole parse at the outer catch. Rows saved for earlier entries
                        // stay saved, and the work still reports success.
                        JSONObject entries = new JSONObject(response);
                        JSONArray trackEntries = entries.getJSONArray("entries");

                        int newTrackUpdates = 0;

                        //Run through all the Entries found.
                        for (int x = 0; x < trackEntries.length(); x++) {
                            JSONObject trackData = trackEntries.getJSONObject(x);
                            String dbServerID = trackData.getString("_id"); //Server Entry id
                            String dbLastModifiedDate = trackData.getString("_modified"); //Server Modified Date
                            String dbCountry = trackData.getString("country"); //Country Name
                            String dbLinesmanName = trackData.getString("linesman"); //Linesman Name
                            String dbLinesmanEmail = trackData.getString("email"); //Linesman Email
                            String dbGPXUrl = trackData.getString("gpxtrack"); //GPX Track URL (Placeholder Incase custom field is not added)

                            // When track_file is present, it replaces the gpxtrack URL with one
                            // built on the fixed server base. When it is absent, the exception is
                            // logged and the gpxtrack value is kept.
                            try {
                                String liveServer = "https://www.tracks-server.example/TET/";
                                dbGPXUrl = liveServer + trackData.getString("track_file"); //GPX File Info
                            } catch (Exception e) {
                                Log.v("TET_API", "Exception: " + e.getMessage());
                            }

                            String dbGPXUpdateDate = trackData.getString("gpx_last_update"); //GPX Track Update Date
                            Date gpxUpdateDate = null;
                            long lastModifiedDate = 0;

                            //If any key pieces of info are missing, do not save the track.
                            if (dbCountry.equals("") || dbGPXUpdateDate.equals("") || dbLinesmanName.equals("") || dbLinesmanEmail.equals("")) {
                                continue;
                            }

                            // Finds local rows by server id. One row per id is expected, and extra
                            // rows are pruned below.
                            List<TracksDB> tracks = LitePal.where("ServerID == ?", dbServerID).find(TracksDB.class);

                            //New Track work
                            if (tracks == null || tracks.size() <= 0) {
                                TracksDB newTrack = new TracksDB();
                                newTrack.setServerID(dbServerID);
                                newTrack.setCountry(dbCountry);
                                newTrack.setLinesmanName(dbLinesmanName);
                                newTrack.setLinesmanEmail(dbLinesmanEmail);
                                newTrack.setGPXUrl(dbGPXUrl);

                                try {
                                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.UK);
                                    gpxUpdateDate = dateFormat.parse(dbGPXUpdateDate);
                                    newTrack.setGPXUpdateDate(gpxUpdateDate);
                                } catch (Exception e) {
                                    Log.v("TET_API", "GPX Update Date: " + e);
                                }

                                try {
                                    lastModifiedDate = Long.parseLong(dbLastModifiedDate);
                                    newTrack.setLastModifiedDate(lastModifiedDate);
                                } catch (Exception e) {
                                    Log.v("TET_API", "Server Modified Date: " + e);
                                }
                                if (gpxUpdateDate != null && lastModifiedDate != 0) {
                                    newTrack.save();
                                }
                                continue;
                            }

                            //If more than one was found, that's not right.
                            //Delete any such duplicates
                            if (tracks.size() > 1) {
                                for (int i = 1; i < tracks.size(); i++) {
                                    tracks.get(i).delete();
                                }
                            }

                            //Check to see if track files actually exist...
                            boolean localDataExists = false;
                            if (tracks.get(0).getSubscribed()) {
                                try {
                                    // A null local path makes the File constructor throw, which
                                    // leaves localDataExists false and so unsubscribes the track
                                    // below.
                                    File checkFile = new File(tracks.get(0).getLocalPath());
                                    localDataExists = checkFile.exists();
                                } catch (Exception e) {
                                    //Local data doesn't exist...
                                }
                            }
                            //If the track is subscribed to, but the file is nowhere to be found...
                            if (tracks.get(0).getSubscribed() && !localDataExists) {
                                tracks.get(0).setSubscribed(false); //Unsubscribe, so the user re-subscribes and triggers the download.
                                tracks.get(0).save();
                            }

                            //See if an update was made since the version installed on the device.
                            if (tracks.get(0).getSubscribed()) {
                                Date serverUpdateDate = null;
                                try {
                                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.UK);
                                    serverUpdateDate = dateFormat.parse(dbGPXUpdateDate);
                                } catch (Exception e) {
                                    Log.v("TET_API", "GPX Update Date: " + e);
                                }
                                Date localUpdateDate = null;
                                if (tracks.get(0).getLocalGPXUpdateDate() != null) {
                                    localUpdateDate = tracks.get(0).getLocalGPXUpdateDate();
                                }
                                if (serverUpdateDate != null && localUpdateDate != null) {
                                    if (serverUpdateDate.after(localUpdateDate)) {
                                        newTrackUpdates++;
                                        tracks.get(0).setPendingGPXUpdate(true);
                                        tracks.get(0).save();
                                    }
                                }
                            }

                            // The date is parsed again because lastModifiedDate is only set in the
                            // new-track branch. It stays 0 if parsing fails, which blocks the sync
                            // below.
                            try {
                                lastModifiedDate = Long.parseLong(dbLastModifiedDate);
                            } catch (Exception e) {
                                Log.v("TET_API", "Server Modified Date: " + e);
                            }

                            //If the entry was modified/updated on the server, perform sync operations
                            if (lastModifiedDate != 0 && tracks.get(0).getLastModifiedDate() != lastModifiedDate) {

                                tracks.get(0).setCountry(dbCountry);
                                tracks.get(0).setLinesmanName(dbLinesmanName);
                                tracks.get(0).setLinesmanEmail(dbLinesmanEmail);
                                tracks.get(0).setGPXUrl(dbGPXUrl);
                                Date gpxUpdateDate2 = null;
                                try {
                                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.UK);
                                    gpxUpdateDate2 = dateFormat.parse(dbGPXUpdateDate);
                                    tracks.get(0).setGPXUpdateDate(gpxUpdateDate2);
                                } catch (Exception e) {
                                    Log.v("TET_API", "GPX Update Date: " + e);
                                }
                                try {
                                    lastModifiedDate = Long.parseLong(dbLastModifiedDate);
                                    tracks.get(0).setLastModifiedDate(lastModifiedDate);
                                } catch (Exception e) {
                                    Log.v("TET_API", "Server Modified Date: " + e);
                                }
                                // The row is saved only when the GPX date parsed, so a bad date
                                // leaves all the copied fields unsaved until a later run.
                                if (gpxUpdateDate2 != null && lastModifiedDate != 0) {
                                    tracks.get(0).save();
                                }
                            }
                        }
                        //If there are updates, show a notification to that effect to the user -- once
                        if (newTrackUpdates > TrackUpdates) {
                            TrackUpdates = newTrackUpdates;
                            scheduleNotificationWithButton(newTrackUpdates);
                        }
                    } catch (JSONException e) {
                        Log.v("TET ", "" + e);
                    }
                    // The latch is counted down both on success and after a JSON error, so bad
                    // data still ends in success rather than retry.
                    answered.countDown();
                },
                error -> {
                    Log.v("TET ", "" + error);
                    // Flags a network or server error so that doWork returns retry.
                    failed[0] = true;
                    answered.countDown();
                });

        queue.add(stringRequest);
        // The request runs on Volley's queue, so its answer is awaited before the result is given.
        try {
            // Volley delivers its callbacks on the main thread by default, not on this worker
            // thread, so blocking here ties the returned result to the answer.
            answered.await();
        } catch (InterruptedException e) {
            // An interruption is treated like a failure and asks WorkManager for a retry.
            failed[0] = true;
        }
        // Stops the queue's threads now that its single request has finished.
        queue.stop();
        return failed[0] ? Result.retry() : Result.success();
    }
}
