/*
 * Lists the "action" generics and, when one is tapped, saves an "action_stop" event for that
 * action, then closes with RESULT_OK. The logged-in user is always stored as the recording user.
 * The event's subject is the employee of the scanned tag when the TagsData parameter refers to the
 * USERS table, and the logged-in user otherwise. Without a tag parameter, no NFC id is set on the
 * event.
 */
package at.selteria.icm5.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import at.selteria.icm5.R;
import at.selteria.icm5.base.BaseData;
import at.selteria.icm5.base.F5BaseActivity;
import at.selteria.icm5.data.GenericsData;
import at.selteria.icm5.data.GenericsEventsData;
import at.selteria.icm5.data.TagsData;
import at.selteria.icm5.functions.DF;
import at.selteria.icm5.functions.Parameter;
import at.selteria.icm5.global.Globals;

import java.util.List;
import java.util.Vector;

/**
 * "Komme von": Auswahl der Tätigkeit, von der der Mitarbeiter der gescannten Karte kommt. Sie wird
 * als Ereignis "action_stop" gespeichert; RESULT_OK meldet die Wahl an NFCEmployee.
 */
public class ActionEventsPopup extends F5BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Same order as the list rows, so the tapped position indexes the chosen action directly.
     */
    private List<GenericsData> actions;
    /**
     * Stays null when the intent parameter is missing or is not a TagsData.
     */
    private TagsData tagsData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.coming_from_text);

        Object parameter = Parameter.GetParameter(getIntent());
        if (parameter instanceof TagsData) tagsData = (TagsData) parameter;

        actions = GenericsData.Get(this, "action");
        Vector<String> titles = new Vector<>();
        for (GenericsData action : actions) titles.add(action.getTitle());
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        listView.setOnItemClickListener(this);
        setContentView(listView);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        GenericsEventsData event = BaseData.newForDb(GenericsEventsData.class);
        event.setEventTimestamp(DF.Now());
        event.setEventType("action_stop");
        event.setGenericsId(actions.get(position).getId());
        event.setUserId(Globals.getUserId(this));
        // The subject defaults to the logged-in user; only a tag below can change it.
        long employeeId = Globals.getUserId(this);
        if (tagsData != null) {
            event.setNfcId(tagsData.getId());
            // Only tags whose reference table is USERS switch the subject, and their ref id is
            // parsed as a long user id.
            if (tagsData.getRefTable().equals("USERS")) employeeId = Long.valueOf(tagsData.getRefId());
        }
        event.setEventUserId(employeeId);
        // Marked local so the next sync uploads it.
        event.setLocal(true);
        event.save(this);

        setResult(Activity.RESULT_OK);
        finish();
    }
}
