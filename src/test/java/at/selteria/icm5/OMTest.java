/*
 * Robolectric tests for the online manager (service list, service plan and machine plan), the
 * service calendar, service assignments with their dispo positions and bookings, and the delivery
 * notes. Direct checks of the planning, grouping and list rules follow. Screens are driven by
 * hand: startNext launches the intent a screen just started, answer and back deliver results as
 * the system would, and idle runs the main looper after each step. Changes reach the test server
 * asynchronously. End states are therefore polled in serverRows through row, num and dbl, which
 * read fields that may be missing, null or empty as 0.
 */
package at.selteria.icm5;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import at.selteria.icm5.activities.*;
import at.selteria.icm5.base.F5Fragment;
import at.selteria.icm5.base.F5FragmentStatePagerAdapter;
import at.selteria.icm5.classes.DispoPositionsGrouped;
import at.selteria.icm5.classes.OMPlanHelper;
import at.selteria.icm5.data.AssignmentData;
import at.selteria.icm5.data.DispoPositionData;
import at.selteria.icm5.data.ServiceData;
import at.selteria.icm5.functions.DF;
import at.selteria.icm5.functions.Parameter;
import at.selteria.icm5.global.Codes;
import at.selteria.icm5.interfaces.ICatalogDisplay;

import com.applandeo.materialcalendarview.EventDay;
import com.applandeo.materialcalendarview.listeners.OnDayClickListener;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


/** Online manager, OM and service calendar, service assignments, dispo positions and delivery notes. */
public class OMTest extends AppTest {


    // ---- jobs ----

    @Test
    public void serviceListShowsTheServicesOfTheChosenDay() {
        OMActivity om = openOM();
        ListView list = page(om, 0).findViewById(R.id.listView);
        // Today has no service. The next-day button moves page 0 to tomorrow, which has one.
        assertEquals(0, list.getAdapter().getCount());
        page(om, 0).findViewById(R.id.buttonCalendarNext).performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Quartalswartung", ((ServiceData) list.getAdapter().getItem(0)).getTitle());
    }

    @Test
    public void servicePlanOffersFreeSlotsAndCreatesAServiceInOne() {
        OMActivity om = openOM();
        // Page 1 is the service plan. For tomorrow it has three rows, the last a free gap.
        page(om, 1).findViewById(R.id.buttonCalendarNext).performClick();
        ListView plan = planList(page(om, 1));
        assertEquals(3, plan.getAdapter().getCount());
        OMPlanHelper.Gap gap = (OMPlanHelper.Gap) plan.getAdapter().getItem(2);
        assertEquals("Frei", text(row(plan, 2), R.id.textTitle));
        row(plan, 2).findViewById(R.id.buttonNewService).performClick();
        OMServiceActivity service = startNext(om);
        // The gap's start reaches the new service screen as the "from" extra.
        assertEquals(gap.from, service.getIntent().getLongExtra("from", 0));
        // The assignment picker's answer is given directly, and the service screen then shows that
        // assignment's number.
        answer(service, nextStarted(service), Codes.ASSIGNMENT_MARKED, new Intent().putExtra("assignmentId", 500L));
        assertEquals("A-2024-001", text(service, R.id.textAssignmentNr));
        // Returning the service's result to the OM reloads the plan, so the row that was a gap is
        // now a service.
        back(om, service);
        assertTrue(plan.getAdapter().getItem(2) instanceof ServiceData);
        // On the server the new service spans exactly the gap and belongs to assignment 500.
        waitFor("the new service on the server", () -> serverRows("Services").stream().anyMatch(r -> num(r, "SERVICE_FROM") == gap.from
                && num(r, "SERVICE_TO") == gap.to && num(r, "ASSIGNMENT_ID") == 500));
    }

