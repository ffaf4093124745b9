/*
 * Builds the list for one plan day and reacts to taps on it. The constructor inflates the list
 * into the given view and wires both the adapter callbacks and item clicks to openService.
 * setArticleId and setDate change what the next load() shows. load() refills the items list,
 * shared with the adapter, with services and Gap entries and then notifies the adapter. Editing
 * happens in OMServiceActivity, started through the fragment; its result comes back through
 * handleActivityResult, which reloads the plan.
 */
package at.selteria.icm5.classes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import at.selteria.icm5.data.ServiceData;
import at.selteria.icm5.functions.DF;
import at.selteria.icm5.functions.Parameter;
import at.selteria.icm5.global.Codes;

import java.util.Calendar;
import java.util.List;
import java.util.Vector;

/**
 * Tagesplan des Service- und des Maschinenplans: die Services des Tages (eigene, oder mit
 * articleId die der Maschine) nach Beginn, dazwischen die freien Zeiten im Planungszeitraum
 * DAY_START bis DAY_END Uhr. Ein Service öffnet sich zum Bearbeiten, eine Lücke legt einen neuen
 * Service für diese Zeit (und Maschine) an. Ohne gewählte Maschine (-2) bleibt der Plan leer.
 */
public class OMPlanHelper {
    /**
     * Plan hours, which load() adds to the truncated start of date.
     */
    public static final int DAY_START = 7;
    public static final int DAY_END = 17;

    /**
     * Freie Zeit im Plan, von/bis in Sekunden wie ServiceData.
     */
    public static class Gap {
        public final long from;
        public final long to;

        public Gap(long from, long to) {
            this.from = from;
            this.to = to;
        }
    }

    private final Context context;
    private final F5Fragment fragment;
    /**
     * Shared with the adapter and mixing ServiceData and Gap objects, which is why the item click
     * checks the type.
     */
    private final List<Object> items = new Vector<>();
    private final ServiceListAdapter adapter;
    private Calendar date;
    /**
     * Passed to ServiceData.getList. The value -2 (no machine chosen) also suppresses the trailing
     * gap.
     */
    private long articleId = -1;

    public OMPlanHelper(Context context, F5Fragment fragment, View view, Calendar date) {
        this.context = context;
        this.fragment = fragment;
        this.date = date;
        ListView listView = (ListView) LayoutInflater.from(context).inflate(R.layout.om_plan, (ViewGroup) view, false);
        ((ViewGroup) view).addView(listView);
        adapter = new ServiceListAdapter(context, items, date, new ServiceListAdapter.IOnOverflowListener() {
            @Override
            public void onOverflowClick(ServiceData service) {
                openService(service, null);
            }

            @Override
            public void onNewServiceClick(Gap gap) {
                openService(null, gap);
            }
        });
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Object o = items.get(position);
                if (o instanceof ServiceData) openService((ServiceData) o, null);
                else openService(null, (Gap) o);
            }
        });
    }

    /**
     * Returns this so calls can chain; the change only shows after the next load().
     */
    public OMPlanHelper setArticleId(long articleId) {
        this.articleId = articleId;
        return this;
    }

    /**
     * Also hands the date to the adapter, so the rows are rendered for the same day that load()
     * queries.
     */
    public OMPlanHelper setDate(Calendar date) {
        this.date = date;
        adapter.setDate(date);
        return this;
    }

    public void load() {
        items.clear();
        if (date != null) {
            Calendar start = DF.Trunc(date);
            start.add(Calendar.HOUR_OF_DAY, DAY_START);
            Calendar end = DF.Trunc(date);
            end.add(Calendar.HOUR_OF_DAY, DAY_END);
            // free is the earliest time not yet covered by a listed service, in the same long form
            // as getServiceFrom and getServiceTo.
            long free = DF.ToLong(start);
            long dayEnd = DF.ToLong(end);
            for (ServiceData service : ServiceData.getList(context, date, true, articleId)) {
                // A gap is added only when the service starts after free and free still lies
                // before day end; the gap is cut at dayEnd. Example for 7 to 17: services 8-9 and
                // 8:30-10 give gap 7-8, the first service, no gap because 8:30 is not after 9, the
                // second service, and then free is 10.
                if (service.getServiceFrom() > free && free < dayEnd) items.add(new Gap(free, Math.min(service.getServiceFrom(), dayEnd)));
                items.add(service);
                // max keeps free from moving back when a service ends inside an earlier, longer
                // one.
                free = Math.max(free, service.getServiceTo());
            }
            // Closes the day with a gap up to dayEnd, unless free is already past it or no machine
            // is chosen (-2). In the example above this is 10-17.
            if (free < dayEnd && articleId != -2) items.add(new Gap(free, dayEnd));
        }
        // Also runs when date is null, so the list then shows empty.
        adapter.notifyDataSetChanged();
    }

    private void openService(ServiceData service, Gap gap) {
        Intent intent = new Intent(context, OMServiceActivity.class);
        if (service != null) {
            // An existing service goes over through Parameter.SetParameter, and only the returned
            // value travels as an extra.
            intent.putExtra("parameterId", Parameter.SetParameter(service));
        } else {
            // A new service gets the day, the gap bounds and the machine as extras; gap must be
            // non-null on this path.
            intent.putExtra("date", DF.ToLong(date));
            intent.putExtra("from", gap.from);
            intent.putExtra("to", gap.to);
            intent.putExtra("articleId", articleId);
        }
        // Started from the fragment so that the result reaches the fragment, which has to pass it
        // on to handleActivityResult.
        fragment.startActivityForResult(intent, Codes.SAVED_SERVICE);
    }

    /**
     * Ein gespeicherter Service lädt den Plan neu und meldet die Änderung (Sync) an den Pager.
     * Liefert true, wenn das Ergebnis hierher gehört.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes are left to the caller. A cancelled edit is still claimed, but
        // without a reload.
        if (requestCode != Codes.SAVED_SERVICE) return false;
        if (resultCode == Activity.RESULT_OK) {
            load();
            fragment.SendResult(OMPagerAdapter.ACTION_MODIFICATIONS);
        }
        return true;
    }
}
