/*
 * Shows the booking locations that fit the booking's assignment as a single-choice list and writes
 * the chosen location id into the BookingData object found in Parameter under the id from the
 * arguments. Only that object in memory is changed here.
 */
package at.selteria.icm5.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import at.selteria.icm5.base.BaseData;
import at.selteria.icm5.base.F5Fragment;
import at.selteria.icm5.data.BookingData;
import at.selteria.icm5.data.BookingLocationData;
import at.selteria.icm5.functions.Parameter;

import java.util.Vector;

/**
 * Ort der Buchung: Auswahl aus den Buchungsorten (allgemeine und die des Auftrags). Gespeichert wird
 * mit der Buchungsseite, die dasselbe Buchungsobjekt hält.
 */
public class BookingLocationFragment extends F5Fragment {

    /**
     * Only the parameter id travels in the arguments; the booking object itself stays in
     * Parameter, so the fragment must be created through this method.
     */
    public static BookingLocationFragment newInstance(String parameterId) {
        BookingLocationFragment fragment = new BookingLocationFragment();
        Bundle args = new Bundle();
        args.putString("parameterId", parameterId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final BookingData bookingData = (BookingData) Parameter.GetParameter(getArguments().getString("parameterId"));
        // A booking without assignment uses 0, so the query then finds only general locations;
        // with assignment 42 the query matches assignment ids 0 and 42.
        long assignmentId = bookingData.getAssignmentId() != null ? bookingData.getAssignmentId() : 0;
        // IFNULL turns a missing assignment id into 0, so such locations count as general. Results
        // are sorted by title, and titles is filled in the same order, so a list position is the
        // same index in locations.
        final Vector<BookingLocationData> locations = BaseData.getList(BookingLocationData.class, getContext(),
                "IFNULL(" + BookingLocationData.ASSIGNMENT_ID + ",0) IN (0, ?)", new String[]{String.valueOf(assignmentId)}, BookingLocationData.TITLE);
        Vector<String> titles = new Vector<>();
        for (BookingLocationData location : locations) titles.add((String) location.getValue(BookingLocationData.TITLE));

        ListView listView = new ListView(getContext());
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_single_choice, titles));
        // Checks the row whose id equals the booking's location id; if none matches, no row starts
        // checked.
        for (int i = 0; i < locations.size(); i++) {
            if (locations.get(i).getId().equals(bookingData.getLocationId())) listView.setItemChecked(i, true);
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes locations directly because the adapter's titles follow the same
                // order.
                bookingData.setLocationId(locations.get(position).getId());
            }
        });
        rootView = listView;
        return listView;
    }

    @Override
    public void SendAction(Integer action, Object... values) {
    }
}
