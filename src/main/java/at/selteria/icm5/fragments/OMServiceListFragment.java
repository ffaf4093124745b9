/*
 * Lists the services of one day, lets the user open or create a service, and offers navigate and
 * call actions per entry. The date comes from the arguments or the saved state. Days picked in the
 * header are only forwarded through handleResult with ACTION_DATE_CHANGED, and the list reloads
 * when SendAction brings a date back. dateChanged refills one shared list from ServiceData.getList
 * and notifies the adapter. initUI must run first because it creates that adapter. After a service
 * is saved in OMServiceActivity, ACTION_MODIFICATIONS is sent through handleResult.
 */
package at.selteria.icm5.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import at.selteria.icm5.R;
import at.selteria.icm5.activities.OMServiceActivity;
import at.selteria.icm5.adapters.OMPagerAdapter;
import at.selteria.icm5.adapters.ServiceListAdapter;
import at.selteria.icm5.base.F5Fragment;
import at.selteria.icm5.classes.CalendarHeader;
import at.selteria.icm5.classes.OMHelper;
import at.selteria.icm5.classes.OMPlanHelper;
import at.selteria.icm5.data.ServiceData;
import at.selteria.icm5.functions.DF;
import at.selteria.icm5.functions.Interface;
import at.selteria.icm5.functions.LH;
import at.selteria.icm5.functions.Parameter;
import at.selteria.icm5.global.Codes;
import at.selteria.icm5.interfaces.IOnCallback;

import com.hypertrack.hyperlog.HyperLog;

import java.util.Calendar;
import java.util.List;
import java.util.Vector;

public class OMServiceListFragment extends F5Fragment {

    private static final String TAG = "OMServiceListFragment";
    private ListView listView;
    private ServiceListAdapter serviceListAdapter;
    /**
     * The same instance is passed to the adapter and refilled in place by dateChanged instead of
     * being replaced.
     */
    private List<Object> serviceList = new Vector<>();
    private Calendar date = null;
    private FloatingActionButton fab;
    private CalendarHeader calendarHeader;

    public static OMServiceListFragment newInstance(Calendar date) {
        OMServiceListFragment f = new OMServiceListFragment();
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
            date = DF.FromLong(state.getLong("date"));

            // Reloads only after the view exists. Before that, onCreateView uses the restored
            // date.
            if (calendarHeader != null) {
                calendarHeader.set(date);
                dateChanged();
            }
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_servicelist, container, false);

        calendarHeader = new CalendarHeader(getContext(), view, new IOnCallback() {
            @Override
            public void onCallback(Object... values) {
                // Only stores the date and forwards it. The header and list update when SendAction
                // receives it back.
                date = (Calendar) values[0];

                // send to OMPagerAdapter
                handleResult.sendResult(OMPagerAdapter.ACTION_DATE_CHANGED, date);
            }
        });

        calendarHeader.setUseMarkers(true);

        listView = view.findViewById(R.id.listView);

        fab = view.findViewById(R.id.fabAdd);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null service means a new one is created for the current date.
                openService(null);
            }
        });

        // Must run before dateChanged, which uses the serviceListAdapter that initUI creates.
        initUI();

        // set initial list, not saved instance state before
        dateChanged();

        return view;
    }

    @Override
    public void SendAction(Integer actionId, Object... values) {

        if (actionId == OMPagerAdapter.ACTION_DATE_CHANGED) {
            date = (Calendar) values[0];

            if (calendarHeader != null) {
                calendarHeader.set(date);
                dateChanged();
            }
        }
    }

    private void initUI() {
        calendarHeader.set(date);

        // list
        serviceListAdapter = new ServiceListAdapter(getContext(), serviceList, date, new ServiceListAdapter.IOnOverflowListener() {
            @Override
            public void onOverflowClick(ServiceData service) {

                List<CharSequence> items = new Vector<>();
                items.add(getContext().getResources().getString(R.string.open_service));
                items.add(getContext().getResources().getString(R.string.start_navigation));
                items.add(getContext().getResources().getString(R.string.call));

                CharSequence[] citems = items.toArray(new CharSequence[items.size()]);

                Interface.OpenSpinner(getContext(), "", citems, new IOnCallback() {
                    @Override
                    public void onCallback(Object... values) {
                        // The index follows the order of the items above: 0 opens, 1 navigates,
                        // and any other index calls. Reordering the items requires changing this
                        // mapping too.
                        int index = (int) values[0];

                        if (index == 0) {
                            openService(service);
                        } else if (index == 1) {
                            OMHelper.navigate(getContext(), service);
                        } else {
                            OMHelper.call(getContext(), service);
                        }
                    }
                });
            }

            @Override
            public void onNewServiceClick(OMPlanHelper.Gap gap) {
            }
        });
        listView.setAdapter(serviceListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object object = serviceList.get(position);
                // The cast holds because dateChanged only fills the list with ServiceData.
                ServiceData service = (ServiceData) object;
                openService(service);
            }
        });
    }

    private void dateChanged() {
        // The adapter gets the new date before the list is refilled and redrawn.
        serviceListAdapter.setDate(date);
        serviceList.clear();

        for (ServiceData service : ServiceData.getList(getContext(), date)) {
            serviceList.add(service);
        }

        serviceListAdapter.notifyDataSetChanged();
    }

    private void openService(ServiceData serviceData) {
        HyperLog.i(TAG, new LH.Builder(this,
                serviceData == null ? "newService" : "openService " + String.valueOf(serviceData.getId()))
                .build());

        Intent intent = new Intent(getContext(), OMServiceActivity.class);

        // An existing service is passed as a parameter object. A new service gets the current date
        // as a long instead.
        if (serviceData != null) {
            intent.putExtra("parameterId", Parameter.SetParameter(serviceData));
        } else {
            intent.putExtra("date", DF.ToLong(date));
        }

        // The result returns to onActivityResult under SAVED_SERVICE.
        startActivityForResult(intent, Codes.SAVED_SERVICE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // ServiceActivity (saved)
        if (requestCode == Codes.SAVED_SERVICE && resultCode == Activity.RESULT_OK) {
            HyperLog.d(TAG, new LH.Builder(this, "onActivityResult").build("saved service"));

            try {
                // Any exception from forwarding the modification notice is swallowed.
                handleResult.sendResult(OMPagerAdapter.ACTION_MODIFICATIONS);
            } catch (Exception ex) {

            }
        }
    }
}
