/*
 * Drives the Feed screen against NewsDB rows it stores itself and a local server that serves one
 * photo. One test checks what the list shows and what each kind of tap does. The other checks that
 * opening the screen trims stored news and that drawing the list loads the next page.
 * NewsAPI.NewsUpdates is a static count that the screen reads and clears, so each test starts it
 * at 0.
 */
package com.melreria.tet.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melreria.tet.R;
import com.melreria.tet.TestSupport;
import com.melreria.tet.litepal.LitePal;
import com.melreria.tet.models.NewsDB;
import com.melreria.tet.server.ServerReplacement;
import com.melreria.tet.workers.NewsAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;
import java.util.GregorianCalendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FeedTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ServerReplacement server;

    @Before
    public void setUp() throws Exception {
        NewsAPI.NewsUpdates = 0;
        File data = folder.newFolder();
        File photo = TestSupport.write(data, "news/p.png", "");
        // A 1x1 PNG, served to Glide for the row image and the full-screen photo.
        Files.write(photo.toPath(), Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg=="));
        server = TestSupport.startServer(data);
        TestSupport.startProcess();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Day is the day of January 2026 used as the publish date, so a higher day is newer; every row
     * gets the same country, category and link type.
     */
    private static NewsDB store(String title, int day, boolean enabled, boolean seen, String url, String photo, String text) {
        NewsDB news = new NewsDB();
        news.setTitle(title);
        news.setPublishDate(new GregorianCalendar(2026, 0, day).getTime());
        news.setEnabled(enabled);
        news.setSeen(seen);
        news.setURL(url);
        news.setPhoto(photo);
        news.setNewsText(text);
        news.setCountry("Spain");
        news.setCategory("Info");
        news.setURLType("Website");
        news.save();
        return news;
    }

    /** Lays the list out tall enough to draw every loaded row. */
    private static ListView drawList(Feed feed) {
        ListView list = feed.findViewById(R.id.list);
        // An exact height of 20000 pixels lets the ListView create a child for every loaded row,
        // so getChildAt(i) matches adapter position i.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 20000);
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void tap(Feed feed, int position) {
        ListView list = drawList(feed);
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
    }

    @Test
    public void listsEnabledNewsNewestFirstAndTapsOpenLinkPhotoOrToast() throws Exception {
        NewsDB unseen = store("Bridge closed", 3, true, false, "example.org/bridge", "", "Closed until June");
        // This row is disabled and also the newest, so a first row of "Bridge closed" proves that
        // disabled news is left out.
        store("Hidden draft", 4, false, false, "", "", "x");
        store("Pass open", 2, true, true, "", "p.png", "");
        // The literal text "null" as the URL is expected to count as no link, so tapping this row
        // shows a toast.
        store("Ford flooded", 1, true, true, "null", "", "Deep water");
        NewsAPI.NewsUpdates = 1;
        Feed feed = Robolectric.setupActivity(Feed.class);
        ListView list = drawList(feed);

        assertEquals(3, list.getAdapter().getCount());
        String[] titles = {"Bridge closed", "Pass open", "Ford flooded"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(list.getChildAt(i), R.id.news_title));
        }
        View first = list.getChildAt(0);
        assertEquals("2026-01-03", text(first, R.id.news_publish_date));
        assertEquals("Info", text(first, R.id.news_category));
        // A row with a link gets the tap hint after a blank line, a row without one shows its text
        // alone, and the row with empty text hides that view.
        assertEquals("Closed until June\n\n" + feed.getString(R.string.news_tap_to_open_link), text(first, R.id.news_text));
        assertEquals("Deep water", text(list.getChildAt(2), R.id.news_text));
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.news_text).getVisibility());
        // Showing the list marks unseen rows as seen and clears the count set to 1 above.
        assertTrue(LitePal.find(NewsDB.class, unseen.getId()).getSeen());
        assertEquals(0, NewsAPI.NewsUpdates);

        tap(feed, 0);
        Intent intent = shadowOf(feed).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.org/bridge", intent.getDataString());

        tap(feed, 1);
        View fullScreen = feed.findViewById(R.id.full_screen_img);
        assertEquals(View.VISIBLE, fullScreen.getVisibility());
        ImageView photo = feed.findViewById(R.id.FullScreenImage);
        // Glide loads the photo from the server off the main thread, so the test waits for it
        // instead of checking at once.
        TestSupport.waitFor(() -> photo.getDrawable() != null);
        feed.findViewById(R.id.CloseImageButton).performClick();
        // Closing fades the overlay out; two seconds of looper time let the animation end at alpha
        // 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0f, fullScreen.getAlpha(), 0.01f);

        tap(feed, 2);
        assertNull(shadowOf(feed).getNextStartedActivity());
        assertEquals(feed.getString(R.string.this_news_has_no_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fiftyStoredKeepsNewest47AndScrollingLoadsNextPage() {
        for (int day = 1; day <= 50; day++) {
            store("News " + day, day, true, true, "", "", "");
        }
        Feed feed = Robolectric.setupActivity(Feed.class);
        // Rows are ordered oldest first. With 50 stored and 47 kept, the three oldest (days 1 to
        // 3) are gone, so the first row is News 4.
        List<NewsDB> kept = LitePal.order("PublishDate").find(NewsDB.class);
        assertEquals(47, kept.size());
        assertEquals("News 4", kept.get(0).getTitle());

        ListView list = feed.findViewById(R.id.list);
        assertEquals(20, list.getAdapter().getCount());
        drawList(feed);
        // Drawing the tall list reaches its end, which loads a second page of 20. Counting newest
        // first from News 50, item 39 is News 50 − 39 = News 11.
        assertEquals(40, list.getAdapter().getCount());
        assertEquals("News 11", ((NewsDB) list.getAdapter().getItem(39)).getTitle());
    }
}
