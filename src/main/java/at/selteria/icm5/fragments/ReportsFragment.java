/*
 * Fills the list from stored reports when the view is created, then starts a report sync whose
 * callback fills it again, so the stored state shows first and the synced state afterwards. The
 * reports field holds the list the adapter shows, which onItemClick indexes. Opening an entry
 * starts the Defect activity from the hosting activity with the NEW_REPORT request code; the
 * button hands NEW_REPORT to SendResult.
 */
package at.selteria.icm5.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import at.selteria.icm5.R;
import at.selteria.icm5.activities.Defect;
import at.selteria.icm5.base.F5Fragment;
import at.selteria.icm5.classes.F5Return;
import at.selteria.icm5.data.ReportData;
import at.selteria.icm5.functions.DF;
import at.selteria.icm5.functions.Functions;
import at.selteria.icm5.functions.Parameter;
import at.selteria.icm5.global.Codes;
import at.selteria.icm5.sync.Syncer;

import com.melnykov.fab.FloatingActionButton;

import java.util.List;

/**
 * Liste der Meldungen. Sync lädt Fotos und Meldungen hoch, holt die Meldungen vom Server und
 * zeigt danach die Liste neu. Der Button öffnet eine neue Meldung, ein Eintrag die Meldung selbst.
 */
public class ReportsFragment extends F5Fragment implements AdapterView.OnItemClickListener {
    private ListView listView;
    /**
     * Same list the adapter was built from, so positions from onItemClick match it.
     */
    private List<ReportData> reports;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_reports, container, false);
        listView = (ListView) rootView.findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
        FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.fabbutton);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SendResult(Codes.NEW_REPORT);
            }
        });
        // The local list goes in first so the screen is not empty while the sync runs.
        LoadList();
        Sync();
        return rootView;
    }

    public void Sync() {
        // After the fragment is detached no sync is started.
        if (getContext() == null) return;
        Syncer.SyncReports(getContext(), true, new Syncer.OnCallback() {
            @Override
            public void onCallback(F5Return response) {
                // The callback may come after the view is gone; LoadList checks for that itself.
                LoadList();
            }
        });
    }

    private void LoadList() {
        if (getContext() == null || listView == null) return;
        // Replaced on every load, together with a new adapter over the same list.
        reports = ReportData.Get(getContext(), ReportData.ReportType.ALL);
        listView.setAdapter(new ArrayAdapter<ReportData>(getContext(), R.layout.listitem_2lines, reports) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses a recycled row when the list offers one and inflates a new one otherwise.
                View v = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.listitem_2lines, parent, false);
                ReportData report = getItem(position);
                // A null or empty title falls back to the comment.
                String title = report.getTitle() != null && !report.getTitle().isEmpty() ? report.getTitle() : report.getComment();
                String address = Functions.getAddress(report.getStreet(), report.getZip(), report.getCity());
                String state = getString(report.isDone() ? R.string.report_done : R.string.report_open);
                ((TextView) v.findViewById(R.id.text1)).setText(title);
                ((TextView) v.findViewById(R.id.text2)).setText(DF.CalendarToString(report.getCreatedTime(), "dd.MM.yyyy HH:mm") + " · " + state
                        + (address == null || address.isEmpty() ? "" : " · " + address));
                return v;
            }
        });
        // Run after every load, including the one from the sync callback.
        toggleNoEntriesFound(reports);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Opened like a new report, so DefectReporter refreshes the list when it comes back saved.
        Intent intent = new Intent(getActivity(), Defect.class);
        // The report object goes through Parameter; only its id is put into the intent.
        intent.putExtra("parameterId", Parameter.SetParameter(reports.get(position)));
        // Started on the activity, so the result arrives in the activity's onActivityResult rather
        // than in this fragment.
        getActivity().startActivityForResult(intent, Codes.NEW_REPORT);
    }

    @Override
    public void SendAction(Integer action, Object... values) {

    }
}
