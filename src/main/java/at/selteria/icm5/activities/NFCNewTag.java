/*
 * Shows the ID of a scanned NFC tag and lets the user choose what to bind it to. The menu lists
 * inventory and assignments only when the current profile's modules include them, and always lists
 * employee. Inventory and assignments open popups that get the tag ID as a parameter, then this
 * screen closes. Employee opens the employee tag catalog. The pick comes back through
 * onActivityResult, which saves a tag record for that employee, starts a sync and closes the
 * screen.
 */
package at.selteria.icm5.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import android.widget.Toast;

import at.selteria.icm5.R;
import at.selteria.icm5.adapters.RecyclerViewTextAdapter;
import at.selteria.icm5.base.F5BaseActivity;
import at.selteria.icm5.classes.SimpleDividerItemDecoration;
import at.selteria.icm5.data.EmployeeData;
import at.selteria.icm5.data.ProfileKeyData;
import at.selteria.icm5.data.TagsData;
import at.selteria.icm5.functions.Interface;
import at.selteria.icm5.functions.Parameter;
import at.selteria.icm5.global.Codes;
import at.selteria.icm5.global.Globals;
import at.selteria.icm5.sync.MultiSyncer;

import java.util.List;
import java.util.Vector;

public class NFCNewTag extends F5BaseActivity {

    private TextView textTagId;
    private RecyclerView recyclerView;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nfcnewtag);
        loadToolBar();

        context = this;
        textTagId = (TextView)findViewById(R.id.textTagId);
        recyclerView = (RecyclerView)findViewById(R.id.recyclerView);
        // The field starts empty and changes only if the launching intent carries a String
        // parameter, so without one an empty tag ID is what gets passed on.
        textTagId.setText("");

        String[] items = {};
        List<String> modules = new Vector<>();
        modules = ProfileKeyData.GetModules(this, Globals.getProfileId());
        Vector v = new Vector();
        // cnt counts what is added to v so the array is sized exactly; with only the "inventory"
        // module, v holds inventory and employee and cnt ends at 2.
        int cnt = 0;
        if (modules.contains("inventory")) {v.add(getResources().getString(R.string.inventory));cnt++;}
        if (modules.contains("assignments")) {v.add(getResources().getString(R.string.assignments));cnt++;}
        // Employee is added whatever the modules are, so the list always has at least one entry.
        v.add(getResources().getString(R.string.employee));cnt++;
        items = new String[cnt];
        v.toArray(items);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        RecyclerViewTextAdapter recyclerViewAdapter = new RecyclerViewTextAdapter(context,items, new RecyclerViewTextAdapter.IOnClick() {
            @Override
            public void onItemClicked(String item, int position) {
                // Clicks are matched on the localized label text, so the three string resources
                // must differ or the wrong branch is taken.
                if (item.equals(getResources().getString(R.string.inventory))) {
                    Intent intent = new Intent(context, WebViewPopup.class);
                    intent.putExtra("type", "inventory_nfc");
                    intent.putExtra("title", getResources().getString(R.string.inventory));
                    // The tag ID is read at click time, so it reflects the value set from the
                    // extras at the end of onCreate.
                    String parm = Parameter.SetParameter(textTagId.getText().toString());
                    intent.putExtra("parameterId", parm);
                    // The activity finishes right after the popup starts, so going back does not
                    // return to this tag screen.
                    startActivity(intent);
                    ((Activity)context).finish();
                }
                else if (item.equals(getResources().getString(R.string.assignments))) {
                    Intent intent = new Intent(context, AssignmentsPopup.class);
                    String parm = Parameter.SetParameter(textTagId.getText().toString());
                    intent.putExtra("parameterId", parm);
                    startActivity(intent);
                    ((Activity)context).finish();
                }
                else if (item.equals(getResources().getString(R.string.employee))) {
                    // This branch leaves the activity open; the employee binding is finished in
                    // onActivityResult.
                    String p = Parameter.SetParameter("employees_tags");
                    Interface.StartIntent("catalog", context, p);
                }
            }
        });
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(context));

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A parameter that is missing or not a String leaves the tag ID empty.
            Object param = Parameter.GetParameter(extras);
            if (param != null && param instanceof String) {
                String str = (String)param;
                textTagId.setText(str);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // CATALOG_CHOOSEN: an employee was picked from the catalog
        if (resultCode == Codes.CATALOG_CHOOSEN) {
            String parm = data.getStringExtra("parameterId");
            // The catalog returns a parameter ID string, which GetParameter resolves to the chosen
            // object; anything but EmployeeData does nothing.
            Object param = Parameter.GetParameter(parm);
            if (param instanceof EmployeeData) {
                EmployeeData employeeData = (EmployeeData)param;
                String tagId = textTagId.getText().toString();
                TagsData tagsData = new TagsData();
                tagsData.setRefTable("USERS");
                // The row links the tag to the employee through the USERS table and the employee's
                // ID as text.
                tagsData.setRefId(String.valueOf(employeeData.getId()));
                tagsData.setTagId(tagId);
                tagsData.setLocal(-1);
                tagsData.Save(context);

                Toast.makeText(getContext(), getResources().getString(R.string.employee_nfc_assigned), Toast.LENGTH_SHORT).show();
                // Sync runs after Save, so the new tag row is already stored when it starts; then
                // the screen closes.
                MultiSyncer.SyncForNFC(context, false, null);
                ((Activity)context).finish();
            }
        }
    }
}
