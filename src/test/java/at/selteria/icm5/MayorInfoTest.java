/*
 * Robolectric tests for the mayor-info charts, which are web pages loaded by POST requests.
 * ShadowPostingWebView records each POST as a url-and-body pair in POSTS, and served returns the
 * page text the test server sent for one recorded post. Each test reaches its screen through the
 * drawer's mayor-info submenu. It then checks the JSON bodies sent, in order, and the chart text
 * returned.
 */
package at.selteria.icm5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import at.selteria.icm5.activities.AssignmentsDrawer;
import at.selteria.icm5.activities.MayorInfo_Events;
import at.selteria.icm5.activities.MayorInfo_Statistics;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;

@Config(shadows = ShadowPostingWebView.class)
public class MayorInfoTest extends AppTest {

    @Before
    public void forgetPosts() {
        // POSTS is static and outlives each test. Emptying it first keeps the indices read below
        // pointing at this test's posts.
        ShadowPostingWebView.POSTS.clear();
    }

    @Test
    public void citizenStatisticsShowOneChartPagePerTopic() throws Exception {
        MayorInfo_Statistics statistics = openFromDrawer(mayorInfo(), "mayor_sub_citizen_statistics");
        TabLayout tabs = statistics.findViewById(R.id.tabs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) titles.add(tabs.getTabAt(i).getText().toString());
        assertEquals(List.of("Familienstand", "Haushaltsstatus", "Alter", "Staatsangehörigkeit", "Religion"), titles);
        ViewPager pager = statistics.findViewById(R.id.pager);
        // Paging through all five tabs makes every page send its chart request. Idling the main
        // looper then runs the queued page work before POSTS is read.
        for (int i = 0; i < 5; i++) pager.setCurrentItem(i, false);
        shadowOf(Looper.getMainLooper()).idle();

        List<String> topics = new ArrayList<>();
        for (String[] post : ShadowPostingWebView.POSTS) {
            JSONObject body = new JSONObject(post[1]);
            // Every request goes to the statistics handler on the test server with method
            // GenerateChart.
            assertEquals(server.getBaseUrl() + "Service/StatisticsService.ashx", post[0]);
            assertEquals("GenerateChart", body.getString("method"));
            assertEquals("citizen_statistics", body.getString("module"));
            topics.add(body.getString("dataType"));
        }
        assertEquals(List.of("martialstatus", "householdstatus", "age", "nationality", "religion"), topics);
        // Posts come in page order, so index 2 is the age chart and index 4 the religion chart.
        // The religion page must not contain the age bands, which shows that each post got its own
        // answer.
        String age = ShadowPostingWebView.served(ShadowPostingWebView.POSTS.get(2));
        assertTrue(age, age.contains("0 bis 18 (1850)") && age.contains("ab 65 (2110)"));
        String religion = ShadowPostingWebView.served(ShadowPostingWebView.POSTS.get(4));
        assertTrue(religion, religion.contains("römisch-katholisch (6120)") && !religion.contains("ab 65"));
    }

    @Test
    public void eventsShowTheChartOfEventsPerMonth() throws Exception {
        MayorInfo_Events events = openFromDrawer(mayorInfo(), "mayor_sub_events");
        // Opening the events screen sends exactly one chart request, by month.
        assertEquals(1, ShadowPostingWebView.POSTS.size());
        JSONObject body = new JSONObject(ShadowPostingWebView.POSTS.get(0)[1]);
        assertEquals("events", body.getString("module"));
        assertEquals("month", body.getString("dataType"));
        String page = ShadowPostingWebView.served(ShadowPostingWebView.POSTS.get(0));
        assertTrue(page, page.contains("Juni (12)") && page.contains("Juli (17)"));
        // In the submenu the drawer also offers the way back.
        assertTrue(drawerItem(events, "mayorinfo_back").isVisible());
    }

    /** "Bürgermeister-Info" in the drawer opens its submenu. */
    private AssignmentsDrawer mayorInfo() {
        AssignmentsDrawer first = signInToFirstModule(MAX, MAX_PASSWORD);
        // Selecting mayorinfo switches the drawer to its submenu, where the citizen-statistics
        // item becomes visible.
        first.onNavigationItemSelected(drawerItem(first, "mayorinfo"));
        assertTrue(drawerItem(first, "mayor_sub_citizen_statistics").isVisible());
        return first;
    }
}
