/*
 * Robolectric tests for the MyICM screen, whose pager holds one list page per entry type behind
 * tabs, and for its search and add actions. The titles helper moves the pager to a page and runs
 * the main looper. It then reads that page fragment's ListView, keeping each item's first line, so
 * every check reads the adapters the user would see.
 */
package at.selteria.icm5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ListView;

import at.selteria.icm5.activities.MyICM;
import at.selteria.icm5.activities.Notice2;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class MyICMTest extends AppTest {

    @Test
    public void myIcmShowsTheEntriesPagedByTypeWithTheAppointmentsFirst() {
        MyICM myIcm = open();
        assertEquals(List.of("Alle", "Termine", "Mails", "Notizen", "Abos", "Aufgaben"), tabs(myIcm));
        // The pager opens on page 1, the appointments, rather than on "Alle".
        assertEquals(1, ((ViewPager) myIcm.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(List.of("Baubesprechung Volksschule"), titles(myIcm, 1));
        // The "Alle" page holds all six entries, whatever their type.
        assertEquals(6, titles(myIcm, 0).size());
        assertTrue(titles(myIcm, 0).contains("Schlüssel beim Hausmeister abholen"));
    }

    @Test
    public void searchFiltersEveryPageAndAddOpensANewNotice() {
        MyICM myIcm = open();
        Menu menu = ((Toolbar) myIcm.findViewById(R.id.toolbar)).getMenu();
        ((SearchView) menu.findItem(R.id.menu_search).getActionView()).setQuery("RECHNUNG", false);
        waitFor("the filtered pages", () -> titles(myIcm, 0).size() == 1);
        assertEquals(List.of("Rückfrage Rechnung 2024-117"), titles(myIcm, 0));
        assertEquals(List.of(), titles(myIcm, 1));
        assertEquals(6, tabs(myIcm).size());

        // The add item starts Notice2 for a new notice.
        myIcm.onOptionsItemSelected(menu.findItem(R.id.menu_add));
        assertEquals(Notice2.class.getName(), nextStarted(myIcm).getComponent().getClassName());
    }

    private MyICM open() {
        MyICM myIcm = openFromDrawer(signInToFirstModule(MAX, MAX_PASSWORD), "myicm");
        // The pages fill after loading, so the wait needs more than one tab and a non-empty
        // appointments page.
        waitFor("the MyICM pages", () -> tabs(myIcm).size() > 1 && !titles(myIcm, 1).isEmpty());
        return myIcm;
    }

    private static List<String> tabs(MyICM myIcm) {
        TabLayout tabs = myIcm.findViewById(R.id.tabs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) titles.add(tabs.getTabAt(i).getText().toString());
        return titles;
    }

    /** The first lines (titles) of a page's entries. */
    private static List<String> titles(MyICM myIcm, int page) {
        ViewPager pager = myIcm.findViewById(R.id.pager);
        pager.setCurrentItem(page, false);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> titles = new ArrayList<>();
        // instantiateItem returns the fragment the adapter already holds for that position, here
        // the one the pager just showed. A page whose root view is not a ListView counts as having
        // no titles.
        Fragment shown = (Fragment) ((FragmentStatePagerAdapter) pager.getAdapter()).instantiateItem(pager, page);
        ListView list = shown.getView() instanceof ListView ? (ListView) shown.getView() : null;
        if (list == null) return titles;
        // Each item's text is cut at the first newline, so "Title\nDetails" becomes "Title".
        for (int i = 0; i < list.getAdapter().getCount(); i++) titles.add(list.getAdapter().getItem(i).toString().split("\n")[0]);
        return titles;
    }
}
