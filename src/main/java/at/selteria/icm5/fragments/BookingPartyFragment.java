/*
 * Lists the employees offered by the booking as a multiple-choice list, pre-checks those marked
 * active, and keeps each tap in step between the EmployeeForBooking entry and the other user ids
 * of the shared BookingData. The booking is looked up in Parameter by the id from the arguments,
 * so the fragment must be created through newInstance.
 */
package at.selteria.icm5.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import at.selteria.icm5.base.F5Fragment;
import at.selteria.icm5.classes.EmployeeForBooking;
import at.selteria.icm5.data.BookingData;
import at.selteria.icm5.functions.Parameter;

import java.util.Vector;

/**
 * Partie: weitere Mitarbeiter, für die die Buchung mitgilt (andere Benutzer-Ids der Buchung).
 * Gespeichert wird mit der Buchungsseite, die dasselbe Buchungsobjekt hält.
 */
public class BookingPartyFragment extends F5Fragment {

    /**
     * Only the parameter id goes into the arguments; the booking object is held by Parameter.
     */
    public static BookingPartyFragment newInstance(String parameterId) {
        BookingPartyFragment fragment = new BookingPartyFragment();
        Bundle args = new Bundle();
        args.putString("parameterId", parameterId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final BookingData bookingData = (BookingData) Parameter.GetParameter(getArguments().getString("parameterId"));
        // names is filled in this vector's order, so a list position is also an index into
        // employees.
        final Vector<EmployeeForBooking> employees = bookingData.getEmployees(getContext());
        Vector<String> names = new Vector<>();
        for (EmployeeForBooking employee : employees) names.add(employee.getEmployeeData().getName());

        final ListView listView = new ListView(getContext());
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_multiple_choice, names));
        // The initial checks come from each entry's active flag.
        for (int i = 0; i < employees.size(); i++) listView.setItemChecked(i, employees.get(i).isActive());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                EmployeeForBooking employee = employees.get(position);
                // In multiple choice mode the list view toggles the check before it calls the
                // click listener, so isItemChecked already shows the new state.
                employee.setActive(listView.isItemChecked(position));
                // The entry and the booking's other user ids are updated together on every tap, so
                // both describe the same selection.
                if (employee.isActive()) bookingData.addOtherUserId(employee.getEmployeeData().getId());
                else bookingData.removeOtherUserId(employee.getEmployeeData().getId());
            }
        });
        rootView = listView;
        return listView;
    }

    @Override
    public void SendAction(Integer action, Object... values) {
    }
}