    @Test
    public void machinePlanShowsTheChosenMachinesDay() {
        OMActivity om = openOM();
        ((ViewPager) om.findViewById(R.id.pager)).setCurrentItem(2);
        // Moving the pager and idling lets page 2, the machine plan, get its view before it is
        // read.
        idle();
        View page = page(om, 2);
        ListView plan = planList(page);
        assertEquals("Maschine wählen", text(page, R.id.textArticle));
        // With no machine chosen the plan stays empty.
        assertEquals(0, plan.getAdapter().getCount());
        page.findViewById(R.id.layoutArticle).performClick();
        // After the machine is chosen in the catalog, the plan shows one row to book.
        pickFromCatalog(om, "Hebebühne HB-1");
        assertEquals("Hebebühne HB-1", text(page, R.id.textArticle));
        assertEquals(1, plan.getAdapter().getCount());
        row(plan, 0).findViewById(R.id.buttonNewService).performClick();
        OMServiceActivity service = startNext(om);
        // The new service carries the chosen machine's article id, 20.
        assertEquals(20L, service.getIntent().getLongExtra("articleId", 0));
        answer(service, nextStarted(service), Codes.ASSIGNMENT_MARKED, new Intent().putExtra("assignmentId", 500L));
        back(om, service);
        assertEquals(1, plan.getAdapter().getCount());
        assertTrue(plan.getAdapter().getItem(0) instanceof ServiceData);
    }

    @Test
    public void serviceIsCommentedAndDone() {
        OMActivity om = openOM();
        OMServiceActivity service = openTomorrowsService(om);
        ViewGroup comments = service.findViewById(R.id.layoutComments);
        // The service starts with one comment view. Returning text from the comment screen adds a
        // second.
        assertEquals(1, comments.getChildCount());
        service.findViewById(R.id.buttonAddComment).performClick();
        answer(service, nextStarted(service), Activity.RESULT_OK, new Intent().putExtra("text", "Kunde nicht angetroffen"));
        assertEquals(2, comments.getChildCount());
        service.findViewById(R.id.fab).performClick();
        // Item 1 of the done dialog marks the service done and closes it. The server then shows WF
        // 3 and the new comment.
        choose(1);
        assertTrue(service.isFinishing());
        back(om, service);
        waitFor("comment and done service on the server", () -> num(row("Services", 1), "WF") == 3
                && serverRows("ServiceComments").stream().anyMatch(r -> str(r, "TEXT").equals("Kunde nicht angetroffen") && num(r, "SERVICE_ID") == 1));
    }

    @Test
    public void mrDeliveryNoteIsSignedAndUploaded() {
        OMActivity om = openOM();
        OMServiceActivity service = openTomorrowsService(om);
        service.findViewById(R.id.fab).performClick();
        // Item 2 of the same dialog leads to the delivery note instead.
        choose(2);
        MRDeliveryNoteActivity note = startNext(service);
        assertEquals("Gemeinde Leonding", text(note, R.id.textCustomer));
        note.findViewById(R.id.fab).performClick();
        // Saving without a signature shows a toast and keeps the note open.
        assertEquals(note.getString(R.string.msg_not_signed), ShadowToast.getTextOfLatestToast());
        assertFalse(note.isFinishing());
        sign(note);
        ((EditText) note.findViewById(R.id.textSignatureBelongsTo)).setText("Hr. Gruber");
        note.findViewById(R.id.fab).performClick();
        waitFor("the note to close", note::isFinishing);
        // The signature is uploaded as an attachment of module Services for service 1.
        assertTrue(serverRows("Attachments").stream().anyMatch(r -> str(r, "MODULE").equals("Services") && num(r, "REF_ID") == 1));
        back(service, note);
        assertTrue(service.isFinishing());
        back(om, service);
        // Service 1 must end signed, with WF 3 and the typed name.
        waitFor("the signed service on the server", () -> num(row("Services", 1), "IS_SIGNED") == -1
                && num(row("Services", 1), "WF") == 3 && str(row("Services", 1), "SIGNATURE_NAME").equals("Hr. Gruber"));
    }

