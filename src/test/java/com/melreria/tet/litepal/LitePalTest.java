/*
 * Exercises the LitePal layer with NewsDB and TracksDB. Saving assigns an id, find and findAll
 * read rows back, saving a loaded row updates it in place, and delete removes it. It also checks
 * that the where, order, offset and limit queries the app's callers use return the expected rows.
 * setUp calls TestSupport.startProcess before each test, and the size and order assertions only
 * hold if both tables start empty.
 */
package com.melreria.tet.litepal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melreria.tet.TestSupport;
import com.melreria.tet.models.NewsDB;
import com.melreria.tet.models.TracksDB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class LitePalTest {
    /**
     * One day in milliseconds. news() multiplies it by a day index, so day 1 publishes 86400000 ms
     * after the epoch and rows sort by that index.
     */
    private static final long DAY = 86400000L;

    @Before
    public void setUp() {
        TestSupport.startProcess();
    }

    /**
     * Because DAY is a long, day * DAY is computed in long arithmetic, so large day counts cannot
     * overflow int. The server ID is the title, so queries by ServerID can look a row up by its
     * title.
     */
    private static void news(String title, int day, boolean enabled) {
        NewsDB news = new NewsDB();
        news.setServerID(title);
        news.setTitle(title);
        news.setPublishDate(new Date(day * DAY));
        news.setEnabled(enabled);
        news.save();
    }

    private static TracksDB track(String country, boolean subscribed) {
        TracksDB track = new TracksDB();
        track.setCountry(country);
        track.setSubscribed(subscribed);
        track.save();
        return track;
    }

    /**
     * Joins the titles with commas so a whole ordered result can be checked in one assertEquals;
     * an empty list gives "".
     */
    private static String titles(List<NewsDB> list) {
        return list.stream().map(NewsDB::getTitle).collect(Collectors.joining(","));
    }

    private static String countries(List<TracksDB> list) {
        return list.stream().map(TracksDB::getCountry).collect(Collectors.joining(","));
    }

    @Test
    public void savedRowComesBackIsUpdatedInPlaceAndDeleted() {
        NewsDB news = new NewsDB();
        news.setTitle("Pass open");
        // The value is not a whole second, so the check below would catch a store that truncated
        // it to seconds.
        news.setLastModifiedDate(1700000000123L);
        news.setPublishDate(new Date(1714521600000L));
        news.setEnabled(true);
        news.save();
        // save assigns a positive id, which the later find, update and delete steps use.
        assertTrue(news.getId() > 0);

        NewsDB stored = LitePal.find(NewsDB.class, news.getId());
        assertEquals("Pass open", stored.getTitle());
        assertEquals(1700000000123L, stored.getLastModifiedDate());
        assertEquals(new Date(1714521600000L), stored.getPublishDate());
        assertTrue(stored.getEnabled());
        // Seen and URL were never set, so these checks pin their defaults: false and null.
        assertFalse(stored.getSeen());
        assertNull(stored.getURL());

        stored.setTitle("Pass closed");
        stored.setSeen(true);
        // Saving a row loaded by find updates it. A single row with the same id afterwards proves
        // that no second row was inserted.
        stored.save();
        List<NewsDB> all = LitePal.findAll(NewsDB.class);
        assertEquals(1, all.size());
        assertEquals(news.getId(), all.get(0).getId());
        assertEquals("Pass closed", all.get(0).getTitle());
        assertTrue(all.get(0).getSeen());

        all.get(0).delete();
        assertTrue(LitePal.findAll(NewsDB.class).isEmpty());
        assertNull(LitePal.find(NewsDB.class, news.getId()));
    }

    @Test
    public void callersQueriesSelectWhatTheyExpect() {
        // The days are given out of insertion order, so any ordering below must come from
        // PublishDate. b is the only disabled row.
        news("a", 1, true);
        news("b", 4, false);
        news("c", 3, true);
        news("d", 2, true);
        news("e", 5, true);
        // Feed: enabled news newest first, pages by offset and limit; trimming by offset alone
        assertEquals("e,c,d,a", titles(LitePal.where("Enabled == ?", "1").order("PublishDate desc").limit(20).find(NewsDB.class)));
        // An offset of 1 skips e, and a limit of 2 then takes c and d.
        assertEquals("c,d", titles(LitePal.where("Enabled == ?", "1").order("PublishDate desc").offset(1).limit(2).find(NewsDB.class)));
        // Without the Enabled filter, b is included, giving e, b, c, d, a. An offset of 3 skips e,
        // b and c, so d and a remain without any limit.
        assertEquals("d,a", titles(LitePal.order("PublishDate desc").offset(3).find(NewsDB.class)));
        // NewsAPI: by server ID
        assertEquals("b", titles(LitePal.where("ServerID == ?", "b").find(NewsDB.class)));

        // TrackBrowser: offline only subscribed tracks, online all of them with subscribed first
        TracksDB spain = track("Spain", false);
        track("France", true);
        track("Italy", false);
        // The booleans are matched with the string "1", so only France, the one subscribed row, is
        // returned.
        assertEquals("France", countries(LitePal.where("Subscribed == ?", "1").find(TracksDB.class)));
        // Here "id != ?" with "null" matches all three rows. Sorting Subscribed descending puts
        // France first; the order of the two unsubscribed rows is not checked.
        List<TracksDB> online = LitePal.where("id != ?", "null").order("Subscribed desc").find(TracksDB.class);
        assertEquals(3, online.size());
        assertEquals("France", online.get(0).getCountry());

        assertEquals("Spain", LitePal.find(TracksDB.class, spain.getId()).getCountry());
        // A missing id returns null rather than throwing.
        assertNull(LitePal.find(TracksDB.class, 99));
        // findAll returns the rows in insertion order in this case.
        assertEquals("Spain,France,Italy", countries(LitePal.findAll(TracksDB.class)));
    }
}
