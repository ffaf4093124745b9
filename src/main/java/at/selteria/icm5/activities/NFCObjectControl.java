/*
 * Records or shows a user's check-in and check-out events at a facility. A FacilityData parameter
 * only lists the events. A tag id string is resolved through the local tag table to an
 * ICM_LOCATIONS facility; an event is recorded, then the events are listed. getEvents returns the
 * current user's events for a facility newest first, and both recordEvent and showEvents depend on
 * that order. Each recorded event is saved locally and followed by a sync.
 */
package at.selteria.icm5.activities;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import at.selteria.icm5.R;
import at.selteria.icm5.base.BaseData;
import at.selteria.icm5.base.F5BaseActivity;
import at.selteria.icm5.data.FacilityData;
import at.selteria.icm5.data.LocationsEventsData;
import at.selteria.icm5.data.TagsData;
import at.selteria.icm5.functions.DF;
import at.selteria.icm5.functions.Parameter;
import at.selteria.icm5.global.Globals;
import at.selteria.icm5.sync.MultiSyncer;

import java.util.Vector;

/**
 * Objektkontrolle an einem Objekt. Mit einer Tag-Id (String, aus NFCRedirect) wird für das Objekt
 * des Tags ein Ereignis des Benutzers erfasst: Ankunft, oder Abfahrt, wenn heute zuletzt eine
 * Ankunft erfasst wurde; danach wird synchronisiert. Mit einem FacilityData (aus ObjectControl)
 * werden nur die bisherigen Ereignisse gezeigt.
 */
public class NFCObjectControl extends F5BaseActivity {
    /**
     * Stored event type values; getEventText shows any type other than checkout as a check-in.
     */
    public static final String EVENT_CHECKIN = "checkin";
    public static final String EVENT_CHECKOUT = "checkout";

    private TextView textTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nfcobjectcontrol);
        loadToolBar("nfcobjectcontrol");

        textTitle = (TextView) findViewById(R.id.textTitle);

        // Any other parameter type, or none, leaves the title and the list empty.
        Object param = Parameter.GetParameter(getIntent());
        FacilityData facility = null;
        if (param instanceof FacilityData) {
            facility = (FacilityData) param;
        } else if (param instanceof String) {
            TagsData tagsData = TagsData.GetFromTagId(this, (String) param);
            // Only tags referring to ICM_LOCATIONS, compared case-insensitively, resolve; a
            // non-numeric reference id yields no facility.
            if (tagsData != null && "ICM_LOCATIONS".equalsIgnoreCase(tagsData.getRefTable())) {
                try {
                    facility = FacilityData.Get(this, Long.valueOf(tagsData.getRefId()));
                } catch (NumberFormatException e) {
                    facility = null;
                }
            }
            // An unknown tag, a tag for another table or a facility id of zero or less shows the
            // unknown-tag text with the scanned id and stops before anything is recorded.
            if (facility == null || facility.getId() <= 0) {
                textTitle.setText(String.format(getResources().getString(R.string.objectcontrol_tag_unknown), param));
                return;
            }
            // Recording comes before showEvents, so the list already contains the new event.
            recordEvent(facility);
        }

        if (facility != null) {
            textTitle.setText(facility.getTitle());
            ((TextView) findViewById(R.id.textAddress)).setText(facility.getAdditionalForCatalog());
            showEvents(facility);
        }
    }

    /**
     * Limited to the logged-in user and sorted by timestamp descending, so index 0 is always the
     * latest event.
     */
    public static Vector<LocationsEventsData> getEvents(android.content.Context context, long facilityId) {
        return BaseData.getList(LocationsEventsData.class, context,
                LocationsEventsData.LOCATION_ID + " = ? AND " + LocationsEventsData.USERID + " = ?",
                new String[]{String.valueOf(facilityId), String.valueOf(Globals.getUserId(context))},
                LocationsEventsData.EVENT_TIMESTAMP + " DESC");
    }

    public static String getEventText(android.content.Context context, LocationsEventsData event) {
        String type = event.getValue(LocationsEventsData.EVENT_TYPE);
        Long timestamp = event.getValue(LocationsEventsData.EVENT_TIMESTAMP);
        // Builds one list line: date and time, two spaces, then the check-in or check-out label.
        return DF.CalendarToString(timestamp, "dd.MM.yyyy HH:mm") + "  "
                + context.getResources().getString(EVENT_CHECKOUT.equals(type) ? R.string.objectcontrol_checkout : R.string.objectcontrol_checkin);
    }

    private void recordEvent(FacilityData facility) {
        Vector<LocationsEventsData> events = getEvents(this, facility.getId());
        String type = EVENT_CHECKIN;
        // The new event is a check-out only when the latest event is a check-in from today. No
        // events, a check-out or a check-in from an earlier day all give a check-in, so a visit
        // left open overnight starts over.
        if (!events.isEmpty()) {
            LocationsEventsData last = events.get(0);
            if (EVENT_CHECKIN.equals(last.getValue(LocationsEventsData.EVENT_TYPE))
                    && DF.IsToday(DF.FromLong((Long) last.getValue(LocationsEventsData.EVENT_TIMESTAMP)))) {
                type = EVENT_CHECKOUT;
            }
        }

        LocationsEventsData event = BaseData.newForDb(LocationsEventsData.class);
        event.setValue(LocationsEventsData.LOCATION_ID, facility.getId());
        event.setValue(LocationsEventsData.USERID, Globals.getUserId(this));
        event.setValue(LocationsEventsData.EVENT_TYPE, type);
        event.setValue(LocationsEventsData.EVENT_TIMESTAMP, DF.ToLong(DF.Now()));
        // Marked local before saving, so the following sync can send it.
        event.setLocal(true);
        event.save(this);

        ((TextView) findViewById(R.id.textEvent)).setText(String.format(getResources().getString(R.string.objectcontrol_recorded),
                getResources().getString(EVENT_CHECKOUT.equals(type) ? R.string.objectcontrol_checkout : R.string.objectcontrol_checkin),
                DF.CalendarToString(DF.Now(), "HH:mm")));

        // The sync runs without a callback, so this screen neither waits for nor shows its
        // outcome.
        MultiSyncer.SyncForNFC(this, false, null);
    }

    /**
     * Lists every event of the user at this facility as text lines, newest first.
     */
    private void showEvents(FacilityData facility) {
        Vector<String> lines = new Vector<>();
        for (LocationsEventsData event : getEvents(this, facility.getId())) {
            lines.add(getEventText(this, event));
        }
        ((ListView) findViewById(R.id.listView)).setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, lines));
    }
}