    @Test
    public void calendarListsTheEventsOfTheChosenDay() throws Exception {
        OMAndServiceCalendarActivity calendar = openFromDrawer(signInToFirstModule(MAX, MAX_PASSWORD), "omandservicecalendar");
        RecyclerView list = calendar.findViewById(R.id.listView);
        // The calendar loads today's events asynchronously.
        waitFor("today's events", () -> list.getAdapter().getItemCount() > 0);
        assertEquals(Arrays.asList("Heizkörper entlüften", "Brenner prüfen"), titles(list));
        // Trunc gives midnight of today; adding one day gives tomorrow, which is compared by date
        // only below.
        Calendar tomorrow = DF.Trunc(DF.Now());
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // the calendar stand-in has no public click API: its day listener is called as a tap on the day would
        Field listener = com.applandeo.materialcalendarview.CalendarView.class.getDeclaredField("onDayClickListener");
        // setAccessible lets the test read the private listener field.
        listener.setAccessible(true);
        ((OnDayClickListener) listener.get(calendar.findViewById(R.id.calendarView))).onDayClick(new EventDay(tomorrow));
        // After the day tap the list holds tomorrow's service and tomorrow's position.
        assertEquals(Arrays.asList("Quartalswartung", "Scheibe tauschen"), titles(list));
        item(list, 0).performClick();
        // A service row opens OMServiceActivity. A position row opens a screen that gets the
        // position as its parameter and the chosen day as the "date" extra.
        assertEquals(OMServiceActivity.class.getName(), nextStarted(calendar).getComponent().getClassName());
        item(list, 1).performClick();
        Intent position = nextStarted(calendar);
        assertEquals("Scheibe tauschen", ((DispoPositionData) Parameter.GetParameter(position)).getTitle());
        assertEquals(0, DF.CompareCalendarDate(tomorrow, DF.FromLong(position.getLongExtra("date", 0))));
    }

    @Test
    public void serviceAssignmentsListShowsTheUsersPositionsAndAddsOne() {
        ServiceAssignmentsActivity sa = openSA();
        RecyclerView list = page(sa, 0).findViewById(R.id.listView);
        assertEquals(Arrays.asList("Heizkörper entlüften", "Brenner prüfen"), titles(list)); // not the other user's
        // Adding starts with an assignment pick. Answering with 500 creates a position that is
        // marked as from mobile and is editable.
        page(sa, 0).findViewById(R.id.fabAdd).performClick();
        answer(sa, nextStarted(sa), Codes.ASSIGNMENT_MARKED, new Intent().putExtra("assignmentId", 500L));
        DispoPositionData created = (DispoPositionData) Parameter.GetParameter(nextStarted(sa));
        assertTrue(created.isFromMobile() && created.isEditable());
        // The new position must appear both in the list, now three rows, and on the server for
        // assignment 500 and user 1, flagged from mobile.
        waitFor("the new position on the server and in the list", () -> list.getAdapter().getItemCount() == 3 && serverRows("DispoPositions").stream()
                .anyMatch(r -> num(r, "ID") > 5 && num(r, "ASSIGNMENT_ID") == 500 && num(r, "FROM_MOBILE") == -1 && num(r, "USERID") == 1));
    }

    @Test
    public void positionNotificationTappedWhileTheScreenLoadsOpensThePosition() {
        AssignmentsDrawer first = signInToFirstModule(MAX, MAX_PASSWORD);
        first.onNavigationItemSelected(drawerItem(first, "serviceassignments"));
        ActivityController<ServiceAssignmentsActivity> controller = Robolectric.buildActivity(ServiceAssignmentsActivity.class, nextStarted(first)).setup();
        // The screen's first sync of the day still runs when the notification's intent arrives.
        controller.newIntent(new Intent(app, ServiceAssignmentsActivity.class).putExtra("dispoPositionId", 2L));
        DispoPositionData opened = (DispoPositionData) Parameter.GetParameter(nextStarted(controller.get()));
        assertEquals("Heizkörper entlüften", opened.getTitle());
    }

