/*
 * Tests the asylum screens. Each test signs in, reaches a screen through the drawer, through
 * NFCRedirect with a tag id, or by an intent that carries a Parameter id, and then checks the
 * visible views. Web traffic is not loaded but recorded in ShadowPostingWebView.POSTS, a static
 * list that every test in the class shares, so it is emptied before each test. The helpers
 * scanTag, person, assertPresence and text cut down the repeated intent building and view lookups.
 */
package at.selteria.icm5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import at.selteria.icm5.activities.AssignmentsDrawer;
import at.selteria.icm5.activities.AsylumWeb;
import at.selteria.icm5.activities.Contacts;
import at.selteria.icm5.activities.NFCRedirect;
import at.selteria.icm5.activities.Person;
import at.selteria.icm5.functions.Functions;
import at.selteria.icm5.functions.Parameter;
import at.selteria.icm5.global.Globals;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;

/**
 * The shadow replaces WebView, so each postUrl is recorded as a String array whose first element
 * is the URL, and nothing goes over the network.
 */
@Config(shadows = ShadowPostingWebView.class)
public class AsylumTest extends AppTest {

    /**
     * POSTS is static and outlives a test, so the exact counts asserted below (2 and 1) would
     * include the previous test's posts without this.
     */
    @Before
    public void forgetPosts() {
        ShadowPostingWebView.POSTS.clear();
    }

    @Test
    public void contactsAndAsylumShowTheContactSearchPage() throws Exception {
        AssignmentsDrawer first = signInToFirstModule(MAX, MAX_PASSWORD);
        Contacts contacts = openFromDrawer(first, "contacts");
        AsylumWeb asylum = openFromDrawer(contacts, "asylum");
        // The URL is built from the mock server's base and the hash that sign-in stored, so it
        // matches only if sign-in has completed.
        String url = server.getBaseUrl() + "ICM/Modules/_Responsive/Main.aspx?mobilehash=" + Globals.getHash() + "&module=contact_search";
        // Opening Contacts and then AsylumWeb gives two posts, and both must go to the same
        // contact search URL.
        assertEquals(2, ShadowPostingWebView.POSTS.size());
        for (String[] post : ShadowPostingWebView.POSTS) assertEquals(url, post[0]);
        assertEquals(View.VISIBLE, asylum.findViewById(R.id.webview).getVisibility());
        // served returns the page the shadow would answer for the recorded post, and it is passed
        // as the assertion message so a failure prints it.
        String page = ShadowPostingWebView.served(ShadowPostingWebView.POSTS.get(0));
        assertTrue(page, page.contains("Gemeinde Leonding") && page.contains("+43 732 654321"));
    }

    @Test
    public void roomTagListsItsAsylumSeekersAndOneIsShown() {
        AssignmentsDrawer first = signInToFirstModule(MAX, MAX_PASSWORD);
        // scanTag returns the NFCRedirect, and nextStarted picks the intent it started, which here
        // is a room screen.
        AsylumWeb room = start(nextStarted(scanTag(first, "04c3d4e5f6")));
        RecyclerView list = room.findViewById(R.id.recyclerView);
        // The residents load in the background, so this polls until the list holds exactly one
        // child with the expected title.
        waitFor("the residents", () -> list.getChildCount() == 1
                && text(list.getChildAt(0), R.id.textTitle).equals("HADDAD Samir"));
        assertEquals("Wohnheim Sonnenhof / Zimmer 1", text(room.findViewById(android.R.id.content), R.id.text_facility));
        // For a room tag the resident list replaces the web view, which stays hidden.
        assertEquals(View.GONE, room.findViewById(R.id.webview).getVisibility());

        list.getChildAt(0).performClick();
        Person person = start(nextStarted(room));
        assertEquals("HADDAD Samir", text(person.findViewById(android.R.id.content), R.id.textTitle));
        assertEquals("Zimmer 1, Bett 2", text(person.findViewById(android.R.id.content), R.id.textAdditional));
        assertPresence(person, R.drawable.check_green);
    }

    @Test
    public void personTagShowsThatPerson() {
        AssignmentsDrawer first = signInToFirstModule(MAX, MAX_PASSWORD);
        Person person = start(nextStarted(scanTag(first, "04e5f60718")));
        assertEquals("HADDAD Samir", text(person.findViewById(android.R.id.content), R.id.textTitle));
        assertPresence(person, R.drawable.check_green);
    }

    /** A tag that names no room opens the web page; a person seen on another day is marked absent, one without presence data gets no mark. */
    @Test
    public void otherTagsOpenTheWebPageAndPresenceFollowsTheLastSighting() {
        signInToFirstModule(MAX, MAX_PASSWORD);
        // Starts AsylumWeb directly with a tag id stored through Parameter, skipping NFCRedirect,
        // so only this screen's single post is recorded.
        AsylumWeb asylum = start(new Intent(app, AsylumWeb.class).putExtra("parameterId", Parameter.SetParameter("04a1b2c3d4")));
        assertEquals(View.VISIBLE, asylum.findViewById(R.id.webview).getVisibility());
        assertEquals(1, ShadowPostingWebView.POSTS.size());
        // No fragment in the container means no room list was built for this tag.
        assertNull(asylum.getSupportFragmentManager().findFragmentById(R.id.container));

        // An IS_HERE_TODAY of 0 selects the red mark.
        assertPresence(person("{\"PERSON_LASTNAME\":\"Karimi\",\"PERSON_FIRSTNAME\":\"Leyla\",\"IS_HERE_TODAY\":0}"), R.drawable.delete_red);
        Person unknown = person("{\"PERSON_LASTNAME\":\"Karimi\",\"PERSON_FIRSTNAME\":\"Leyla\"}");
        // Without an IS_HERE_TODAY key the image is hidden instead of getting a mark.
        assertEquals(View.GONE, unknown.findViewById(R.id.imgHere).getVisibility());
        // The title puts the last name in capitals before the first name.
        assertEquals("KARIMI Leyla", text(unknown.findViewById(android.R.id.content), R.id.textTitle));
    }

    /** A scanned NFC tag reaches the app through NFCRedirect, which opens the screen the tag leads to. */
    private Activity scanTag(AssignmentsDrawer from, String tagId) {
        // The user's setting: tags of rooms do not start the object control.
        Functions.setSharedBoolean(app, "PREF_NFC_OBJECTCONTROL", false);
        return start(new Intent(app, NFCRedirect.class).putExtra("TAGID", tagId));
    }

    private Person person(String json) {
        return start(new Intent(app, Person.class).putExtra("parameterId", Parameter.SetParameter(json)));
    }

    private static void assertPresence(Person person, int drawable) {
        ImageView here = person.findViewById(R.id.imgHere);
        assertEquals(View.VISIBLE, here.getVisibility());
        // Compares the resource the drawable was created from, which Robolectric records, rather
        // than comparing bitmaps.
        assertEquals(drawable, shadowOf(here.getDrawable()).getCreatedFromResId());
    }

    private static String text(View v, int id) {
        // The cast fails with ClassCastException if the id names a view that is not a TextView.
        return ((TextView) v.findViewById(id)).getText().toString();
    }
}
