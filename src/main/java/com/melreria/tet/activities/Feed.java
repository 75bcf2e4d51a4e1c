/*
 * Lists stored NewsDB entries newest first and loads more as the user scrolls to the end. onCreate
 * initializes LitePal, sets up a full-screen image overlay with an animated close button, and
 * calls GetNews. GetNews trims the table, shows the first 20 enabled entries and attaches scroll
 * and click listeners. The scroll listener calls AddMoreNews, which shares the updatingfeed flag
 * with it to allow at most one page load per second. onItemClick reads the NewsDB in a row's tag
 * and opens its link, shows its photo in the overlay, or shows a toast.
 */
package com.melreria.tet.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.melreria.tet.R;
import com.melreria.tet.adapters.NewsList;
import com.melreria.tet.litepal.LitePal;
import com.melreria.tet.models.NewsDB;
import com.melreria.tet.utilities.General;

import java.util.List;

public class Feed extends AppCompatActivity {

    private AbsListView mListView;
    private NewsList mAdapter;

    ConstraintLayout full_screen_img;
    ImageView FullScreenImage;
    ImageView CloseImageButton;

    /**
     * Set while a page is loading and cleared one second later, so repeated onScroll calls at the
     * list end do not load the same page twice.
     */
    boolean updatingfeed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before GetNews, since every query in this class goes through LitePal.
        LitePal.initialize(this);
        setContentView(R.layout.feed_main);

        mListView = findViewById(R.id.list);

        full_screen_img = findViewById(R.id.full_screen_img);
        FullScreenImage = findViewById(R.id.FullScreenImage);
        CloseImageButton = findViewById(R.id.CloseImageButton);
        CloseImageButton.setOnClickListener(v -> {
            YoYo.with(Techniques.Pulse)
                    .duration(300)
                    .repeat(0)
                    .playOn(CloseImageButton);
            // The zoom-out starts 250 ms into the 300 ms pulse, so the overlay begins closing
            // while the button is still animating.
            new Handler(Looper.getMainLooper()).postDelayed(() -> YoYo.with(Techniques.ZoomOut)
                    .duration(500)
                    .repeat(0)
                    .playOn(full_screen_img),250);
        });

        GetNews();
    }

    private void GetNews(){
        List<NewsDB> news;
        //Once the news table holds 50 entries, keep only the newest 47
        if (LitePal.order("PublishDate desc").find(NewsDB.class).size() >= 50){
            // Over a newest-first order, offset(47) selects every row after the 47th. For example,
            // 52 rows gives 5 deletions. The count above includes disabled rows.
            news = LitePal.order("PublishDate desc").offset(47).find(NewsDB.class);
            for (int i = 0; i < news.size(); i++) {
                news.get(i).delete();
            }
        }
        // Only enabled rows are shown, newest first, in a first page of 20.
        news = LitePal.where("Enabled == ?","1").order("PublishDate desc").limit(20).find(NewsDB.class);
        mAdapter = new NewsList(this, R.layout.news_list_item, news);
        mListView.setAdapter(mAdapter);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Counts the items up to the last visible one. For example, first 15, 5 visible
                // and 20 total reaches the end, so the next page starts at offset 20.
                int lastfiltered = firstVisibleItem + visibleItemCount;
                if (lastfiltered == totalItemCount) {
                    AddMoreNews(lastfiltered);
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
        });
        mListView.setOnItemClickListener(this::onItemClick);
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows without a tag are ignored. The tag is cast to NewsDB, so any other tag type throws.
        if (view.getTag() != null) {
            NewsDB news = (NewsDB) view.getTag();
            // The link takes priority, so an entry with both a link and a photo opens the link.
            // The literal string "null" counts as no link.
            if (news != null && news.getURL() != null && !news.getURL().equals("") && !news.getURL().equals("null")) {
                String url = news.getURL();
                if (!url.contains("http")) {
                    url = "https://" + news.getURL();
                }
                // Parse failures and links that no app can open are only logged.
                try {
                    Uri uri = Uri.parse(url);
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (Exception ex) {
                    Log.v("NewsDebug","Exception: "+ex.getMessage());
                }
            } else if (news != null && news.getPhoto() != null && !news.getPhoto().equals("")){
                // The photo field holds just a file name, which is appended to a fixed media base
                // URL.
                String photo = "https://media.example/news/" + news.getPhoto();
                Glide.with(this)
                        .load(photo)
                        .into(FullScreenImage);

                YoYo.with(Techniques.BounceIn)
                        .duration(500)
                        .repeat(0)
                        .playOn(full_screen_img);
                full_screen_img.setVisibility(View.VISIBLE);

            } else {
                    Toast.makeText(this, getResources().getString(R.string.this_news_has_no_link), Toast.LENGTH_LONG).show();
            }
        }
    }

    private void AddMoreNews(int lastfiltered) {
        if (!updatingfeed) {
            updatingfeed = true;
            // The next 20 enabled entries start at lastfiltered. This lines up only while the
            // adapter holds exactly the rows loaded so far.
            List<NewsDB> news = LitePal.where("Enabled == ?","1").order("PublishDate desc").offset(lastfiltered).limit(20).find(NewsDB.class);
            if (news !=null && news.size() > 0) {
                mAdapter.addAll(news);
                mAdapter.notifyDataSetChanged();
            } else {
                // Reached when no further entries exist, or when the query returned null.
                General.isInternetConnection(this);
            }
            // The flag is cleared after 1000 ms even when nothing was added, so a user resting at
            // the bottom triggers at most one query per second.
            new Handler(Looper.getMainLooper()).postDelayed(() -> updatingfeed = false, 1000);
        }
    }

}
