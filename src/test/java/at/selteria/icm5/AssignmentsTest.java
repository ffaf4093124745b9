package at.selteria.icm5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import at.selteria.icm5.activities.Assignment;
import at.selteria.icm5.activities.AssignmentIntent_Call;
import at.selteria.icm5.activities.AssignmentIntent_Confirm;
import at.selteria.icm5.activities.AssignmentIntent_Decline;
import at.selteria.icm5.activities.AssignmentSignature;
import at.selteria.icm5.activities.AssignmentsDrawer;
import at.selteria.icm5.activities.AssignmentsPopup;
import at.selteria.icm5.activities.NotificationUserIntent;
import at.selteria.icm5.adapters.AssignmentsPagerAdapter;
import at.selteria.icm5.base.BaseData;
import at.selteria.icm5.data.AssignmentData;
import at.selteria.icm5.data.NotificationUserData;
import at.selteria.icm5.fragments.AssignmentsFragment;
import at.selteria.icm5.functions.DF;
import at.selteria.icm5.functions.Functions;
import at.selteria.icm5.functions.Parameter;
import at.selteria.icm5.global.Codes;
import at.selteria.icm5.services.FirebaseInstanceService;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;

import java.util.Calendar;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The assignments list, an assignment with details, done and signature, the popup and push messages. */
public class AssignmentsTest extends AppTest {

    /**
     * Searches a fresh copy of the server's rows for the given ID; null when none matches.
     */
    static JsonObject serverRow(String module, long id) {
        for (JsonObject r : serverRows(module)) if (r.get("ID").getAsLong() == id) return r;
        return null;
    }

