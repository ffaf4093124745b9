/*
 * Shows the user's bookings for the day, week or month that contains a reference date, with a
 * month balance line above the list when the employee has one. onCreate fixes mode and date from
 * the arguments; load derives the range, rebuilds the adapter and balance line, and runs on every
 * resume and on any SendAction. A tap opens the "booking" screen either with the tapped booking or
 * with a new booking for a section header's day, both passed through Parameter.
 */
package at.selteria.icm5.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import at.selteria.icm5.R;
import at.selteria.icm5.adapters.BookingsAdapter;
import at.selteria.icm5.adapters.BookingsPagerAdapter;
import at.selteria.icm5.base.F5Fragment;
import at.selteria.icm5.data.BookingData;
import at.selteria.icm5.data.EmployeeData;
import at.selteria.icm5.functions.DF;
import at.selteria.icm5.functions.Interface;
import at.selteria.icm5.functions.Parameter;
import at.selteria.icm5.global.Globals;

import java.util.Calendar;
import java.util.List;
import java.util.Vector;

/**
 * Buchungen des Benutzers nach Tagen (Heute, Woche oder Monat), je Tag mit der Summe der
 * Saldostunden, darüber der Monatssaldo. Ein Tag öffnet eine neue Buchung, eine Buchung ihre
 * Bearbeitung.
 */
public class BookingsFragment extends F5Fragment implements AdapterView.OnItemClickListener {

    /**
     * Stored in the arguments by ordinal, so the order of the constants is part of what saved
     * arguments mean.
     */
    public enum PageMode { DAY, WEEK, MONTH }

    private PageMode pageMode = PageMode.DAY;
    /**
     * Reference date; any moment inside the wanted period works, because load truncates and moves
     * a copy of it.
     */
    private Calendar date = DF.Now();
    private TextView textBalance;
    private ListView listView;
    private BookingsAdapter adapter;

    /**
     * bookingDate ist leer (heute) oder "dd.MM.yyyy".
     */
    public static BookingsFragment newInstance(PageMode pageMode, String bookingDate, BookingsPagerAdapter pagerAdapter) {
        BookingsFragment fragment = new BookingsFragment();
        Bundle args = new Bundle();
        args.putInt("pageMode", pageMode.ordinal());
        args.putString("bookingDate", bookingDate);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on newInstance having stored the ordinal; it is mapped back through values().
        pageMode = PageMode.values()[getArguments().getInt("pageMode")];
        String bookingDate = getArguments().getString("bookingDate", "");
        // An empty text keeps the current date from the field initializer.
        if (!bookingDate.isEmpty()) date = DF.StringToCalendar(bookingDate, DF.DATE_FORMAT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        textBalance = new TextView(getContext());
        textBalance.setPadding(24, 16, 24, 16);
        listView = new ListView(getContext());
        listView.setOnItemClickListener(this);
        layout.addView(textBalance);
        layout.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rootView = layout;
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        load();
    }

    public void load() {
        // Called from onResume and SendAction; without a view or context there is nothing to fill.
        if (listView == null || getContext() == null) return;

        // Trunc works on a copy set to midnight, so date itself is never moved.
        Calendar from = DF.Trunc(date);
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so (day + 5) % 7 is the number of days
        // since Monday: Monday 2 gives 0, Wednesday 4 gives 2, Sunday 1 gives 6.
        if (pageMode == PageMode.WEEK) {
            // Woche ab Montag
            from.add(Calendar.DATE, -((from.get(Calendar.DAY_OF_WEEK) + 5) % 7));
        } else if (pageMode == PageMode.MONTH) {
            from.set(Calendar.DAY_OF_MONTH, 1);
        }
        // to starts on the same day as from; in DAY mode it stays there.
        Calendar to = DF.Copy(from);
        if (pageMode == PageMode.WEEK) {
            to.add(Calendar.DATE, 6);
        } else if (pageMode == PageMode.MONTH) {
            // One month on and one day back gives the last day of the month, e.g. from the 1st of
            // a 30-day month to the 30th; Calendar handles the differing month lengths.
            to.add(Calendar.MONTH, 1);
            to.add(Calendar.DATE, -1);
        }

        // The adapter also receives from and to; its positions hold both section headers and
        // bookings, as onItemClick shows.
        List<Object> objects = new Vector<Object>(BookingData.Get(getContext(), from, to));
        adapter = new BookingsAdapter(getContext(), objects, from, to);
        listView.setAdapter(adapter);

        EmployeeData employee = EmployeeData.Get(getContext(), Globals.getUserId(getContext()));
        boolean hasBalance = employee.getMonth() != null;
        // Without a month the text is left unchanged and only hidden below.
        if (hasBalance) {
            textBalance.setText(getString(R.string.bookings_balance, employee.getMonth_asText(), employee.getBalance_asText())
                    + " (" + employee.getGenerated_atText() + ")");
            // A negative balance uses the alert colour, zero and above the ok colour.
            textBalance.setTextColor(getResources().getColor(employee.getBalance() < 0 ? R.color.text_alert : R.color.text_ok));
        }
        textBalance.setVisibility(hasBalance ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A booking opens for editing, a section header opens a new booking for its day, and any
        // other item does nothing.
        Object item = adapter.getItem(position);
        if (item instanceof BookingData) {
            Interface.StartIntent("booking", this, Parameter.SetParameter(item));
        } else if (adapter.isSectionHeader(position)) {
            // The header's position is mapped to its section, whose date is the day of the new
            // booking.
            Calendar day = ((BookingsAdapter.Section) adapter.getSection(adapter.getSectionForPosition(position))).getDate();
            Interface.StartIntent("booking", this, Parameter.SetParameter(newBooking(getContext(), day)));
        }
    }

    /**
     * Neue Buchung für den Tag mit dem Standardauftrag des Mitarbeiters.
     */
    public static BookingData newBooking(Context context, Calendar day) {
        // Uses the current user's employee record for the default assignment id and title; the
        // remaining arguments are passed as empty texts and false.
        EmployeeData employee = EmployeeData.Get(context, Globals.getUserId(context));
        return BookingData.generateBooking(context, day, employee.getAssignmentId(), employee.getAssignmentTitle(), "", "", false);
    }

    @Override
    public void SendAction(Integer action, Object... values) {
        // Every action just reloads, whatever action and values are.
        load();
    }
}
