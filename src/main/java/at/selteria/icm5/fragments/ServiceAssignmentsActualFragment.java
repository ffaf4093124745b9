/*
 * Shows a list of dispo positions, with related positions grouped, either for a date picked in a
 * calendar header or, when an assignment id is given, for that single assignment in one of three
 * modes. Date, assignment id and mode come from the fragment arguments or saved state. load()
 * resets the shared list and starts the base-class loading, loadDataFunction fills the list and
 * dataLoaded refreshes the views. Marked entries enable a button that hands them to a control
 * screen. Results of the launched screens are passed to the parent as ACTION_MODIFICATIONS through
 * handleResult.
 */
package at.selteria.icm5.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import at.selteria.icm5.R;
import at.selteria.icm5.activities.AssignmentsPopup;
import at.selteria.icm5.activities.DispoPositionActivity;
import at.selteria.icm5.activities.ServiceAssignmentActivity;
import at.selteria.icm5.activities.ServiceAssignmentControlActivity;
import at.selteria.icm5.adapters.DispoPositionListAdapter;
import at.selteria.icm5.adapters.ServiceAssignmentsPagerAdapter;
import at.selteria.icm5.base.F5Fragment;
import at.selteria.icm5.classes.CalendarHeader;
import at.selteria.icm5.classes.DispoPositionsGrouped;
import at.selteria.icm5.classes.OMHelper;
import at.selteria.icm5.data.AssignmentData;
import at.selteria.icm5.data.DispoPositionData;
import at.selteria.icm5.functions.DF;
import at.selteria.icm5.functions.Interface;
import at.selteria.icm5.functions.LH;
import at.selteria.icm5.functions.Parameter;
import at.selteria.icm5.global.Codes;
import at.selteria.icm5.interfaces.IDispoPositionListAdapterEntry;
import at.selteria.icm5.interfaces.IOnCallback;

import com.hypertrack.hyperlog.HyperLog;

import java.util.Calendar;
import java.util.List;
import java.util.Vector;

public class ServiceAssignmentsActualFragment extends F5Fragment {

    private static final String TAG = "ServiceAssignmentsActualFragment";
    private CalendarHeader calendarHeader;
    private RecyclerView listView;
    /**
     * Holds DispoPositionData and DispoPositionsGrouped entries, all cast to
     * IDispoPositionListAdapterEntry elsewhere; the adapter receives this same instance, so it is
     * cleared and refilled in place and never replaced.
     */
    private List<Object> dispoPositionList = new Vector<>();
    /**
     * Ids of marked entries; a marked group is stored under the group's own id and expanded into
     * its members only in getListForControl.
     */
    private List<Long> markedIds = new Vector<>();
    private DispoPositionListAdapter dispoPositionListAdapter;
    private FloatingActionButton fab;
    private FloatingActionButton fabAdd;
    private View layoutChooseToSign;
    /**
     * Stays null when the fragment is built for an assignment, because no date key is stored then.
     */
    private Calendar date = null;
    private String search = "";
    /**
     * Zero means date-driven with a calendar header; a nonzero id limits the list to that
     * assignment and enables mode-dependent behaviour.
     */
    private long assignmentId = 0;
    /**
     * Only read from arguments or saved state when assignmentId is nonzero, so date-driven
     * instances keep ACTUAL.
     */
    private Mode mode = Mode.ACTUAL;

