/*
 * Records one absence, with a type picked from a spinner, a from/to date pair and a comment. It
 * saves the absence locally, starts a time-management sync and closes the screen when that sync
 * calls back. The absence belongs to the "EMPLOYEEID" extra when one is given, otherwise to the
 * logged-in user. Absence types are read from the local table straight away and read again once
 * the sync started in onCreate returns. Every date change goes through showDates, which keeps the
 * end date from falling before the start date.
 */
package at.selteria.icm5.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import at.selteria.icm5.R;
import at.selteria.icm5.base.BaseData;
import at.selteria.icm5.base.F5DrawerActivity;
import at.selteria.icm5.classes.F5Return;
import at.selteria.icm5.data.AbsenceData;
import at.selteria.icm5.data.AbsenceTypesData;
import at.selteria.icm5.data.EmployeeData;
import at.selteria.icm5.dialogs.DatePickerFragment;
import at.selteria.icm5.functions.DF;
import at.selteria.icm5.functions.Functions;
import at.selteria.icm5.functions.Interface;
import at.selteria.icm5.global.Globals;
import at.selteria.icm5.sync.MultiSyncer;
import at.selteria.icm5.sync.Syncer;

import java.util.Calendar;
import java.util.Vector;

/**
 * Modul "absence": Abwesenheit (Art, von, bis, Kommentar) erfassen und senden; vom Terminal aus für
 * den Mitarbeiter aus "EMPLOYEEID", sonst für den angemeldeten Benutzer.
 */
public class Absence extends F5DrawerActivity implements View.OnClickListener {

    /**
     * Written into AbsenceData.USERID on save; it is resolved once in onCreate and never changes
     * afterwards.
     */
    private long employeeId;
    /**
     * Kept parallel to the spinner items: loadTypes builds both from this same list in the same
     * order, so spinner position i is absenceTypes.get(i).
     */
    private Vector<AbsenceTypesData> absenceTypes;
    private Spinner spinnerType;
    private EditText textDateFrom, textDateTo, textComment;
    private View buttonSave;
    /**
     * Both dates start as DF.Trunc of now. Picker results go through DF.Trunc too, so the before()
     * check in showDates compares values prepared the same way.
     */
    private Calendar dateFrom = DF.Trunc(DF.Now()), dateTo = DF.Trunc(DF.Now());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setModule("absence");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_absence);
        loadDrawerToggle("absence");

        // Without the extra, the default is the logged-in user's id, so the absence is recorded
        // for oneself.
        employeeId = getIntent().getLongExtra("EMPLOYEEID", Globals.getUserId(this));
        // Only a self-service opening records "absence" as the last module; an opening for another
        // employee leaves it unchanged.
        if (!getIntent().hasExtra("EMPLOYEEID")) Functions.setSharedString(this, "LastModule", "absence");
        ((TextView) findViewById(R.id.text_username)).setText(EmployeeData.Get(this, employeeId).getName());

        spinnerType = (Spinner) findViewById(R.id.spinnerType);
        // The spinner is filled from local data first, so it is usable before the sync finishes.
        // The callback below refills it from the synced table.
        loadTypes();
        // die Abwesenheitsarten kommen mit der Zeiterfassung vom Server
        MultiSyncer.SyncTimemanagement(this, false, false, new Syncer.OnCallback() {
            @Override
            public void onCallback(F5Return result) {
                // Rebuilds the list and the adapter together, so the two stay aligned with the
                // types that arrived from the server.
                loadTypes();
            }
        });

        textDateFrom = (EditText) findViewById(R.id.text_date_from);
        textDateTo = (EditText) findViewById(R.id.text_date_to);
        textComment = (EditText) findViewById(R.id.text_comment);
        buttonSave = findViewById(R.id.buttonSave);
        Interface.setOnClickListener(this, textDateFrom, textDateTo, buttonSave);
        showDates();
    }

    private void loadTypes() {
        absenceTypes = BaseData.getList(AbsenceTypesData.class, this);
        Vector<String> titles = new Vector<>();
        for (AbsenceTypesData type : absenceTypes) titles.add((String) type.getValue(AbsenceTypesData.TITLE));
        spinnerType.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, titles));
    }

    /**
     * Pulls the end date up to the start date. Example: from is set to the 12th while to is still
     * the 10th, so to becomes a copy of the 12th before both fields are redrawn.
     */
    private void showDates() {
        if (dateTo.before(dateFrom)) dateTo = DF.Copy(dateFrom);
        textDateFrom.setText(DF.CalendarToString(dateFrom));
        textDateTo.setText(DF.CalendarToString(dateTo));
    }

    @Override
    public void onClick(View v) {
        if (v == textDateFrom || v == textDateTo) {
            // Captured as final for the callback and decides which of the two dates receives the
            // picked value.
            final boolean from = v == textDateFrom;
            Interface.OpenDatepicker(this, from ? dateFrom : dateTo, new DatePickerFragment.OnCallback() {
                @Override
                public void onCallback(Calendar date) {
                    if (from) dateFrom = DF.Trunc(date);
                    else dateTo = DF.Trunc(date);
                    showDates();
                }
            });
        } else if (v == buttonSave && !absenceTypes.isEmpty()) {
            // Reached only when at least one type exists, because the selected spinner position is
            // used as an index into absenceTypes.
            AbsenceData absence = BaseData.newForDb(AbsenceData.class);
            absence.setValue(AbsenceData.USERID, employeeId);
            absence.setValue(AbsenceData.ABSENCETYPE_ID, absenceTypes.get(spinnerType.getSelectedItemPosition()).getId());
            absence.setValue(AbsenceData.DATE_FROM, DF.ToLong(dateFrom));
            absence.setValue(AbsenceData.DATE_TO, DF.ToLong(dateTo));
            absence.setValue(AbsenceData.COMMENT, textComment.getText().toString());
            // The local flag marks the record for upload by the sync started just below.
            absence.setLocal(true);
            absence.save(this);

            // The screen stays up with the loading indicator until the sync calls back. It then
            // closes whatever the result was.
            showLoading();
            MultiSyncer.SyncTimemanagement(this, false, false, new Syncer.OnCallback() {
                @Override
                public void onCallback(F5Return result) {
                    hideLoading();
                    finish();
                }
            });
        }
    }
}