    @Test
    public void dispoPositionIsBookedAndCommitted() {
        ServiceAssignmentsActivity sa = openSA();
        // The first row is position 2, the one whose server row is checked at the end.
        item(page(sa, 0).findViewById(R.id.listView), 0).performClick();
        DispoPositionActivity position = startNext(sa);

        position.findViewById(R.id.buttonEditPositionAmount).performClick();
        DispoPositionAmountActivity amount = startNext(position);
        // "drei" is not a number, so saving sets an error on the field and the screen stays. Then
        // "2,5", with a decimal comma, is accepted and shown as 2.5 hours.
        type(amount, R.id.textAmount, "drei");
        amount.findViewById(R.id.fab).performClick();
        assertNotNull(((EditText) amount.findViewById(R.id.textAmount)).getError());
        type(amount, R.id.textAmount, "2,5");
        type(amount, R.id.textAmountComment, "Ein Heizkörper fehlte");
        amount.findViewById(R.id.fab).performClick();
        back(position, amount);
        assertTrue(text(position, R.id.textPositionAmount).contains("2.5 Std"));

        position.findViewById(R.id.buttonAddPurchase).performClick();
        PurchaseActivity purchase = startNext(position);
        purchase.findViewById(R.id.fab).performClick();
        assertFalse(purchase.isFinishing()); // a purchase needs a title
        type(purchase, R.id.textTitle, "Entlüftungsschlüssel");
        purchase.findViewById(R.id.fab).performClick();
        back(position, purchase);
        assertEquals(1, ((ListView) position.findViewById(R.id.listPurchase)).getAdapter().getCount());

        position.findViewById(R.id.buttonAddOwnMachine).performClick();
        MachineImpartingActivity machine = startNext(position);
        // Saving with no machine shows the choose-machine toast.
        machine.findViewById(R.id.fab).performClick();
        assertEquals(machine.getString(R.string.choose_machine), ShadowToast.getTextOfLatestToast());
        machine.findViewById(R.id.textMachine).performClick();
        pickFromCatalog(machine, "Hebebühne HB-1");
        type(machine, R.id.textHours, "1,5");
        machine.findViewById(R.id.fab).performClick();
        back(position, machine);
        assertEquals(1, ((ListView) position.findViewById(R.id.listOwnMachineImpartings)).getAdapter().getCount());

        position.findViewById(R.id.fab).performClick();
        // Committing takes dialog item 1 and then a confirmation. Idling lets the position finish.
        choose(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(position.isFinishing());
        // Position 2 must be DONE on the server with amount 2.5, with the purchase, and with 1.5
        // machine hours for article 20.
        waitFor("the committed position on the server", () -> num(row("DispoPositions", 2), "DONE") == -1
                && dbl(row("DispoPositions", 2), "POSITION_AMOUNT") == 2.5
                && serverRows("Purchases").stream().anyMatch(r -> num(r, "DISPO_POSITION_ID") == 2 && str(r, "TITLE").equals("Entlüftungsschlüssel"))
                && serverRows("MachineImpartings").stream().anyMatch(r -> num(r, "DISPO_POSITION_ID") == 2 && num(r, "ARTICLE_ID") == 20 && dbl(r, "HOURS") == 1.5));
    }

    @Test
    public void assignmentIsControlledAndTheDeliveryNoteSigned() {
        openSA();
        // The assignment screen is started with assignment 500 as its parameter and the gotoDone
        // extra. Page 2 is read as the done page.
        Intent intent = new Intent(app, ServiceAssignmentActivity.class).putExtra("gotoDone", Activity.RESULT_OK);
        Parameter.SetParameter(intent, AssignmentData.Get(app, 500));
        ServiceAssignmentActivity sa = start(intent);
        View done = page(sa, 2);
        RecyclerView list = done.findViewById(R.id.listView);
        waitFor("the done positions", () -> list.getAdapter().getItemCount() == 1);
        // With a done position present, the choose-to-sign bar is visible.
        assertEquals(View.VISIBLE, done.findViewById(R.id.layoutChooseToSign).getVisibility());

        // an article taken from the vehicle's store
        item(list, 0).performClick();
        DispoPositionActivity position = startNext(sa);
        position.findViewById(R.id.buttonAddArticle).performClick();
        ArticleMovementActivity move = startNext(position);
        move.findViewById(R.id.textArticle).performClick();
        pickFromCatalog(move, "Kupferrohr 15 mm");
        move.findViewById(R.id.textStore).performClick();
        pickFromCatalog(move, "Fahrzeuglager L-123AB");
        type(move, R.id.textAmount, "2");
        move.findViewById(R.id.buttonSave).performClick();
        back(position, move);
        back(sa, position);
        // The article and the vehicle store come from the catalog. The server must then show a
        // withdrawal from store 2 and a movement for position 5, both for article 21.
        waitFor("movement and withdrawal on the server", () -> list.getAdapter().getItemCount() == 1
                && serverRows("StoreWithdrawals").stream().anyMatch(r -> num(r, "STORE_ID") == 2 && num(r, "ARTICLE_ID") == 21)
                && serverRows("ArticleMovements").stream().anyMatch(r -> num(r, "DISPO_POSITION_ID") == 5 && num(r, "ARTICLE_ID") == 21));

        // control: the list, one position's detail with its bookings, then back to the list
        ((CheckBox) item(list, 0).findViewById(R.id.checkMarked)).setChecked(true);
        // The fab opens the control screen with the marked position. That screen switches between
        // its list and a detail scroll view: a row tap shows the detail, the fab shows the list
        // again, and a second fab press opens the note.
        done.findViewById(R.id.fab).performClick();
        ServiceAssignmentControlActivity control = startNext(sa);
        RecyclerView positions = control.findViewById(R.id.listView);
        waitFor("the positions to control", () -> positions.getAdapter() != null && positions.getAdapter().getItemCount() == 1);
        assertTrue(positions.isShown() && !control.findViewById(R.id.scrollView).isShown());
        item(positions, 0).performClick();
        assertTrue(control.findViewById(R.id.scrollView).isShown() && !positions.isShown());
        assertEquals("Brenner prüfen", text(control, R.id.textTitle));
        assertEquals(View.VISIBLE, control.findViewById(R.id.cardMachineImparting).getVisibility());
        ListView articles = control.findViewById(R.id.listArticleMovements);
        assertEquals(1, articles.getAdapter().getCount());
        // Tapping the booked article starts the correction screen, and its OK result is fed back
        // directly.
        articles.performItemClick(null, 0, 0);
        Intent correction = nextStarted(control);
        assertEquals(ArticleMovementCorrectionActivity.class.getName(), correction.getComponent().getClassName());
        answer(control, correction, Activity.RESULT_OK, null);
        control.findViewById(R.id.fab).performClick();
        assertTrue(positions.isShown() && !control.findViewById(R.id.scrollView).isShown());

        // the delivery note
        control.findViewById(R.id.fab).performClick();
        ServiceAssignmentDeliveryNoteActivity note = startNext(control);
        assertEquals("Gemeinde Leonding", text(note, R.id.textCustomer));
        sign(note);
        note.findViewById(R.id.fab).performClick();
        waitFor("the note to close", note::isFinishing);
        back(control, note);
        assertTrue(control.isFinishing());
        back(sa, control);
        // The signature date of position 5 must be set, and an attachment of module DispoPosition
        // must exist.
        waitFor("the signed position on the server", () -> num(row("DispoPositions", 5), "SIGNATURE_DATE") > 0
                && serverRows("Attachments").stream().anyMatch(r -> str(r, "MODULE").equals("DispoPosition")));
    }

    // ---- rules ----

    @Test
    public void planFillsTheFreeTimeBetweenServicesWithinTheDay() {
        OMActivity om = openOM();
        // day is two days ahead and yesterday one day back, both truncated to midnight.
        Calendar day = DF.Trunc(DF.Now()), yesterday = DF.Trunc(DF.Now());
        day.add(Calendar.DAY_OF_MONTH, 2);
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        localService(day, 6 * 60, 7 * 60 + 30, 2);  // begins before the planned day
        localService(day, 8 * 60, 10 * 60, 2);
        localService(day, 9 * 60, 9 * 60 + 30, 3);  // inside the one before
        localService(day, 16 * 60, 18 * 60, 2);     // ends after the planned day
        localService(yesterday, 8 * 60, 9 * 60, 2); // open: overdue
        localService(yesterday, 10 * 60, 11 * 60, 3);

        LinearLayout view = new LinearLayout(om);
        // The helper is built for day on page 1's fragment and adds its ListView to the fresh
        // layout, as child 0.
        OMPlanHelper plan = new OMPlanHelper(om, (F5Fragment) pages(om).getItem(1), view, day);
        plan.load();
        List<String> items = new ArrayList<>();
        ListView list = (ListView) view.getChildAt(0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object o = list.getAdapter().getItem(i);
            items.add(o instanceof ServiceData ? hhmm(((ServiceData) o).getServiceFrom())
                    : "frei " + hhmm(((OMPlanHelper.Gap) o).from) + "-" + hhmm(((OMPlanHelper.Gap) o).to));
        }
        // The services run 06:00–07:30, 08:00–10:00, 09:00–09:30 and 16:00–18:00. They leave gaps
        // 07:30–08:00 and 10:00–16:00. The nested 09:00 service opens no gap, no gap is added
        // before 06:00 or after 18:00, and yesterday's services stay out of the plan.
        assertEquals(Arrays.asList("06:00", "frei 07:30-08:00", "08:00", "09:00", "frei 10:00-16:00", "16:00"), items);
        plan.setArticleId(-2).load(); // no machine chosen
        assertEquals(0, list.getAdapter().getCount());

        // today's service list also holds the open services of earlier days, the plan does not
        Vector<ServiceData> today = ServiceData.getList(app, DF.Now());
        // Of yesterday's two services only the WF 2 one appears, flagged overdue. The WF 3 one is
        // left out.
        assertEquals(1, today.size());
        assertTrue(today.get(0).isOverdue());
        // The overload with true and -1L leaves out earlier days and returns none for today.
        assertEquals(0, ServiceData.getList(app, DF.Now(), true, -1L).size());
    }

    @Test
    public void positionsGroupByAssignmentAndTimespan() {
        // a and b share assignment 500, hour 8 and no signature. c starts at 9, and d starts at 8
        // but has a signature date of 1.
        DispoPositionData a = position(1, 8, 0), b = position(2, 8, 0), c = position(3, 9, 0), d = position(4, 8, 1);
        List<Object> grouped = DispoPositionsGrouped.groupDispoPositions(Arrays.asList(a, b, c, d), false);
        assertEquals(Arrays.asList(a, b), ((DispoPositionsGrouped) grouped.get(0)).dispoPositionDataList);
        assertEquals("2 Positionen:\nP1\nP2", ((DispoPositionsGrouped) grouped.get(0)).getTitle());
        assertEquals(Arrays.asList(c, d), grouped.subList(1, 3)); // other time; signed
        // in the archive the signature no longer separates them
        grouped = DispoPositionsGrouped.groupDispoPositions(Arrays.asList(a, b, c, d), true);
        // With the archive flag the signature no longer counts, so d joins a and b. c stays alone,
        // giving two entries.
        assertEquals(Arrays.asList(a, b, d), ((DispoPositionsGrouped) grouped.get(0)).dispoPositionDataList);
        assertEquals(2, grouped.size());
    }

    @Test
    public void positionListKeepsToTheUserTheDayAndTheSearch() {
        openSA();
        Calendar today = DF.Now(), tomorrow = DF.Now(), yesterday = DF.Now();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // Lists are chosen by user and day: user 1 has two positions today, one tomorrow and none
        // yesterday, and user 0 has another. The longer overload narrows by search text, or by
        // assignment 500.
        assertEquals(Arrays.asList("Heizkörper entlüften", "Brenner prüfen"), titles(DispoPositionData.getList(app, 1, today)));
        assertEquals(Arrays.asList("Scheibe tauschen"), titles(DispoPositionData.getList(app, 1, tomorrow)));
        assertEquals(Arrays.asList(), titles(DispoPositionData.getList(app, 1, yesterday)));
        assertEquals(Arrays.asList("Heizungsservice"), titles(DispoPositionData.getList(app, 0, today)));
        assertEquals(Arrays.asList("Scheibe tauschen"), titles(DispoPositionData.getList(app, 1, null, 0, true, true, "gruber")));
        assertEquals(Arrays.asList("Brenner prüfen"), titles(DispoPositionData.getList(app, 1, null, 500, false, true, "")));
        // an open position of an earlier day stays on today's list, not on a later day's
        DispoPositionData overdue = DispoPositionData.createNew(app, AssignmentData.Get(app, 500));
        overdue.setDate(yesterday, yesterday);
        overdue.setValue(DispoPositionData.TITLE, "Vergessen");
        overdue.setValue(DispoPositionData.ASSIGNMENT_DONE, 0); // as the server answers
        overdue.save(app);
        // The open position dated yesterday appears on today's list but not on tomorrow's.
        assertTrue(titles(DispoPositionData.getList(app, 1, today)).contains("Vergessen"));
        assertFalse(titles(DispoPositionData.getList(app, 1, tomorrow)).contains("Vergessen"));
    }

    // ---- helpers ----

    private OMActivity openOM() {
        OMActivity om = openFromDrawer(signInToFirstModule(MAX, MAX_PASSWORD), "onlinemanager");
        // The adapter, and page 0's view, exist only after the screen has set up its pager, so the
        // wait checks both before they are used.
        waitFor("the online manager's pages", () -> pages(om) != null && page(om, 0) != null);
        return om;
    }

    private ServiceAssignmentsActivity openSA() {
        ServiceAssignmentsActivity sa = openFromDrawer(signInToFirstModule(MAX, MAX_PASSWORD), "serviceassignments");
        // Beyond the pages, this also waits until the first page's positions are loaded.
        waitFor("the positions", () -> pages(sa) != null && page(sa, 0) != null
                && ((RecyclerView) page(sa, 0).findViewById(R.id.listView)).getAdapter().getItemCount() > 0);
        return sa;
    }

    private static OMServiceActivity openTomorrowsService(OMActivity om) {
        page(om, 0).findViewById(R.id.buttonCalendarNext).performClick();
        ListView list = page(om, 0).findViewById(R.id.listView);
        // Clicking row 0 opens tomorrow's single service.
        list.performItemClick(row(list, 0), 0, 0);
        return startNext(om);
    }

    private static F5FragmentStatePagerAdapter pages(Activity a) {
        return (F5FragmentStatePagerAdapter) ((ViewPager) a.findViewById(R.id.pager)).getAdapter();
    }

    /**
     * The view is null until the fragment has created it, which the waits in openOM and openSA
     * rely on.
     */
    private static View page(Activity a, int i) { return ((Fragment) pages(a).getItem(i)).getView(); }

    /** The plan helper adds its list below the page's header. */
    private static ListView planList(View page) { return (ListView) ((ViewGroup) page).getChildAt(((ViewGroup) page).getChildCount() - 1); }

    /**
     * A fresh row view is built from the adapter, without reuse. It is enough to read and click
     * the row's widgets.
     */
    private static View row(ListView list, int i) { return list.getAdapter().getView(i, null, list); }

    private static View item(RecyclerView list, int i) {
        // A RecyclerView has view holders only after a layout pass, so a fixed exact 1080x1920
        // measure and layout is run before the holder is read. A row outside that area would have
        // no holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    private static String text(Object in, int id) {
        // The root can be an activity or a view.
        View v = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    private static void type(Activity in, int id, String text) { ((EditText) in.findViewById(id)).setText(text); }

    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) titles.add(text(item(list, i), R.id.textTitle));
        return titles;
    }

