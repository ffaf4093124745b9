/*
 * Exercises time booking end to end against the mock server that AppTest provides. Tests sign in,
 * drive activities through Robolectric shadows, and pass each screen's result back to the screen
 * that started it with receiveResult. They then read the server's rows through serverRows,
 * serverRow and bookingsOf to confirm what was sent. Background work is waited for with waitFor.
 * Uploads and terminal syncs start only when fireAlarm fires the scheduled AlarmManager alarm, and
 * that happens only after the shared Syncing flag clears. The last three tests build BookingData
 * and the adapters directly, without the server.
 */
package at.selteria.icm5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import at.selteria.icm5.activities.Absence;
import at.selteria.icm5.activities.Booking;
import at.selteria.icm5.activities.BookingSignature;
import at.selteria.icm5.activities.Bookings;
import at.selteria.icm5.activities.Catalog;
import at.selteria.icm5.activities.EffortBookingsActivity;
import at.selteria.icm5.activities.Login;
import at.selteria.icm5.activities.NFCEmployee2;
import at.selteria.icm5.activities.NFCRedirect;
import at.selteria.icm5.activities.NFCTerminal;
import at.selteria.icm5.activities.NFCTerminalInvalid;
import at.selteria.icm5.adapters.BookingsAdapter;
import at.selteria.icm5.adapters.BookingsPagerAdapter;
import at.selteria.icm5.adapters.EffortBookingsListAdapter;
import at.selteria.icm5.classes.BookingOrAssignment;
import at.selteria.icm5.classes.GenericForBooking;
import at.selteria.icm5.data.AssignmentData;
import at.selteria.icm5.data.BookingData;
import at.selteria.icm5.fragments.BookingsFragment;
import at.selteria.icm5.functions.DF;
import at.selteria.icm5.functions.Functions;
import at.selteria.icm5.functions.Parameter;
import at.selteria.icm5.global.Codes;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Time bookings: the bookings list, new and edited bookings, the NFC terminal, absences, effort
 * bookings, signed bookings and the vehicle takeover. Every test works on other sample rows (Max's
 * bookings, one terminal card per employee), so they share the class's server in any order.
 */
public class BookingsTest extends AppTest {

    // ---------------------------------------------------------------- helpers


    private static JsonObject serverRow(String module, String column, String value) {
        // Rows without the column, or with JSON null in it, are skipped. The value is compared as
        // a string, so numeric columns are matched by their text form, for example "902".
        for (JsonObject r : serverRows(module))
            if (r.has(column) && !r.get(column).isJsonNull() && r.get(column).getAsString().equals(value)) return r;
        // Callers poll until the result is non-null, so null means the row has not arrived yet.
        return null;
    }

    private static List<JsonObject> bookingsOf(long userId) {
        List<JsonObject> rows = new ArrayList<>();
        // Keeps the server's row order. A row without USERID would throw here.
        for (JsonObject r : serverRows("Bookings")) if (r.get("USERID").getAsLong() == userId) rows.add(r);
        return rows;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return text(screen.findViewById(android.R.id.content), id);
    }

    private static String today(String pattern) {
        // Uses the default locale, so "MMMM" yields the month name in the same language the screen
        // uses when it formats with the default locale.
        return new SimpleDateFormat(pattern).format(new Date());
    }

    /** True for the current minute or the one before (the screen took its time a moment ago). */
    private static boolean isNow(String hhmm) {
        Calendar minuteAgo = DF.Now();
        minuteAgo.add(Calendar.MINUTE, -1);
        // Accepts two strings so a minute boundary between the screen's stamp and this check still
        // passes: a screen stamped at 10:59:59 and checked at 11:00:00 shows "10:59", which
        // matches minuteAgo.
        return hhmm.equals(DF.CalendarToString(DF.Now(), "HH:mm")) || hhmm.equals(DF.CalendarToString(minuteAgo, "HH:mm"));
    }

    private static RecyclerView laidOut(RecyclerView list) {
        // A RecyclerView creates its child views only during measure and layout. The 8000 pixel
        // height leaves room for every row, so getChildCount covers the whole list.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 8000);
        return list;
    }

    private Bookings openBookings() {
        Bookings bookings = openFromDrawer(signInToFirstModule(MAX, MAX_PASSWORD), "bookings");
        // Booking 901 appears only after the sync that follows sign-in has filled today's page.
        waitFor("today's booking after the sync", () -> row(bookings, 901) >= 0);
        return bookings;
    }

