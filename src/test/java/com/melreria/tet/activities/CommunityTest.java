/*
 * Checks navigation on the Community and Contribute screens in Robolectric: each tap goes to a
 * real view, and the test reads back the next activity intent the shadow recorded. Link views must
 * start an ACTION_VIEW intent with the exact page address, and the community views must start
 * Contribute instead.
 */
package com.melreria.tet.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.melreria.tet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommunityTest {

    /**
     * Returns null if the click started nothing, so a caller that dereferences the result fails
     * with a NullPointerException.
     */
    private static Intent tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void assertOpensPage(Activity activity, int id, String url) {
        Intent intent = tap(activity, id);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    @Test
    public void eachCardAndButtonOpensItsPage() {
        Community community = Robolectric.setupActivity(Community.class);
        String[] pages = {"https://www.facebook.com/groups/riders-club/", "https://riders-hub.example/forum/index.php",
                "https://www.riders-hub.example/code-conduct/"};
        // Row i holds the card and the button that must both open pages[i]; for example, report
        // and report_button both open the forum page.
        int[][] views = {{R.id.browser, R.id.tracks_button}, {R.id.report, R.id.report_button}, {R.id.feed, R.id.feed_button}};
        for (int i = 0; i < pages.length; i++) {
            for (int id : views[i]) {
                assertOpensPage(community, id, pages[i]);
            }
        }
        for (int id : new int[]{R.id.community, R.id.community_button}) {
            assertEquals(Contribute.class.getName(), tap(community, id).getComponent().getClassName());
        }
    }

    @Test
    public void contributeButtonsOpenTheirPages() {
        Contribute contribute = Robolectric.setupActivity(Contribute.class);
        assertOpensPage(contribute, R.id.fueltank_button_text, "https://www.riders-hub.example/support-us/");
        assertOpensPage(contribute, R.id.BuyMerch_button_text, "https://github.com/example-user/project");
    }
}
