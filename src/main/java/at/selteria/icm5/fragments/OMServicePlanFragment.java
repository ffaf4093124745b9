/*
 * Shows the plan of all services for one day under a calendar header. OMPlanHelper does the
 * loading and handles its own activity results. The date comes from the arguments or the saved
 * state. A day picked in the header is only forwarded through handleResult with
 * ACTION_DATE_CHANGED, and the plan reloads when SendAction brings a date back. The helper is
 * created after initUI and before the first dateChanged, which needs it.
 */
package at.selteria.icm5.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import at.selteria.icm5.R;
import at.selteria.icm5.adapters.OMPagerAdapter;
import at.selteria.icm5.base.F5Fragment;
import at.selteria.icm5.classes.CalendarHeader;
import at.selteria.icm5.classes.OMPlanHelper;
import at.selteria.icm5.functions.DF;
import at.selteria.icm5.interfaces.IOnCallback;

import java.util.Calendar;

public class OMServicePlanFragment extends F5Fragment {

    private CalendarHeader calendarHeader;
    private Calendar date = null;
    private OMPlanHelper planHelper;

    public static OMServicePlanFragment newInstance(Calendar date) {
        OMServicePlanFragment f = new OMServicePlanFragment();
        Bundle args = new Bundle();
        args.putLong("date", DF.ToLong(date));
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads the argument date only if none is set yet, and only when the stored long is
        // positive.
        if (date == null && getArguments().getLong("date") > 0) {
            date = DF.FromLong(getArguments().getLong("date"));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putLong("date", DF.ToLong(date));
    }

    @Override
    public void onViewStateRestored(Bundle state) {
        super.onViewStateRestored(state);

        if (state != null && state.getLong("date") > 0) {
            // Updates only the field. The header and plan show it on the next SendAction or
            // onCreateView.
            date = DF.FromLong(state.getLong("date"));
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_serviceplan, container, false);

        calendarHeader = new CalendarHeader(getContext(), view, new IOnCallback() {
            @Override
            public void onCallback(Object... values) {
                // Only stores the date and forwards it. The plan reloads when SendAction receives
                // it back.
                date = (Calendar) values[0];

                // send to OMPagerAdapter
                handleResult.sendResult(OMPagerAdapter.ACTION_DATE_CHANGED, date);
            }
        });

        calendarHeader.setUseMarkers(true);

        initUI();

        // Built after initUI and before dateChanged, which calls setDate(date).load() on it.
        planHelper = new OMPlanHelper(getContext(), this, view, date);

        // set initial list, not saved instance state before
        dateChanged();

        return view;
    }

    @Override
    public void SendAction(Integer actionId, Object... values) {

        if (actionId == OMPagerAdapter.ACTION_DATE_CHANGED) {
            date = (Calendar) values[0];

            // Before the view exists, only the date is stored for onCreateView to use.
            if (calendarHeader != null) {
                calendarHeader.set(date);
                dateChanged();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // All results go to the plan helper, and its return value is not used.
        planHelper.handleActivityResult(requestCode, resultCode, data);
    }

    private void initUI() {
        calendarHeader.set(date);
    }

    private void dateChanged() {
        planHelper.setDate(date).load();
    }
}
