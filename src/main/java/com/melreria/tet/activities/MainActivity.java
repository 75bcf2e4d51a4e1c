package com.melreria.tet.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.android.material.button.MaterialButton;
import com.melreria.tet.R;
import com.melreria.tet.litepal.LitePal;
import com.melreria.tet.workers.NewsAPI;
import com.melreria.tet.workers.TracksAPI;

import java.util.concurrent.TimeUnit;

/**
 * Main menu and launcher. Schedules the news and track workers and shows their update counts.
 */
public class MainActivity extends AppCompatActivity {

    // Read by NewsAPI and TracksAPI to build their request URLs.
    public static String ServerURL = "https://www.tracks-server.example/api/";
    public static String NewsToken = "YOUR_NEWS_TOKEN";
    public static String TracksToken = "YOUR_TRACKS_TOKEN";
    // Set by TrackBrowser once the track updates have been seen.
    public static boolean ViewedTrackUpdate = false;

    private View News_Bubble, Track_Updates_Box;
    private TextView New_News, Track_Updates;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize LitePal
        LitePal.initialize(this);

        setContentView(R.layout.activity_main);

        News_Bubble = findViewById(R.id.new_news_bubble);
        New_News = findViewById(R.id.new_news);
        Track_Updates_Box = findViewById(R.id.track_updates_notification);
        Track_Updates = findViewById(R.id.track_updates);

        MaterialButton feed_button = findViewById(R.id.feed_button);
        MaterialButton tracks_button = findViewById(R.id.tracks_button);
        MaterialButton report_button = findViewById(R.id.report_button);
        MaterialButton community_button = findViewById(R.id.community_button);

        feed_button.setOnClickListener(v -> startActivity(new Intent(this, Feed.class)));
        tracks_button.setOnClickListener(v -> startActivity(new Intent(this, TrackBrowser.class)));
        report_button.setOnClickListener(v -> startActivity(new Intent(this, Report.class)));
        community_button.setOnClickListener(v -> startActivity(new Intent(this, Community.class)));

        // KEEP leaves an already scheduled worker as it is, so each start does not reschedule.
        WorkManager workManager = WorkManager.getInstance(this);
        workManager.enqueueUniquePeriodicWork("NewsAPI", ExistingPeriodicWorkPolicy.KEEP,
                new PeriodicWorkRequest.Builder(NewsAPI.class, 1, TimeUnit.HOURS).build());
        workManager.enqueueUniquePeriodicWork("TracksAPI", ExistingPeriodicWorkPolicy.KEEP,
                new PeriodicWorkRequest.Builder(TracksAPI.class, 1, TimeUnit.HOURS).build());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The counts are the workers' statics, so they are read again each time the menu shows.
        if (NewsAPI.NewsUpdates > 0) {
            New_News.setText(String.valueOf(NewsAPI.NewsUpdates));
            News_Bubble.setVisibility(View.VISIBLE);
        } else {
            News_Bubble.setVisibility(View.GONE);
        }

        if (TracksAPI.TrackUpdates > 0 && !ViewedTrackUpdate) {
            Track_Updates.setText(String.valueOf(TracksAPI.TrackUpdates));
            Track_Updates_Box.setVisibility(View.VISIBLE);
        } else {
            Track_Updates_Box.setVisibility(View.GONE);
        }
    }
}