    /**
     * A missing row and a missing column both read as 0, the same as a stored 0.
     */
    static long serverLong(String module, long id, String column) {
        JsonObject r = serverRow(module, id);
        return r == null || !r.has(column) ? 0 : r.get(column).getAsLong();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** All texts of the TextViews a layout holds. */
    private static String texts(ViewGroup layout) {
        // Only direct children are read, each text ending in a newline, so a TextView nested in
        // another layout is not included.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < layout.getChildCount(); i++)
            if (layout.getChildAt(i) instanceof TextView) sb.append(((TextView) layout.getChildAt(i)).getText()).append('\n');
        return sb.toString();
    }

    private static ListView pageList(AssignmentsPagerAdapter pages, int page) {
        // The fragment's view is null until the pager creates it, so callers wait for it first.
        return (ListView) pages.getItem(page).getView().findViewById(R.id.listView);
    }

    /** Signs in (first module: assignments) and waits for the synced Offen page. */
    private AssignmentsDrawer openAssignments() {
        // The cast relies on this sign-in opening AssignmentsDrawer; two is the number of open
        // rows the sample data gives.
        AssignmentsDrawer drawer = signInToFirstModule(MAX, MAX_PASSWORD);
        AssignmentsPagerAdapter pages = (AssignmentsPagerAdapter) ((ViewPager) drawer.findViewById(R.id.pager)).getAdapter();
        // The view, then the adapter, then the row count are checked in that order, so each getter
        // runs only once the one before it is there.
        waitFor("the open assignments", () -> pages.getItem(0).getView() != null && pageList(pages, 0).getAdapter() != null
                && pageList(pages, 0).getAdapter().getCount() == 2);
        return drawer;
    }

    /** Opens an assignment as the list does and waits for its reloaded details. */
    private Assignment openAssignment(AssignmentsDrawer drawer, long id) {
        AssignmentsPagerAdapter pages = (AssignmentsPagerAdapter) ((ViewPager) drawer.findViewById(R.id.pager)).getAdapter();
        ListView list = pageList(pages, 0);
        // The row is found by ID rather than by a fixed position, so the test does not rely on the
        // list's order; the ID passed must be on the Offen page.
        int position = 0;
        while (list.getAdapter().getItemId(position) != id) position++;
        list.performItemClick(list.getAdapter().getView(position, null, list), position, id);
        // The list starts the assignment for a result, so its intent is taken from the for-result
        // queue and started here through create, start and resume.
        Assignment screen = start(shadowOf(drawer).getNextStartedActivityForResult().intent);
        // The loading image hides once the screen's reload has ended, so details checked
        // afterwards are the reloaded ones.
        waitFor("the assignment's reload", () -> screen.findViewById(R.id.imageLoading).getVisibility() != View.VISIBLE);
        return screen;
    }

    private static void draw(View v) {
        // Three events are sent straight to the view. DOWN at (10,10) starts the path, and MOVE to
        // (60,40) and UP at (90,20) each add a line and mark it drawn. The times t, t+10 and t+20
        // keep them in order.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 90, 20, 0));
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Starts what a notification action's PendingIntent holds. */
    private static Intent actionIntent(Notification n, int i) {
        // Reads the Intent the action's PendingIntent wraps without sending it, so the test builds
        // the activity itself.
        return shadowOf(n.actions[i].actionIntent).getSavedIntent();
    }

    // ---- one test per job -----------------------------------------------------------------------

    @Test
    public void listShowsAssignmentsByPageWithGroupsAndColours() {
        AssignmentsDrawer drawer = openAssignments();
        AssignmentsPagerAdapter pages = (AssignmentsPagerAdapter) ((ViewPager) drawer.findViewById(R.id.pager)).getAdapter();
        // The four pages in pager order; the loop further down uses the same indexes 0 to 3.
        assertEquals("Offen", pages.getPageTitle(0));
        assertEquals("Anfragen", pages.getPageTitle(1));
        assertEquals("Daueraufträge", pages.getPageTitle(2));
        assertEquals("Erledigt", pages.getPageTitle(3));

        ListView open = pageList(pages, 0);
        View today = open.getAdapter().getView(0, null, open), tomorrow = open.getAdapter().getView(1, null, open);
        assertEquals("Heute", text(today, R.id.text_header));
        assertEquals("Wartung Heizung Volksschule", text(today, R.id.text_title));
        assertEquals("A-2024-001  Gemeinde Leonding", text(today, R.id.text_nr));
        // Only the time range at the end is fixed; the text before it is not checked.
        assertTrue(text(today, R.id.text_date).endsWith("08:00 - 12:00"));
        assertEquals("Heizkessel prüfen", text(today, R.id.text_info));
        // The row's colour bar must carry a ColorDrawable; its ARGB value is compared.
        assertEquals(0xFF1565C0, ((ColorDrawable) today.findViewById(R.id.view_color).getBackground()).getColor());
        assertEquals("Morgen", text(tomorrow, R.id.text_header));
        assertEquals(0xFFC62828, ((ColorDrawable) tomorrow.findViewById(R.id.view_color).getBackground()).getColor());

        // A 0 means page 1's background is not checked; firstIds holds the ID of each page's first
        // row.
        int[] backgrounds = {R.color.colored_bg_1, 0, R.color.colored_bg_2, R.color.colored_bg_3};
        long[] firstIds = {500, 502, 503, 504};
        // openAssignments only waited for page 0, so page 3's list may not have its adapter yet.
        waitFor("all pages", () -> pageList(pages, 3).getAdapter() != null);
        for (int page = 0; page < 4; page++) {
            View root = pages.getItem(page).getView().findViewById(R.id.relativeLayout);
            if (backgrounds[page] != 0)
                assertEquals(drawer.getResources().getColor(backgrounds[page]), ((ColorDrawable) root.getBackground()).getColor());
            assertEquals(firstIds[page], pageList(pages, page).getAdapter().getItemId(0));
        }
    }

    @Test
    public void openedAssignmentShowsDetailsNoticesResourcesAndEmployees() {
        Assignment screen = openAssignment(openAssignments(), 500);
        assertEquals("Wartung Heizung Volksschule", text(screen.getWindow().getDecorView(), R.id.text_title));
        assertEquals("Gemeinde Leonding", text(screen.getWindow().getDecorView(), R.id.text_customer));
        assertTrue(texts((ViewGroup) screen.findViewById(R.id.layout_notices)).contains("Schlüssel beim Hausmeister abholen"));
        assertTrue(texts((ViewGroup) screen.findViewById(R.id.layout_resources)).contains("Hebebühne"));
        assertEquals("Max Mustermann, Josef Huber", text(screen.getWindow().getDecorView(), R.id.text_employees));
        assertEquals(View.GONE, screen.findViewById(R.id.button_confirm).getVisibility());
    }

    @Test
    public void doneIsSentToTheServer() {
        Assignment screen = openAssignment(openAssignments(), 500);
        // Assignment 500 needs no signature, so the click alone sends done. The server stores done
        // as -1, and the result code is set for the screen that opened the assignment.
        screen.findViewById(R.id.button_done).performClick();
        waitFor("the server to hold it done", () -> serverLong("Assignments", 500, "DONE") == -1);
        assertEquals(Codes.ASSIGNMENT_DONE.intValue(), shadowOf(screen).getResultCode());
        waitFor("the done button to go", () -> screen.findViewById(R.id.button_done).getVisibility() == View.GONE);
    }

    @Test
    public void mandatorySignatureIsTakenUploadedAndThenTheAssignmentIsDone() {
        Assignment screen = openAssignment(openAssignments(), 501);
        // Assignment 501 needs a signature: the click only shows a message, leaves DONE at 0 and
        // starts the signature screen for a result.
        screen.findViewById(R.id.button_done).performClick();
        assertEquals("Bitte zuerst unterschreiben.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, serverLong("Assignments", 501, "DONE"));
        Intent signIntent = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(AssignmentSignature.class.getName(), signIntent.getComponent().getClassName());

        AssignmentSignature sign = start(signIntent);
        assertEquals("A-2024-002  Fensterreparatur Kindergarten", text(sign.getWindow().getDecorView(), R.id.text_title));
        // With nothing drawn yet, save must not close the screen. After draw, it closes with
        // RESULT_OK, and the upload leaves an attachment row for 501 on the server.
        sign.findViewById(R.id.button_save).performClick();
        assertFalse("an empty signature is not saved", sign.isFinishing());
        draw(sign.findViewById(R.id.signature));
        sign.findViewById(R.id.button_save).performClick();
        waitFor("the signature screen to close", sign::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(sign).getResultCode());
        assertTrue(serverRows("Attachments").stream().anyMatch(r -> r.get("MODULE").getAsString().equals("Assignment_Signature")
                && r.get("REF_ID").getAsLong() == 501));

        // Robolectric does not return the signature screen's result on its own, so it is handed to
        // the assignment here; only then is done sent.
        shadowOf(screen).receiveResult(signIntent, Activity.RESULT_OK, new Intent());
        waitFor("the server to hold it done", () -> serverLong("Assignments", 501, "DONE") == -1);
        waitFor("the done button to go", () -> screen.findViewById(R.id.button_done).getVisibility() == View.GONE);
    }

    @Test
    public void popupForABookingReturnsTheTappedAssignment() {
        openAssignments();
        // The popup is started directly with a parameter built by Parameter.SetParameter(true),
        // after the sign-in above has synced the local data.
        AssignmentsPopup popup = start(new Intent(app, AssignmentsPopup.class).putExtra("parameterId", Parameter.SetParameter(true)));
        AssignmentsPagerAdapter pages = (AssignmentsPagerAdapter) ((ViewPager) popup.findViewById(R.id.pager)).getAdapter();
        assertEquals(2, pages.getCount());
        waitFor("the popup's list", () -> pages.getItem(0).getView() != null && pageList(pages, 0).getAdapter() != null);
        ListView list = pageList(pages, 0);
        // Position 1 holds ID 501; tapping it finishes the popup with ASSIGNMENT_MARKED and that
        // ID as assignmentId.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, list.getAdapter().getItemId(1));
        assertTrue(popup.isFinishing());
        assertEquals(Codes.ASSIGNMENT_MARKED.intValue(), shadowOf(popup).getResultCode());
        assertEquals(501L, shadowOf(popup).getResultIntent().getLongExtra("assignmentId", 0));
    }

    @Test
    public void pushSyncsAndOffersConfirmDeclineAndCallForARequest() {
        openAssignments();
        assertEquals("the push token was registered at login", FirebaseInstanceId.getInstance().getToken(),
                Functions.getSharedString(app, FirebaseInstanceService.SHARED_FCM_ID));
        // Assignment 504 is changed in the local database only, with done cleared and local set to
        // -1. The syncAssignments push must send it, which the server's DONE turning 0 shows.
        AssignmentData changed = AssignmentData.Get(app, 504L);
        changed.setDone(false);
        changed.setLocal(-1);
        changed.Save(app);
        push("event", "syncAssignments");
        waitFor("the change sent on push", () -> serverLong("Assignments", 504, "DONE") == 0);

        // A request push builds notification 0 with three actions: confirm, decline and call, in
        // that order.
        push("event", "notification", "module", "assignmentrequest", "refId", "502", "title", "Neue Anfrage",
                "text", "Dachrinne reinigen", "phone", "+43 732 998877");
        Notification n = shadowOf(notifications()).getNotification(0);
        assertEquals("Neue Anfrage", shadowOf(n).getContentTitle());
        assertEquals(3, n.actions.length);
        assertEquals("Annehmen", n.actions[0].title);

        // Each action's intent is built as its activity in turn; confirm finishes at once. The
        // server's REQUEST_WF goes to 1 after confirm and to 2 after decline.
        assertTrue(Robolectric.buildActivity(AssignmentIntent_Confirm.class, actionIntent(n, 0)).setup().get().isFinishing());
        waitFor("the confirmed request on the server", () -> serverLong("Assignments", 502, "REQUEST_WF") == 1);

        Robolectric.buildActivity(AssignmentIntent_Decline.class, actionIntent(n, 1)).setup();
        waitFor("the declined request on the server", () -> serverLong("Assignments", 502, "REQUEST_WF") == 2);

        // The call action opens the dialer with the phone number from the push, spaces kept.
        Activity call = Robolectric.buildActivity(AssignmentIntent_Call.class, actionIntent(n, 2)).setup().get();
        Intent dial = shadowOf(call).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+43 732 998877", dial.getData().toString());
    }

    /** The push handler runs on Robolectric's clock, which stands still while it builds the answer buttons. */
    @Test
    @Config(instrumentedPackages = "at.selteria.icm5.classes")
    public void notificationSecondAnswerIsStoredAndSentBack() {
        openAssignments();
        // The push names only the notification ID and the user; the question text checked below is
        // not part of it.
        push("event", "textNotification", "notificationId", "900", "userName", "Eva Leitner");
        waitFor("the notification", () -> shadowOf(notifications()).getNotification(900) != null);
        Notification n = shadowOf(notifications()).getNotification(900);
        assertEquals("Eva Leitner", shadowOf(n).getContentTitle());
        assertEquals("Übernimmst du am Samstag den Bereitschaftsdienst?", shadowOf(n).getContentText());
        assertEquals("only the answers of status 1", 2, n.actions.length);

        // Index 1 is the second of the two answer buttons. Building its activity removes the
        // notification, stores one local answer row and sends it, and the server row is matched on
        // the four columns below.
        Intent answer = actionIntent(n, 1);
        assertEquals(NotificationUserIntent.class.getName(), answer.getComponent().getClassName());
        Robolectric.buildActivity(NotificationUserIntent.class, answer).setup();
        assertNull(shadowOf(notifications()).getNotification(900));
        assertEquals(1, BaseData.getList(NotificationUserData.class, app, "notification_id=?", new String[]{"900"}, "").size());
        waitFor("the answer on the server", () -> serverRows("NotificationUsers").stream().anyMatch(r ->
                r.has("NOTIFICATION_ID") && r.get("NOTIFICATION_ID").getAsLong() == 900 && r.get("ANSWER_ID").getAsLong() == 4
                        && r.get("WF").getAsLong() == 2 && r.get("RECIPIENT_USER_ID").getAsLong() == 1));
    }

    // ---- rules and branches ---------------------------------------------------------------------

    @Test
    public void searchFiltersByTitleCustomerOrNumber() {
        AssignmentsDrawer drawer = openAssignments();
        AssignmentsPagerAdapter pages = (AssignmentsPagerAdapter) ((ViewPager) drawer.findViewById(R.id.pager)).getAdapter();
        AssignmentsFragment open = (AssignmentsFragment) pages.getItem(0);
        ListView list = pageList(pages, 0);
        // Each case gives one match: upper-case customer text, a lower-case number and a
        // lower-case title word, so the filter ignores case.
        String[][] cases = {{"GRUBER", "501"}, {"a-2024-001", "500"}, {"heizung", "500"}};
        for (String[] c : cases) {
            open.setSearchString(c[0]);
            waitFor("the filter " + c[0], () -> list.getAdapter().getCount() == 1 && list.getAdapter().getItemId(0) == Long.parseLong(c[1]));
        }
        // A search with no match hides the list; clearing it shows both open rows again.
        open.setSearchString("Linz");
        waitFor("no match", () -> list.getVisibility() == View.GONE);
        open.setSearchString("");
        waitFor("all again", () -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 2);
    }

    @Test
    public void rowTappedWhileTheSearchStillFiltersOpensTheRowShown() throws InterruptedException {
        AssignmentsDrawer drawer = openAssignments();
        AssignmentsPagerAdapter pages = (AssignmentsPagerAdapter) ((ViewPager) drawer.findViewById(R.id.pager)).getAdapter();
        ListView list = pageList(pages, 0);
        ((AssignmentsFragment) pages.getItem(0)).setSearchString("GRUBER");
        // the filter has run in the background; the list still shows both rows until the main thread refreshes it
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        while (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) Thread.sleep(20);
        // The tap comes after the background filter ended but before the main looper ran. Position
        // 0 is therefore still 500, and the opened intent must name that row, not the filtered
        // 501.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        assertEquals(500L, Parameter.GetParameter(shadowOf(drawer).getNextStartedActivityForResult().intent));
    }

    @Test
    public void listGroupsFollowDatesAndFlags() {
        // Dates are set relative to DF.Now, so the groups hold on any day the test runs.
        Calendar now = DF.Now();
        AssignmentData d = new AssignmentData();
        Calendar past = (Calendar) now.clone(); past.add(Calendar.DATE, -1);
        d.setDate(past); d.setDateTo(past);
        assertEquals(AssignmentData.ListGroup.OVERDUE, d.getListGroup());
        // Done and a long assignment each move an overdue date out of the overdue group.
        d.setDone(true);
        assertEquals("done is never overdue", AssignmentData.ListGroup.NONE, d.getListGroup());
        d.setDone(false);
        d.setLongAssignment(true);
        assertEquals(AssignmentData.ListGroup.NONE, d.getListGroup());
        d.setLongAssignment(false);
        // A date five days ahead gives the plain date group.
        Calendar later = (Calendar) now.clone(); later.add(Calendar.DATE, 5);
        d.setDate(later); d.setDateTo(later);
        assertEquals(AssignmentData.ListGroup.DATE, d.getListGroup());
        // AllowSetDone is a number, not a flag: 1 reads as not allowed.
        d.setAllowSetDone(1);
        assertFalse("only -1 allows setting done", d.isAllowSetDone());
    }

    @Test
    public void storedAssignmentKeepsBothCustomerNames() {
        // A round trip through the local database: Save, then Get by the same ID, must return the
        // full and the short name unchanged.
        AssignmentData d = new AssignmentData();
        d.setId(600L);
        d.setCustomerName("Bäckerei Gruber GmbH");
        d.setCustomerNameShort("Gruber");
        d.Save(app);
        AssignmentData stored = AssignmentData.Get(app, 600L);
        assertEquals("Bäckerei Gruber GmbH", stored.getCustomerName());
        assertEquals("Gruber", stored.getCustomerNameShort());
    }
}