    private static List<String> titles(List<DispoPositionData> positions) {
        return positions.stream().map(DispoPositionData::getTitle).collect(Collectors.toList());
    }

    /**
     * The time is formatted as 24-hour hours and minutes, e.g. "08:00".
     */
    private static String hhmm(long time) { return DF.CalendarToString(DF.FromLong(time), "HH:mm"); }

    /** Starts the screen the given one just started, as the system does. */
    private static <T extends Activity> T startNext(Activity from) { return start(nextStarted(from)); }

    /** Starts the catalog the screen just asked for, picks the entry with the title and hands the answer back. */
    private static void pickFromCatalog(Activity from, String title) {
        Catalog catalog = startNext(from);
        ListView list = catalog.findViewById(R.id.listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The first entry whose catalog title contains the text is picked. If none matches,
            // the test fails.
            if (((ICatalogDisplay) list.getAdapter().getItem(i)).getTitleForCatalog().contains(title)) {
                list.performItemClick(null, i, i);
                back(from, catalog);
                return;
            }
        }
        fail("no catalog entry " + title);
    }

    /** Hands a closed screen's result to the screen that started it, as the system does. */
    private static void back(Activity to, Activity closed) {
        // The closed screen's start intent is passed as the request, because receiveResult matches
        // a result to the intent that was started.
        answer(to, closed.getIntent(), shadowOf(closed).getResultCode(), shadowOf(closed).getResultIntent());
    }