    /** The "Heute" page: balance text, then the list. */
    private static LinearLayout todayPage(Bookings bookings) {
        ViewPager pager = bookings.findViewById(R.id.pager);
        // Page 0 of the pager is today's fragment, whose root LinearLayout holds the balance text
        // as child 0 and the list as child 1.
        return (LinearLayout) ((BookingsFragment) ((BookingsPagerAdapter) pager.getAdapter()).getItem(0)).getView();
    }

    private static ListView todayList(Bookings bookings) {
        return (ListView) todayPage(bookings).getChildAt(1);
    }

    /** List position of a booking on today's page, -1 when it is not listed. */
    private static int row(Bookings bookings, long id) {
        ListView list = todayList(bookings);
        // The adapter can still be null before the fragment sets it, and the loop condition then
        // returns -1 instead of throwing.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Header rows are not BookingData and are passed over, so the index returned counts
            // them too.
            if (item instanceof BookingData && ((BookingData) item).getId() == id) return i;
        }
        return -1;
    }

    /** Fires the app's repeating alarm for the receiver, as the system does, once no sync runs (uploads skip a running one). */
    private void fireAlarm(String receiver) {
        // Waits first, because an upload that starts during a running sync is skipped and the test
        // would wait in vain.
        waitFor("the running sync", () -> !Functions.getSharedBoolean(app, "Syncing", false));
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().endsWith("." + receiver)) {
                alarms.fireAlarm(alarm);
                return;
            }
        throw new AssertionError("no alarm for " + receiver);
    }

    /** Anna signs in, picks her terminal profile and lands on the NFC terminal; its background sync runs once. */
    private ActivityController<NFCTerminal> terminal() {
        Login login = startLogin();
        signIn(login, ANNA, ANNA_PASSWORD);
        Intent toCatalog = nextStarted(login);
        Catalog catalog = start(toCatalog);
        ListView profiles = catalog.findViewById(R.id.listView);
        for (int i = 0; i < profiles.getAdapter().getCount(); i++)
            if (profiles.getAdapter().getItemId(i) == 20) profiles.performItemClick(null, i, 20);
        // Hands the catalog's result back to Login, which then starts the terminal that
        // nextStarted picks up.
        shadowOf(login).receiveResult(toCatalog, shadowOf(catalog).getResultCode(), shadowOf(catalog).getResultIntent());
        // Built with a controller instead of start, so that scan can later deliver tag intents to
        // the same running terminal through newIntent.
        ActivityController<NFCTerminal> terminal = Robolectric.buildActivity(NFCTerminal.class, nextStarted(login)).setup();
        fireAlarm("TerminalSyncAlarmReceiver");
        // The sync has finished once the last sync hour is set (no longer -1) and the terminal's
        // own syncing flag is false.
        waitFor("the terminal's first sync", () -> Functions.getSharedInteger(app, "nfc_terminal_lastsync_hour", -1) >= 0
                && !Functions.getSharedBoolean(app, "nfc_terminal_syncing", false));
        return terminal;
    }

    private static byte[] tagBytes(String hex) {
        byte[] b = new byte[hex.length() / 2];
        // Each pair of hex digits becomes one byte. The cast wraps values above 127, for example
        // "d0" gives 208, which is stored as -48. An odd length drops the last digit.
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    /** A card is held to the terminal: the system hands the tag to the terminal screen, which redirects. */
    private Activity scan(ActivityController<NFCTerminal> terminal, String tagId) {
        // Delivers the tag as the system does to an activity that is already running.
        terminal.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, tagBytes(tagId)));
        NFCRedirect redirect = start(nextStarted(terminal.get()));
        // Lets the redirect's delayed work run for a second before reading the screen it started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return start(nextStarted(redirect));
    }

    /** The rows of the employee's events list: "title begin-end duration". */
    private static List<String> events(NFCEmployee2 screen) {
        RecyclerView list = laidOut(screen.findViewById(R.id.recyclerView));
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View r = list.getChildAt(i);
            // Trimming removes the spaces that empty fields leave. A row with an empty title, a
            // begin of "10:00" and no end or duration gives "10:00-".
            rows.add((text(r, R.id.textTitle) + " " + text(r, R.id.textTimeBegin) + "-" + text(r, R.id.textTimeEnd) + " " + text(r, R.id.textDuration)).trim());
        }
        return rows;
    }

    /** Taps "Ändern" on an event row; returns the actions the dialog offers. */
    private static ListView actionsFor(NFCEmployee2 screen, int row) {
        ((RecyclerView) screen.findViewById(R.id.recyclerView)).getChildAt(row).findViewById(R.id.buttonEdit).performClick();
        // The edit dialog is a MaterialDialog, and its list view holds the offered actions.
        ListView actions = ((MaterialDialog) ShadowDialog.getLatestDialog()).getListView();
        return actions;
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) titles.add(list.getAdapter().getItem(i).toString());
        return titles;
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void bookingsListShowsTodayWithItsBalanceHoursAndTheMonthBalance() {
        Bookings bookings = openBookings();

        // The month name and the date are today's. The balance and its time come from the server's
        // sample data.
        assertEquals("Saldo " + today("MMMM") + ": 12:30 (" + today("dd.MM.yyyy") + " 06:00)",
                ((TextView) todayPage(bookings).getChildAt(0)).getText().toString());
        ListView list = todayList(bookings);
        // Position 0 of today's list is the day header, so the booking rows start at 1.
        View header = list.getAdapter().getView(0, null, list);
        assertEquals(DF.CalendarToString(DF.Now(), "EEE, dd.MM."), text(header, R.id.text_date));
        double hours = 0; // other tests may have booked today, too
        // Adds only the rows flagged as counting toward the balance, the same rows the header
        // sums.
        for (int i = 1; i < list.getAdapter().getCount(); i++)
            if (((BookingData) list.getAdapter().getItem(i)).isBalance_hour()) hours += ((BookingData) list.getAdapter().getItem(i)).getHours();
        // Booking 901 runs from 00:00 to 00:45, which is 0.75 hours, so the sum is at least that.
        assertTrue(hours >= 0.75);
        // The header shows the sum formatted by HoursToTime, so 0.75 hours is shown as "00:45".
        assertEquals(DF.HoursToTime(hours), text(header, R.id.text_hours));
        View booking = list.getAdapter().getView(row(bookings, 901), null, list);
        assertEquals("00:00", text(booking, R.id.text_begin));
        assertEquals(" - 00:45", text(booking, R.id.text_end));
        assertEquals("00:45", text(booking, R.id.text_hours));
    }

    @Test
    public void newBookingFromTheMenuIsSavedSentAndListed() {
        Bookings bookings = openBookings();
        // Menu item 1 opens an empty booking.
        shadowOf(bookings).clickMenuItem(1);
        Intent toBooking = nextStarted(bookings);
        Booking booking = start(toBooking);
        // A new booking comes with an assignment already chosen, and the comment is the only field
        // set.
        assertEquals("Wartung Heizung Volksschule", text(booking, R.id.text_assignment));
        ((TextView) booking.findViewById(R.id.text_comment)).setText("Heizraum aufgeräumt");
        booking.findViewById(R.id.fabbutton).performClick();

        // Saving finishes the screen with TM_BOOKED, which the list must receive before it syncs
        // the new booking.
        assertTrue(booking.isFinishing());
        assertEquals((int) Codes.TM_BOOKED, shadowOf(booking).getResultCode());
        shadowOf(bookings).receiveResult(toBooking, Codes.TM_BOOKED, null);
        // Sending runs in the background, so the server row is polled for.
        waitFor("the new booking on the server", () -> serverRow("Bookings", "INFO", "Heizraum aufgeräumt") != null);
        JsonObject sent = serverRow("Bookings", "INFO", "Heizraum aufgeräumt");
        assertEquals(1, sent.get("USERID").getAsLong());
        assertEquals(500, sent.get("ASSIGNMENT_ID").getAsLong());
        // The id is the one the server assigned, so the row appears only after the list has synced
        // back.
        waitFor("the new booking in today's list", () -> row(bookings, sent.get("ID").getAsLong()) >= 0);
    }

    @Test
    public void editedBookingIsSentWithCommentAssignmentGenericAndPhoto() throws Exception {
        Bookings bookings = openBookings();
        ListView list = todayList(bookings);
        int pos = row(bookings, 901);
        // Opens booking 901 the way a tap on its row does, with its view, position and id.
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, 901);
        Intent toBooking = nextStarted(bookings);
        Booking booking = start(toBooking);

        booking.findViewById(R.id.layoutAssignment).performClick();
        // Stands in for the assignment picker by returning ASSIGNMENT_MARKED with the chosen id.
        shadowOf(booking).receiveResult(nextStarted(booking), Codes.ASSIGNMENT_MARKED, new Intent().putExtra("assignmentId", 501L));
        assertEquals("Fensterreparatur Kindergarten", text(booking, R.id.text_assignment));

        ListView generics = booking.findViewById(R.id.listGenerics);
        for (int i = 0; i < generics.getAdapter().getCount(); i++)
            if (((GenericForBooking) generics.getAdapter().getItem(i)).getGenericsData().getTitle().equals("Fahrzeit"))
                generics.performItemClick(null, i, 0);

        // The storage permissions are granted first, so the tap on add picture goes on to start
        // the picker that nextStarted reads.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        booking.findViewById(R.id.layout_add_picture).performClick();
        // A real 40 by 30 JPEG is written so the booking screen has an image file to copy.
        File picked = new File(app.getCacheDir(), "kessel.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(booking).receiveResult(nextStarted(booking), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The picked image is copied into a folder named after the booking's id, and exactly one
        // file must be there.
        File[] photos = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "ICM5/Attachments/Bookings/901").listFiles();
        assertEquals(1, photos.length);

        ((TextView) booking.findViewById(R.id.text_comment)).setText("Kitt erneuert");
        booking.findViewById(R.id.fabbutton).performClick();
        assertEquals((int) Codes.TM_BOOKED, shadowOf(booking).getResultCode());
        shadowOf(bookings).receiveResult(toBooking, Codes.TM_BOOKED, null);
        waitFor("the edited booking on the server", () -> serverRow("Bookings", "INFO", "Kitt erneuert") != null);
        JsonObject sent = serverRow("Bookings", "INFO", "Kitt erneuert");
        assertEquals(901, sent.get("ID").getAsLong());
        assertEquals(501, sent.get("ASSIGNMENT_ID").getAsLong());
        assertEquals(2, sent.get("GENERICS_ID").getAsLong());
        // The attachment id sent with the booking is the stored file's name without ".jpg".
        assertEquals(photos[0].getName().replace(".jpg", ""), sent.get("ATTACHMENT_IDS").getAsString());

        // the photo goes up with the next image upload
        fireAlarm("UploadReceiver");
        // The photo arrives as an Attachments row whose REF_ID is the booking's id.
        waitFor("the photo on the server", () -> serverRow("Attachments", "MODULE", "Bookings") != null);
        assertEquals(901, serverRow("Attachments", "MODULE", "Bookings").get("REF_ID").getAsLong());
    }

    /** A comment typed into a booking is not lost when the screen is closed: the screen asks, and Yes saves and sends it. */
    @Test
    public void closingAfterTypingACommentAsksAndYesSavesIt() {
        Bookings bookings = openBookings();
        ListView list = todayList(bookings);
        int pos = row(bookings, 901);
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, 901);
        Intent toBooking = nextStarted(bookings);
        Booking booking = start(toBooking);
        ((TextView) booking.findViewById(R.id.text_comment)).setText("Ventil getauscht");
        // With a typed comment, back does not close the screen but asks first.
        booking.onBackPressed();

        assertFalse(booking.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work that the Yes click posted, so the result code is set before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals((int) Codes.TM_BOOKED, shadowOf(booking).getResultCode());
        shadowOf(bookings).receiveResult(toBooking, Codes.TM_BOOKED, null);
        waitFor("the comment on the server", () -> serverRow("Bookings", "INFO", "Ventil getauscht") != null);
    }

    @Test
    public void firstScanOfTheDayChecksInAndTheTerminalSendsIt() {
        ActivityController<NFCTerminal> terminal = terminal();
        // The terminal's clock shows the current minute.
        assertTrue(isNow(text(terminal.get(), R.id.text_time)));

        NFCEmployee2 lisa = (NFCEmployee2) scan(terminal, "04a7b8c9d0");
        assertEquals("Lisa Wagner", text(lisa, R.id.text_username));
        assertEquals("01:30", text(lisa, R.id.balance));
        List<String> events = events(lisa);
        assertEquals(1, events.size());
        // The single row is the running check-in, so removing the dash leaves its begin time,
        // which must be now.
        assertTrue(events.get(0), isNow(events.get(0).replace("-", "")));

        // a single running booking offers no pause yet, only deleting it
        assertEquals(List.of("Löschen"), titles(actionsFor(lisa, 0)));
        // Closes the actions dialog, so the next getLatestDialog cannot return this one.
        ShadowDialog.getLatestDialog().dismiss();
        lisa.findViewById(R.id.fab).performClick();
        assertTrue(lisa.isFinishing());

        // the same card again within a minute changes nothing
        NFCEmployee2 again = (NFCEmployee2) scan(terminal, "04a7b8c9d0");
        assertEquals(events, events(again));
        again.findViewById(R.id.fab).performClick();
        fireAlarm("TerminalSyncAlarmReceiver");
        // Lisa's booking is the only server row of USERID 4. A BOOKING_END of 0 means it is still
        // running.
        waitFor("Lisa's running booking on the server", () -> bookingsOf(4).size() == 1);
        assertEquals(0, bookingsOf(4).get(0).get("BOOKING_END").getAsLong());
    }

    @Test
    public void scanDuringAPauseEndsItAndThePauseIsStartedAgainFromTheDialog() {
        ActivityController<NFCTerminal> terminal = terminal();
        NFCEmployee2 anna = (NFCEmployee2) scan(terminal, "04b2c3d4e5");
        assertEquals("-02:00", text(anna, R.id.balance));
        List<String> events = events(anna);
        assertEquals(2, events.size());
        // "Pause 00:00-" is 12 characters, so characters 12 to 17 are the pause's end time, which
        // the scan set to now.
        assertTrue(events.get(0), events.get(0).startsWith("Pause 00:00-") && isNow(events.get(0).substring(12, 17)));
        assertTrue(events.get(1), isNow(events.get(1).replace("-", "")));

        ListView actions = actionsFor(anna, 1);
        assertEquals(List.of("Pause", "Arbeitsende", "Löschen"), titles(actions));
        // Action 0 is "Pause", which starts a new pause from the running booking in row 1.
        actions.performItemClick(actions.getAdapter().getView(0, null, actions), 0, 0);
        assertTrue(events(anna).get(1).startsWith("Pause "));

        anna.findViewById(R.id.fab).performClick();
        fireAlarm("TerminalSyncAlarmReceiver");
        waitFor("the new pause on the server", () -> bookingsOf(2).size() == 2);
        assertTrue(serverRow("Bookings", "ID", "902").get("BOOKING_END").getAsLong() > 0);
        // The server's row order is not fixed, so the new pause is whichever of the two rows is
        // not 902.
        JsonObject pause = bookingsOf(2).get(0).get("ID").getAsLong() == 902 ? bookingsOf(2).get(1) : bookingsOf(2).get(0);
        // The new pause is stored with type 2 and end 0, so it is still running.
        assertEquals(2, pause.get("BOOKINGTYPE").getAsInt());
        assertEquals(0, pause.get("BOOKING_END").getAsLong());
    }

    @Test
    public void scanWhileABookingRunsChecksOut() {
        ActivityController<NFCTerminal> terminal = terminal();
        NFCEmployee2 josef = (NFCEmployee2) scan(terminal, "04c8d9e0f1");
        List<String> events = events(josef);
        assertEquals(2, events.size());
        // "Arbeitszeit 00:00-" is 18 characters, so characters 18 to 23 are the end time the scan
        // set.
        assertTrue(events.get(0), events.get(0).startsWith("Arbeitszeit 00:00-") && isNow(events.get(0).substring(18, 23)));
        // The second row is the daily total.
        assertTrue(events.get(1), events.get(1).startsWith("Heute gearbeitete Stunden"));

        josef.findViewById(R.id.fab).performClick();
        fireAlarm("TerminalSyncAlarmReceiver");
        waitFor("the ended booking on the server", () -> serverRow("Bookings", "ID", "903").get("BOOKING_END").getAsLong() > 0);
        assertTrue(serverRow("Bookings", "ID", "903").get("BOOKING_HOURS").getAsDouble() > 0);
    }

    @Test
    public void unknownCardIsShownAsInvalidAndTheMessageCloses() {
        NFCTerminalInvalid invalid = (NFCTerminalInvalid) scan(terminal(), "0411223344");
        // Compared in lower case, so it does not matter in which letter case the screen shows the
        // hex id.
        assertEquals("0411223344", text(invalid, R.id.text_tagid).toLowerCase());
        assertTrue(shadowOf(invalid.getWindow().getDecorView()).innerText().contains("Ungültige Karte"));
        // Waits out the screen's timed close, after which it must be finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(invalid.isFinishing());
    }

    @Test
    public void absenceIsEnteredAndSent() {
        Absence absence = openFromDrawer(signInToFirstModule(MAX, MAX_PASSWORD), "absence");
        Spinner types = absence.findViewById(R.id.spinnerType);
        // The absence types load in the background. Item 1 is sent with ABSENCETYPE_ID 2.
        waitFor("the absence types", () -> types.getAdapter().getCount() == 3);
        assertEquals("Krankenstand", types.getAdapter().getItem(1));
        types.setSelection(1);
        assertEquals(today("dd.MM.yyyy"), text(absence, R.id.text_date_from));
        ((TextView) absence.findViewById(R.id.text_comment)).setText("Arzttermin");
        absence.findViewById(R.id.buttonSave).performClick();

        waitFor("the absence on the server", () -> serverRow("Absences", "COMMENT", "Arzttermin") != null);
        JsonObject sent = serverRow("Absences", "COMMENT", "Arzttermin");
        assertEquals(1, sent.get("USERID").getAsLong());
        assertEquals(2, sent.get("ABSENCETYPE_ID").getAsLong());
        // DATE_FROM is today at midnight, the same long that DF.ToLong gives for the truncated
        // date.
        assertEquals(DF.ToLong(DF.Trunc(DF.Now())), sent.get("DATE_FROM").getAsLong());
        waitFor("the screen to close", absence::isFinishing);
    }

    private static List<JsonObject> effortBookings() {
        List<JsonObject> rows = new ArrayList<>();
        // Booking 901 is left out because another test edits it onto assignment 501, and counting
        // it would make the before and after counts depend on test order.
        for (JsonObject r : bookingsOf(1)) if (r.get("ASSIGNMENT_ID").getAsLong() == 501 && r.get("ID").getAsLong() != 901) rows.add(r);
        return rows;
    }

    /** The row of the effort list that shows the booking. */
    private static View effortRow(RecyclerView list, long bookingId) {
        laidOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row's view carries its BookingData as a tag, and that tag identifies the row.
            Object shown = list.getChildAt(i).getTag();
            if (shown instanceof BookingData && ((BookingData) shown).getId() == bookingId) return list.getChildAt(i);
        }
        return null;
    }

    @Test
    public void effortBookingIsAddedForAnAssignmentAndListed() {
        EffortBookingsActivity efforts = openFromDrawer(signInToFirstModule(MAX, MAX_PASSWORD), "effortbookings");
        shadowOf(efforts).clickMenuItem(1);
        Intent toEffort = nextStarted(efforts);
        Activity effort = start(toEffort);
        shadowOf(effort).receiveResult(nextStarted(effort), Codes.ASSIGNMENT_MARKED, new Intent().putExtra("assignmentId", 501L));
        assertEquals("Fensterreparatur Kindergarten", text(effort, R.id.textAssignmentTitle));
        effort.findViewById(R.id.fab).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(effort).getResultCode());

        // The count is taken before the result is delivered, because that delivery triggers the
        // sync that sends the booking.
        int before = effortBookings().size();
        shadowOf(efforts).receiveResult(toEffort, Activity.RESULT_OK, null);
        waitFor("the effort booking on the server", () -> effortBookings().size() == before + 1);
        // Reads the first row beyond the old count in the server's order as the new booking.
        long id = effortBookings().get(before).get("ID").getAsLong();
        RecyclerView list = efforts.findViewById(R.id.recyclerView);
        waitFor("the effort booking in the list", () -> effortRow(list, id) != null);
        assertEquals("Fensterreparatur Kindergarten", text(effortRow(list, id), R.id.textTitle));
    }

    @Test
    public void bookingOnAnAssignmentThatMustBeSignedIsSigned() {
        // the office enters an assignment whose bookings must be signed
        JsonObject assignment = new JsonObject();
        // An ID of -1 asks the server to create the row. The answer holds the new id in newId.
        assignment.addProperty("ID", -1);
        assignment.addProperty("NR", "A-2024-009");
        assignment.addProperty("TITLE", "Abnahme Lüftungsanlage");
        assignment.addProperty("ASSIGNMENT_DATE", DF.ToLong(DF.Trunc(DF.Now())));
        assignment.addProperty("WF", 1);
        assignment.addProperty("SIGN_BOOKING", -1);
        JsonArray data = new JsonArray();
        data.add(assignment);
        JsonObject body = new JsonObject();
        body.addProperty("method", "SetData");
        body.addProperty("module", "Assignment");
        // The call is authorised with a hash made from Anna's credentials, just as the app's own
        // calls are.
        body.addProperty("hash", Functions.GenerateUserHash(ANNA, ANNA_PASSWORD));
        body.add("data", data);
        long assignmentId = JsonParser.parseString(serverCall(body)).getAsJsonArray().get(0).getAsJsonObject().get("newId").getAsLong();

        Bookings bookings = openBookings();
        shadowOf(bookings).clickMenuItem(1);
        Intent toBooking = nextStarted(bookings);
        Booking booking = start(toBooking);
        booking.findViewById(R.id.layoutAssignment).performClick();
        shadowOf(booking).receiveResult(nextStarted(booking), Codes.ASSIGNMENT_MARKED, new Intent().putExtra("assignmentId", assignmentId));
        // Because the assignment needs signed bookings, saving starts the signature screen instead
        // of finishing.
        booking.findViewById(R.id.fabbutton).performClick();

        Intent toSignature = nextStarted(booking);
        BookingSignature signature = start(toSignature);
        View pad = signature.findViewById(R.id.signature);
        // A down, a move and an up event draw one stroke, so the pad holds a signature to save.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 90, 20, 0));
        signature.findViewById(R.id.buttonSave).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(signature).getResultCode());
        // The signature screen's intent carries the booking's id through Parameter, and that id
        // names the image's folder.
        long bookingId = (Long) Parameter.GetParameter(toSignature);
        assertTrue(new File(Environment.getExternalStorageDirectory(), "ICM5/Images/BookingSignature/" + bookingId + "/unterschrift.jpg").length() > 0);

        // Only after the signature's result does the booking screen finish with TM_BOOKED.
        shadowOf(booking).receiveResult(toSignature, Activity.RESULT_OK, null);
        assertEquals((int) Codes.TM_BOOKED, shadowOf(booking).getResultCode());
        shadowOf(bookings).receiveResult(toBooking, Codes.TM_BOOKED, null);
        waitFor("the signed booking on the server", () -> serverRow("Bookings", "ASSIGNMENT_ID", String.valueOf(assignmentId)) != null);
        // The signed booking reaches the server already ended.
        assertTrue(serverRow("Bookings", "ASSIGNMENT_ID", String.valueOf(assignmentId)).get("BOOKING_END").getAsLong() > 0);
        fireAlarm("UploadReceiver");
        waitFor("the signature on the server", () -> serverRow("Attachments", "MODULE", "Booking_Signature") != null);
        // The signature image is uploaded with a REF_ID equal to the id of the signed booking.
        assertEquals(serverRow("Bookings", "ASSIGNMENT_ID", String.valueOf(assignmentId)).get("ID").getAsLong(),
                serverRow("Attachments", "MODULE", "Booking_Signature").get("REF_ID").getAsLong());
    }

    @Test
    public void vehicleIsTakenOverByItsTag() {
        signInToFirstModule(MAX, MAX_PASSWORD);
        // An explicit NFC intent, like one the system delivers, with the tag's id as bytes in
        // EXTRA_ID.
        NFCRedirect redirect = start(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).setClassName(app, NFCRedirect.class.getName())
                .putExtra(NfcAdapter.EXTRA_ID, tagBytes("04e9f00112")));
        Activity vehicle = start(nextStarted(redirect));
        assertEquals("Ford Transit (W-4711X)", text(vehicle, R.id.text_vehicle));
        vehicle.findViewById(R.id.buttonTakeover).performClick();

        // The takeover is stored as a VehicleEmployees row for the vehicle with id 2.
        waitFor("the takeover on the server", () -> serverRow("VehicleEmployees", "VEHICLE_ID", "2") != null);
        assertEquals(1, serverRow("VehicleEmployees", "VEHICLE_ID", "2").get("EMPLOYEE_ID").getAsLong());
        waitFor("the screen to close", vehicle::isFinishing);
    }

    // ---------------------------------------------------------------- rules

    private static BookingData booking(Calendar day, String begin, String end, boolean balance) {
        BookingData b = new BookingData();
        // The date is truncated to midnight, and the begin and end are the given times on that
        // day.
        b.setDate(DF.Trunc(day));
        b.setBegin(DF.MergeDateAndTime(day, begin));
        // A null end leaves the booking running.
        b.setEnd(end == null ? null : DF.MergeDateAndTime(day, end));
        // calcHours runs after the end is set, and the balance flag is set after it.
        b.calcHours();
        b.setBalance_hour(balance);
        b.setTitle(balance ? "Arbeitszeit" : "Pause");
        return b;
    }

    @Test
    public void bookingMovedToADayWithoutBookingsStartsAtEightThatDay() {
        BookingData booking = new BookingData();
        // On a day without bookings, the suggested begin is 08:00 that day.
        booking.changeDateAndSuggestTimes(app, DF.StringToCalendar("02.03.2026", "dd.MM.yyyy"));
        assertEquals("02.03.2026 08:00", DF.CalendarToString(booking.getBegin(), "dd.MM.yyyy HH:mm"));
        assertEquals("02.03.2026", DF.CalendarToString(booking.getDate()));
    }

    @Test
    public void daysGetASectionEachAndSumOnlyTheirBalanceHours() {
        // The first and third days are two days apart.
        Calendar first = DF.StringToCalendar("02.03.2026", "dd.MM.yyyy"), third = DF.Copy(first);
        third.add(Calendar.DATE, 2);
        List<Object> objects = new ArrayList<>(List.of(booking(first, "08:00", "12:30", true), booking(first, "12:30", "13:00", false),
                booking(third, "07:00", "08:15", true), booking(third, "09:00", null, true)));
        // The adapter covers the range from the first to the third day, including the empty day
        // between them.
        BookingsAdapter adapter = new BookingsAdapter(app, objects, first, third);

        assertEquals(3, adapter.getSectionCount());
        // The middle day gets its own section even though it has no bookings.
        assertEquals(List.of(2, 0, 2), List.of(adapter.getCountForSection(0), adapter.getCountForSection(1), adapter.getCountForSection(2)));
        List<String> sums = new ArrayList<>();
        for (int i = 0; i < 3; i++) sums.add(text(adapter.getSectionHeaderView(i, null, null), R.id.text_hours));
        // Only balance hours are summed: 08:00 to 12:30 gives 04:30 and the pause is left out;
        // 07:00 to 08:15 gives 01:15, and the running booking adds nothing.
        assertEquals(List.of("04:30", "00:00", "01:15"), sums);
        // Item 1 of section 2 is the booking without an end, shown as running.
        assertEquals("läuft", text(adapter.getItemView(2, 1, null, null), R.id.text_hours));
    }

    @Test
    public void effortRowShowsItsOwnCustomerAndEmployeeInAReusedHolder() {
        AssignmentData assignment = new AssignmentData();
        assignment.setCustomerName("Gemeinde Leonding");
        BookingData withCustomer = new BookingData().setCustomerName("Bäckerei Gruber"), withoutCustomer = new BookingData();
        withCustomer.setUsername("Max Mustermann");
        EffortBookingsListAdapter adapter = new EffortBookingsListAdapter(app, List.of(new BookingOrAssignment(assignment),
                new BookingOrAssignment(withCustomer), new BookingOrAssignment(withoutCustomer)), null);
        // a list that scrolls binds one holder to one row after another
        EffortBookingsListAdapter.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(app), 0);
        // Binds the assignment first, then the bookings, so each check below runs on a holder that
        // still carries the previous row's state.
        adapter.onBindViewHolder(holder, 0);
        adapter.onBindViewHolder(holder, 1);
        assertEquals("Bäckerei Gruber", holder.textCustomer.getText().toString());
        assertEquals(View.VISIBLE, holder.textEmployee.getVisibility());
        adapter.onBindViewHolder(holder, 2);
        // The row without a customer hides the customer text that the previous row had filled.
        assertEquals(View.GONE, holder.textCustomer.getVisibility());
        adapter.onBindViewHolder(holder, 0);
        // Binding the assignment again must make the customer text visible again and replace the
        // booking's customer with its own.
        assertEquals(View.VISIBLE, holder.textCustomer.getVisibility());
        assertEquals("Gemeinde Leonding", holder.textCustomer.getText().toString());
    }
}
