/*
 * Runs as a WorkManager job that fetches up to 50 news entries, newest date first, and merges them
 * into the local LitePal NewsDB table keyed by server ID. New items are inserted. A stored item is
 * updated only when the server's modified stamp changed, and extra rows with the same ID are
 * deleted. doWork blocks on a latch until a Volley callback fires, then returns success or retry.
 * A FIRSTFETCH preference stores the first batch as seen without counting it. Later runs count
 * newly enabled unseen items and notify when the count beats the static NewsUpdates.
 */
package com.melreria.tet.workers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.melreria.tet.R;
import com.melreria.tet.activities.MainActivity;
import com.melreria.tet.litepal.LitePal;
import com.melreria.tet.models.NewsDB;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsAPI extends Worker {

    /**
     * LitePal is initialised here so the database queries in the response callback have a context
     * to work with.
     */
    public NewsAPI(@NonNull final Context context, @NonNull final WorkerParameters workerParams) {
        super(context, workerParams);
        LitePal.initialize(context);
    }
    /**
     * The same ID is used to create the channel and to build the notification. They must match, or
     * the notification has no channel on API 26 and up.
     */
    private final static String NOTIFICATION_CHANNEL_ID = "TET";

    /**
     * Process-wide highest count notified so far. It only rises, so a run adding 3 notifies, and a
     * later run adding 2 stays silent. It resets to 0 when the process restarts.
     */
    public static int NewsUpdates = 0;

    /**
     * Posts the notification at once, with a fixed ID of 1, so each call replaces the previous
     * news notification rather than adding another.
     */
    private void scheduleNotificationWithButton(final int Updates) {

        // If on Oreo then notification required a notification channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel notificationChannel = ApiHelper.createNotificationChannel(NOTIFICATION_CHANNEL_ID, "TET - Trans Euro Trail", NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setDescription("News Feed News");
            final NotificationManager notificationManager = getApplicationContext().getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        // Create a PendingIntent that gets fired when the user taps on the notification
        final Intent startAppIntent = new Intent(getApplicationContext(), MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front rather than
        // stacking a new copy on the back stack.
        startAppIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendingStartApp;
        // FLAG_IMMUTABLE exists only from API 23, and newer Android versions require a
        // PendingIntent to state its mutability, hence the version split.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingStartApp = PendingIntent.getActivity(getApplicationContext(), 0, startAppIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingStartApp = PendingIntent.getActivity(getApplicationContext(), 0, startAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // Build a notification object and call build()
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_tet_notification)
                .setContentTitle(getApplicationContext().getResources().getString(R.string.news_feed_notification_title))
                .setContentText(getApplicationContext().getResources().getString(R.string.news_feed_notification_message1) + " " + Updates + " " + getApplicationContext().getResources().getString(R.string.news_feed_notification_message2))
                .setAutoCancel(true)
                .setContentIntent(pendingStartApp)
                .setPriority(NotificationCompat.PRIORITY_LOW);

        // Show the notification.
        NotificationManagerCompat.from(getApplicationContext()).notify(1, builder.build());
    }

    /**
     * Runs on WorkManager's background thread. Volley delivers its callbacks on the main thread,
     * so blocking this thread on the latch does not stop the callbacks from running.
     */
    @NonNull
    @Override
    public Result doWork() {

        // Uses the package name plus "_preferences", the same file
        // PreferenceManager.getDefaultSharedPreferences opens.
        final SharedPreferences prefs = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName() + "_preferences", Context.MODE_PRIVATE);
        final SharedPreferences.Editor edit = prefs.edit();

        /* This fetches the NEWS API for the on-line news feed */

        final boolean firstFetch = prefs.getBoolean("FIRSTFETCH", true);
        // A fresh queue is created for each run and stopped after the answer, so no Volley threads
        // outlive the work.
        final RequestQueue queue = Volley.newRequestQueue(getApplicationContext());
        // doWork waits for the answer below; a network error asks WorkManager to run it again.
        final CountDownLatch answered = new CountDownLatch(1);
        // A one-element array lets both lambdas set the flag, because captured locals must be
        // effectively final.
        final boolean[] failed = {false};

        // Only the 50 most recent entries by date are requested, so older items are never updated
        // or re-enabled by this worker. The token is appended without URL encoding.
        final String url = MainActivity.ServerURL + "collections/get/news?token=" + MainActivity.NewsToken + "&limit=50&sort[date]=-1";
// Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                response -> {
                    try {
                        int Added = 0;
                        JSONObject jsonObject;
                        // Any JSONException, including a missing required field, ends the whole
                        // batch. Rows saved before it stay saved, FIRSTFETCH is not cleared, no
                        // notification is posted, and the work still returns success.
                        final JSONObject jsonResponse = new JSONObject(response);
                        final JSONArray jsonArray = jsonResponse.getJSONArray("entries");
                        for (int r = 0; r < jsonArray.length(); r++) {
                            jsonObject = jsonArray.getJSONObject(r);
                            final String serverID = jsonObject.getString("_id");
                            final String ServerModifiedDate = jsonObject.getString("_modified");
                            final String Status = jsonObject.getString("status");
                            final String Headline = jsonObject.getString("title");
                            final String URL = jsonObject.getString("url");
                            final String Country = jsonObject.getString("country");
                            final String Category = jsonObject.getString("category");
                            final String URL_Type = jsonObject.getString("url_type");
                            final String Published_Date = jsonObject.getString("date");
                            String Photo = "";
                            // The photo field may be "[]", an empty string, or an object with a
                            // path. Any other shape, or a missing field, leaves Photo empty
                            // instead of aborting the item.
                            try {
                                if (!jsonObject.getString("photo").equals("[]") && !jsonObject.getString("photo").equals("")) {
                                    Photo = jsonObject.getJSONObject("photo").getString("path");
                                }
                            } catch (Exception ignored) {
                            }
                            final String NewsText = jsonObject.getString("text");

                                /* country and title cannot be empty, items without either of these are skipped before adding the news to the local sqlite db. */
                            if (!Country.equals("")) {
                                if ((!Headline.equals(""))) {

                                    // an item already stored is found by its server ID
                                    final List<NewsDB> news = LitePal.where("ServerID == ?", serverID).find(NewsDB.class);
                                    if ((news != null) && (news.size() > 0)) {
                                            /* deletes anything after the first one */
                                        if ((news.size()) > 1) {
                                            // Starts at index 1 so exactly one row per server ID
                                            // survives.
                                            for (int i = 1; i < news.size(); i++) {
                                                news.get(i).delete();
                                            }
                                        }
                                        // the stored item is only updated when the server's modified date differs
                                        long ServerLastModifiedDate = 0L;
                                        try {
                                            // An unparsable stamp leaves the value at 0, which
                                            // makes the check below skip the update entirely.
                                            ServerLastModifiedDate = Long.parseLong(ServerModifiedDate);
                                        } catch (final Exception dateTimeException) {
                                            Log.v("TET_API", "Server Modified Date: " + dateTimeException.toString());
                                        }
                                        // The stored row changes only when the stamp is non-zero
                                        // and differs. Stored 100 with server 120 updates the row.
                                        // Server 100 leaves it unchanged, even if other fields
                                        // differ.
                                        if ((ServerLastModifiedDate != 0) && (news.get(0).getLastModifiedDate() != ServerLastModifiedDate)) {
                                            try {
                                                // Parses only the yyyy-MM-dd form. On failure the
                                                // row keeps its previous publish date, and the other
                                                // fields are still updated.
                                                final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.UK);
                                                final java.util.Date date = format.parse(Published_Date);
                                                news.get(0).setPublishDate(date);
                                            } catch (final Exception dateTimeException) {
                                                Log.v("TET_API", "News Published Date: " + dateTimeException.toString());
                                            }
                                            news.get(0).setLastModifiedDate(ServerLastModifiedDate);
                                            if (Status.equals("true")) {
                                                // count items that become enabled and were not seen yet, for the notification
                                                if (!firstFetch) {
                                                    // Counted only on the change from disabled to
                                                    // enabled for an item never seen. Re-enabling a seen
                                                    // item adds nothing.
                                                    if (!news.get(0).getEnabled() && !news.get(0).getSeen()) {
                                                        Added += 1;
                                                    }
                                                }
                                                news.get(0).setEnabled(true);
                                            } else {
                                                news.get(0).setEnabled(false);
                                            }
                                            news.get(0).setTitle(Headline);
                                            news.get(0).setCountry(Country);
                                            news.get(0).setURL(URL);
                                            news.get(0).setCategory(Category);
                                            news.get(0).setPhoto(Photo);
                                            news.get(0).setNewsText(NewsText);
                                            news.get(0).setURLType(URL_Type);
                                            news.get(0).save();
                                        }
                                    } else {
                                        final NewsDB newsDB = new NewsDB();
                                        // Stays 0 when the stamp cannot be parsed. The next run
                                        // with a parsable stamp will then differ and trigger an
                                        // update.
                                        long LastModifiedDate = 0L;
                                        try {
                                            LastModifiedDate = Long.parseLong(ServerModifiedDate);
                                        } catch (final Exception dateTimeException) {
                                            Log.v("TET_API", "Server Modified Date: " + dateTimeException.toString());
                                        }
                                        try {
                                            final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.UK);
                                            final java.util.Date date = format.parse(Published_Date);
                                            newsDB.setPublishDate(date);
                                        } catch (final Exception dateTimeException) {
                                            Log.v("TET_API", "News published Date: " + dateTimeException.toString());
                                        }
                                        newsDB.setServerID(serverID);
                                        if (Status.equals("true")) {
                                            newsDB.setEnabled(true);
                                            if (!firstFetch) {
                                                // On the first fetch nothing is counted, so
                                                // installing the app never produces a notification
                                                // for the initial batch.
                                                Added += 1;
                                            }
                                        } else {
                                            newsDB.setEnabled(false);
                                        }
                                        // Items from the first fetch are stored as seen. Later
                                        // inserts are stored as unseen, which the counting above
                                        // relies on.
                                        newsDB.setSeen(firstFetch);
                                        newsDB.setLastModifiedDate(LastModifiedDate);
                                        newsDB.setTitle(Headline);
                                        newsDB.setCountry(Country);
                                        newsDB.setURL(URL);
                                        newsDB.setCategory(Category);
                                        newsDB.setURLType(URL_Type);
                                        newsDB.setPhoto(Photo);
                                        newsDB.setNewsText(NewsText);
                                        newsDB.save();
                                    }
                                }
                            }

                        }
                        // Notifies only when this run added more than any earlier run in the same
                        // process.
                        if (Added > NewsUpdates) {
                            NewsUpdates = Added;
                            scheduleNotificationWithButton(Added);
                        }
                        // Cleared only after the whole batch parsed. A run that failed part-way is
                        // treated as a first fetch again next time.
                        edit.putBoolean("FIRSTFETCH", false);
                        edit.apply();
                    } catch (final JSONException jsonException) {
                        Log.v("TET_API ", "" + jsonException);
                    }
                    Log.v("NEWS_FEED", "NEWS API FINISHED");
                    // Released on both the success and the error path, so await always returns
                    // once Volley answers.
                    answered.countDown();
                },
                error -> {
                    Log.v("TET_API ", "" + error);
                    // A network or HTTP error makes doWork return retry, so WorkManager runs it
                    // again with backoff.
                    failed[0] = true;
                    answered.countDown();
                });

// Add the request to the RequestQueue.
        queue.add(stringRequest);
        try {
            // await has no timeout, so the worker waits until a callback runs or the thread is
            // interrupted.
            answered.await();
        } catch (InterruptedException e) {
            // An interrupted wait is reported as retry, because the response may not have been
            // processed.
            failed[0] = true;
        }
        queue.stop();
        // Indicate whether the work finished successfully with the Result
        return failed[0] ? Result.retry() : Result.success();
    }
}