    private static void answer(Activity to, Intent request, int code, Intent data) {
        shadowOf(to).receiveResult(request, code, data);
        // Idling runs what the result handling posted to the main looper.
        idle();
    }

    private static void choose(int index) {
        // clickOnItem picks a list item of the latest alert dialog by index.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        idle();
    }

    private static void sign(Activity note) {
        View signature = note.findViewById(R.id.signature);
        // A down, a move and an up at rising times and different points draw one stroke on the
        // signature view, and the note then accepts it as signed.
        long t = SystemClock.uptimeMillis();
        signature.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        signature.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        signature.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 90, 30, 0));
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private void localService(Calendar day, int fromMinute, int toMinute, int wf) {
        ServiceData s = ServiceData.newForDb(ServiceData.class);
        s.setUserId(1);
        s.setWf(wf);
        // The offsets are minutes times 60, so times here count seconds. For example, 7*60+30
        // minutes gives 27000 after the day's start, which hhmm shows as 07:30.
        s.setServiceFrom(DF.ToLong(day) + fromMinute * 60);
        s.setServiceTo(DF.ToLong(day) + toMinute * 60);
        s.save(app);
    }

    private static DispoPositionData position(long id, int hour, long signatureDate) {
        DispoPositionData p = DispoPositionData.newForDb(DispoPositionData.class);
        p.setId(id);
        p.setValue(DispoPositionData.TITLE, "P" + id);
        p.setValue(DispoPositionData.ASSIGNMENT_ID, 500L);
        // The base time plus hour*3600 gives, at hour 8, base+28800. All positions end at
        // base+43200, so c differs from the others only by its start.
        p.setValue(DispoPositionData.DATE_FROM, 1700000000L + hour * 3600);
        p.setValue(DispoPositionData.DATE_TO, 1700000000L + 12 * 3600);
        p.setValue(DispoPositionData.WF, 1);
        p.setValue(DispoPositionData.SIGNATURE_DATE, signatureDate);
        return p;
    }


    private static JsonObject row(String module, long id) {
        // A missing row gives an empty JsonObject, whose fields num reads as 0, so the waits keep
        // polling.
        return serverRows(module).stream().filter(r -> num(r, "ID") == id).findFirst().orElse(new JsonObject());
    }

    private static long num(JsonObject r, String k) {
        // A missing, null or empty field reads 0. Values go through getAsDouble and are truncated
        // to long, so "2.5" becomes 2.
        return r.has(k) && !r.get(k).isJsonNull() && !r.get(k).getAsString().isEmpty() ? (long) r.get(k).getAsDouble() : 0;
    }

    /**
     * A missing or null field reads 0.0.
     */
    private static double dbl(JsonObject r, String k) { return r.has(k) && !r.get(k).isJsonNull() ? r.get(k).getAsDouble() : 0; }

}