    public static ServiceAssignmentsActualFragment newInstance(Calendar date) {

        ServiceAssignmentsActualFragment fragment = new ServiceAssignmentsActualFragment();
        Bundle args = new Bundle();
        args.putLong("date", DF.ToLong(date));
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The mode is stored by ordinal, so reordering the Mode constants would change the meaning of
     * stored arguments and saved state.
     */
    public static ServiceAssignmentsActualFragment newInstance(long assignmentId, Mode mode) {

        ServiceAssignmentsActualFragment fragment = new ServiceAssignmentsActualFragment();
        Bundle args = new Bundle();
        args.putLong("assignmentId", assignmentId);
        args.putInt("mode", mode.ordinal());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Bundle.getLong returns 0 for a missing key, so the "> 0" test leaves date null for
        // instances created with an assignment id.
        if (date == null && this.getArguments() != null && this.getArguments().getLong("date") > 0)
            date = DF.FromLong(this.getArguments().getLong("date"));
        if (this.getArguments() != null && this.getArguments().getLong("assignmentId") != 0) {
            assignmentId = this.getArguments().getLong("assignmentId");
            mode =  Mode.values()[this.getArguments().getInt("mode")];
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Uses the same keys as the arguments, so onViewStateRestored can read them back with the
        // same rules.
        if (date != null) outState.putLong("date", DF.ToLong(date));
        if (assignmentId != 0) {
            outState.putLong("assignmentId", assignmentId);
            outState.putInt("mode", mode.ordinal());
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Android calls this after onCreateView, so the first load has already used the argument
        // values; restored values apply to later loads.
        if (savedInstanceState != null && savedInstanceState.getLong("date") > 0) {
            date = DF.FromLong(savedInstanceState.getLong("date"));
        }
        if (savedInstanceState != null && savedInstanceState.getLong("assignmentId") != 0){
            assignmentId = savedInstanceState.getLong("assignmentId");
            mode = Mode.values()[savedInstanceState.getInt("mode")];
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_serviceassignments_actual, container, false);

        layoutChooseToSign = rootView.findViewById(R.id.layoutChooseToSign);
        fab = rootView.findViewById(R.id.fab);
        fabAdd = rootView.findViewById(R.id.fabAdd);

        // The control button starts hidden and is shown by toggleFab once something is marked; the
        // add button is hidden in DONE mode.
        fab.hide();
        if (mode == Mode.ACTUAL || mode == Mode.OPENED)
            fabAdd.show(); else fabAdd.hide();

        // The header callback only stores the date and tells the parent; the list reloads when the
        // parent answers with ACTION_RELOAD_FRAGMENTS in SendAction.
        if (assignmentId == 0) {
            calendarHeader = new CalendarHeader(getContext(), rootView, new IOnCallback() {
                @Override
                public void onCallback(Object... data) {
                    date = (Calendar) data[0];
                    if (handleResult != null)
                        handleResult.sendResult(ServiceAssignmentsPagerAdapter.ACTION_DATE_CHANGED, date);
                }
            });
            calendarHeader.setUseMarkers(true);
        }
        else {
            rootView.findViewById(R.id.calendarheader).setVisibility(View.GONE);
        }

        listView = rootView.findViewById(R.id.listView);
        listView.setLayoutManager(new LinearLayoutManager(getContext()));

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openControl();
            }
        });
        fabAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                newDispoPosition();
            }
        });

        // initUI must run before load, because load uses the adapter that initUI creates.
        initUI();
        load();

        return rootView;
    }

    /**
     * Example: marked ids {5, 7}, where 5 is a single position and 7 a group of positions 8 and 9,
     * gives [5, 8, 9]; unmarked entries are skipped, and null is returned when nothing is marked.
     */
    private List<Object> getListForControl() {
        if (markedIds != null && markedIds.size() > 0) {
            List<Object> list = new Vector<>();
            for (Object o : dispoPositionList) {
                IDispoPositionListAdapterEntry e = (IDispoPositionListAdapterEntry) o;
                if (markedIds.contains(e.getId())) {
                    if (o instanceof DispoPositionData) {
                        list.add(o);
                    } else if (o instanceof DispoPositionsGrouped) {
                        list.addAll(((DispoPositionsGrouped) o).dispoPositionDataList);
                    }
                }
            }
            return list;
        }
        return null;
    }

    private void openControl() {
        List<Object> list = getListForControl();
        if (list != null && list.size() > 0) {
            Intent intent = new Intent(getContext(), ServiceAssignmentControlActivity.class);
            intent.putExtra("parameterId", Parameter.SetParameter(list));
            // Request code 4101 is matched in onActivityResult, which clears all marks after a
            // successful control or signing.
            startActivityForResult(intent, 4101);
        }
    }

    private void newDispoPosition() {
        if (assignmentId == 0) {
            // Without a fixed assignment the user first picks one in a popup; the choice comes
            // back through onActivityResult as Codes.ASSIGNMENT with ASSIGNMENT_MARKED.
            String id = Parameter.SetParameter("serviceassignments");
            Intent intent = new Intent(getContext(), AssignmentsPopup.class);
            intent.putExtra("parameterId", id);
            startActivityForResult(intent, Codes.ASSIGNMENT);
        }
        else newDispoPosition(AssignmentData.Get(getContext(),assignmentId));
    }
    /**
     * Creates a new position for the given assignment and opens it in the same editor used for
     * existing positions.
     */
    private void newDispoPosition(AssignmentData data) {
        DispoPositionData d = DispoPositionData.createNew(getContext(),data);
        openDispoPosition(d);
    }

    @Override
    public void SendAction(Integer action, Object... parameter) {
        // Ignored while the fragment has no context.
        if (this.getContext() == null) return;
        if (action == ServiceAssignmentsPagerAdapter.ACTION_RELOAD_FRAGMENTS) {
            // Example: [Calendar, "abc"] sets date and search, ["abc"] sets only search,
            // [Calendar] sets only the date; search is never cleared here, so an earlier filter
            // stays in effect.
            if (parameter != null && parameter.length > 0 && parameter[0] instanceof Calendar) {
                date = (Calendar) parameter[0];
            } else if (parameter != null && parameter.length > 0 && parameter[0] instanceof String) {
                search = (String) parameter[0];
            }
            if (parameter != null && parameter.length > 1 && parameter[1] instanceof String) {
                search = (String) parameter[1];
            }
            if (calendarHeader != null) calendarHeader.set(date);
            load();
        } else if (action == ServiceAssignmentsPagerAdapter.ACTION_OPENPOSITION) {
            // ACTION_OPENPOSITION expects parameter[0] to be a Long id; nothing opens if no
            // position is found.
            DispoPositionData d = DispoPositionData.load(DispoPositionData.class, this.getContext(), (long) parameter[0]);
            if (d != null) openDispoPosition(d);
        }
    }

    private void initUI() {
        if (calendarHeader != null) calendarHeader.set(date);
        // The adapter is given the shared list and current date; load later updates the date and
        // marks on the same adapter.
        dispoPositionListAdapter = new DispoPositionListAdapter(getContext(), dispoPositionList, date, new DispoPositionListAdapter.IOnActionListener() {
            @Override
            public void onItemClick(IDispoPositionListAdapterEntry dispoPositionData, int position) {
                openDispoPosition(dispoPositionData);
            }

            @Override
            public void onItemMark(IDispoPositionListAdapterEntry dispoPositionData, boolean marked) {
                if (marked) markDispoPosition(dispoPositionData);
                else unMarkDispoPosition(dispoPositionData);
            }

            @Override
            public void onOverflowClick(final IDispoPositionListAdapterEntry dispoPositionData) {

                // The menu has four items without a fixed assignment and three with one, because
                // "open assignment" is left out.
                List<CharSequence> itemsList = new Vector<>();
                itemsList.add(getContext().getResources().getString(R.string.sa_open_position));
                if (assignmentId == 0)
                    itemsList.add(getContext().getResources().getString(R.string.sa_open_assignment));
                itemsList.add(getContext().getResources().getString(R.string.start_navigation));
                itemsList.add(getContext().getResources().getString(R.string.call));
                CharSequence[] items = itemsList.toArray(new CharSequence[itemsList.size()]);

                Interface.OpenSpinner(getContext(), "", items, new IOnCallback() {
                    @Override
                    public void onCallback(Object... result) {
                        int pos = (int) result[0];
                        // the "open assignment" entry only exists when no assignment is fixed
                        int markIdx = assignmentId == 0 ? 1 : -1;
                        // Example: with assignmentId 0, 2 is navigate and 3 is call; with a fixed
                        // assignment they shift to 1 and 2, and markIdx -1 never matches.
                        int idxNav = assignmentId == 0? 2 : 1;
                        int idxCall =  assignmentId == 0 ? 3 : 2;
                        if (pos == 0) {
                            openDispoPosition(dispoPositionData);
                        }
                        else if (pos == markIdx) {
                            openAssignment(dispoPositionData);
                        }
                        else if (pos == idxNav) {
                            OMHelper.navigate(getContext(), dispoPositionData);
                        }
                        else if (pos == idxCall) {
                            OMHelper.call(getContext(), dispoPositionData);
                        }
                    }
                });
            }

            @Override
            public void onAcceptRequest(IDispoPositionListAdapterEntry dispoPositionData) {

            }

            @Override
            public void onDeclineRequest(IDispoPositionListAdapterEntry dispoPositionData) {

            }
        });

        dispoPositionListAdapter.setMarked(markedIds);
        listView.setAdapter(dispoPositionListAdapter);
    }

    private boolean isPositionMarked(IDispoPositionListAdapterEntry dispoPositionData) {

        // A null list counts as nothing marked.
        return (markedIds != null && markedIds.contains(dispoPositionData.getId()));
    }

    private void markDispoPosition(IDispoPositionListAdapterEntry dispoPositionData) {

        // The check keeps duplicate ids out of the list, and the adapter is redrawn so checkboxes
        // and the button agree.
        if (!isPositionMarked(dispoPositionData)) {
            if (markedIds == null) markedIds = new Vector<>();
            markedIds.add(dispoPositionData.getId());
            dispoPositionListAdapter.setMarked(markedIds);
            dispoPositionListAdapter.notifyDataSetChanged();
            toggleFab();
        }
    }

    private void unMarkDispoPosition(IDispoPositionListAdapterEntry dispoPositionData) {

        if (isPositionMarked(dispoPositionData)) {
            // The id is a long, so the remove(Object) overload is chosen and the id is removed by
            // value rather than used as an index.
            markedIds.remove(dispoPositionData.getId());
            dispoPositionListAdapter.setMarked(markedIds);
            dispoPositionListAdapter.notifyDataSetChanged();
            toggleFab();
        }
    }

    private void openDispoPosition(IDispoPositionListAdapterEntry dispoPositionData) {

        // A single position opens the editor directly; a group first asks the user to choose a
        // member, and the chosen position comes back through this method.
        if (dispoPositionData instanceof DispoPositionData) {
            Intent intent = new Intent(getContext(), DispoPositionActivity.class);
            if (dispoPositionData != null)
                intent.putExtra("parameterId", Parameter.SetParameter((DispoPositionData) dispoPositionData));
            intent.putExtra("date", DF.ToLong(date));
            // Request code 4102 makes onActivityResult report ACTION_MODIFICATIONS to the parent
            // after a successful save.
            startActivityForResult(intent, 4102);
        } else {
            ((DispoPositionsGrouped) dispoPositionData).choose(getContext(), new IOnCallback() {
                @Override
                public void onCallback(Object... data) {
                    openDispoPosition((DispoPositionData) data[0]);
                }
            });
            //choose dialog and open selected dispoposition
        }
    }
    private void openAssignment(IDispoPositionListAdapterEntry dispoPositionData) {

        if (dispoPositionData != null) {
            AssignmentData d = AssignmentData.Get(this.getContext(),dispoPositionData.getAssignmentId());
            // Opens only when the assignment exists with a positive id, reusing request code 4102,
            // so a saved assignment also reports modifications.
            if (d!=null && d.getId() > 0) {
                Intent intent = new Intent(getContext(), ServiceAssignmentActivity.class);
                intent.putExtra("parameterId", Parameter.SetParameter(d));
                startActivityForResult(intent, 4102);
            }
        }
    }

    private void load() {
        dispoPositionListAdapter.setDate(date);
        dispoPositionListAdapter.setMarked(markedIds);
        // Checkboxes for marking are shown only for a fixed assignment in DONE mode.
        dispoPositionListAdapter.setShowMarkedCheckboxes(assignmentId > 0 && mode == Mode.DONE);
        // The list is emptied before the new data is collected, while marked ids are kept across
        // reloads.
        dispoPositionList.clear();
        toggleFab();
        rootView.findViewById(R.id.textPleaseWait).setVisibility(View.VISIBLE);
        loadDataAsync();
    }

    @Override
    protected void loadDataFunction() {
        super.loadDataFunction();
        // usearchive is false only for a fixed assignment in DONE mode, and locked is false only
        // for a fixed assignment in OPENED mode; for assignmentId 12 in OPENED this gives
        // usearchive true and locked false.
        boolean usearchive = assignmentId == 0 || mode != Mode.DONE;
        boolean locked = assignmentId == 0 || mode != Mode.OPENED;
        // Results are added to the existing list so the adapter's reference stays valid;
        // usearchive is also passed to the grouping.
        for (Object o : DispoPositionsGrouped.groupDispoPositions(DispoPositionData.getList(getContext(), 1, date, assignmentId, usearchive, locked, search), usearchive)) {
            dispoPositionList.add(o);
        }
    }

    @Override
    protected void dataLoaded() {
        super.dataLoaded();
        // Counts entries that are done but not signed; the signing hint is shown only in DONE mode
        // when at least one exists.
        int cnt = 0;
        for (Object o : this.dispoPositionList) {
            IDispoPositionListAdapterEntry e = (IDispoPositionListAdapterEntry) o;
            if (e.isDone() && !e.isSigned()) cnt++;
        }
        try {
            layoutChooseToSign.setVisibility(mode == Mode.DONE && cnt > 0 ? View.VISIBLE : View.GONE);

            dispoPositionListAdapter.notifyDataSetChanged();
            toggleNoEntriesFound(dispoPositionList);
            rootView.findViewById(R.id.textPleaseWait).setVisibility(View.GONE);
        }
        catch (Exception ex) {}
    }

    private void toggleFab() {

        // The control button appears exactly when at least one id is marked.
        if (markedIds != null && markedIds.size() > 0)
            fab.show();
        else
            fab.hide();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 4102 && resultCode == Activity.RESULT_OK) {
            HyperLog.d(TAG, new LH.Builder(this,"onActivityResult").build("saved dispoposition"));
            try {
                handleResult.sendResult(ServiceAssignmentsPagerAdapter.ACTION_MODIFICATIONS);
            }
            catch (Exception ex){}
        } else if (requestCode == 4101 && resultCode == Activity.RESULT_OK) {
            HyperLog.d(TAG, new LH.Builder(this,"onActivityResult").build("dispoposition control or sign"));
            // After a successful control or signing all marks are dropped, and the new empty list
            // is passed to the adapter in place of the old one.
            markedIds = new Vector<>();
            dispoPositionListAdapter.setMarked(markedIds);
            dispoPositionListAdapter.notifyDataSetChanged();
            toggleFab();
            try {
                handleResult.sendResult(ServiceAssignmentsPagerAdapter.ACTION_MODIFICATIONS);
            }
            catch (Exception ex){}
        } else if (requestCode == Codes.ASSIGNMENT && resultCode == Codes.ASSIGNMENT_MARKED && data.getLongExtra("assignmentId", 0) != 0) {
            long id = data.getLongExtra("assignmentId",0);
            HyperLog.d(TAG, new LH.Builder(this,"onActivityResult").build("new dispoposition for assignment " + id));
            newDispoPosition(AssignmentData.Get(this.getContext(),id));
            try {
                handleResult.sendResult(ServiceAssignmentsPagerAdapter.ACTION_MODIFICATIONS);
            }
            catch (Exception ex){}
        } else if (resultCode == Codes.COPY && data.getLongExtra("dispoPositionId", 0) != 0) {
            HyperLog.d(TAG, new LH.Builder(this,"onActivityResult").build("copied dispoposition " + data.getLongExtra("dispoPositionId", 0)));
            openDispoPosition(DispoPositionData.load(DispoPositionData.class,this.getContext(),data.getLongExtra("dispoPositionId",0)));
            try {
                handleResult.sendResult(ServiceAssignmentsPagerAdapter.ACTION_MODIFICATIONS);
            }
            catch (Exception ex){}
        }
    }

    /**
     * Persisted by ordinal in arguments and saved state; ACTUAL and OPENED allow adding positions,
     * and DONE enables marking and the signing hint.
     */
    public enum Mode {
        ACTUAL,
        OPENED,
        DONE
    }
}
