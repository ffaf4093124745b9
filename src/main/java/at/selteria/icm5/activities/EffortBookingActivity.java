package at.selteria.icm5.activities;

import android.content.Intent;
import android.os.Bundle;

import at.selteria.icm5.R;
import at.selteria.icm5.base.BaseData;
import at.selteria.icm5.base.F5BaseActivity;
import at.selteria.icm5.data.AssignmentData;
import at.selteria.icm5.data.BookingData;
import at.selteria.icm5.data.DispoPositionData;
import at.selteria.icm5.fragments.EffortBookingFragment;
import at.selteria.icm5.functions.DF;
import at.selteria.icm5.functions.Parameter;
import at.selteria.icm5.global.Codes;
import at.selteria.icm5.global.Globals;

/**
 * Hält EffortBookingFragment für eine Aufwandsbuchung: die übergebene Buchung oder eine neue, bei
 * "dispoPositionId" auf den Unterauftrag der Position ("onlyOtherUsers": für einen anderen
 * Mitarbeiter, der erst gewählt wird).
 */
public class EffortBookingActivity extends F5BaseActivity {

    private EffortBookingFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.effortrecording);

        String parameterId = getIntent().getStringExtra("parameterId");
        if (!(Parameter.GetParameter(parameterId) instanceof BookingData)) {
            BookingData booking = new BookingData();
            DispoPositionData dispoPosition = BaseData.load(DispoPositionData.class, this, getIntent().getLongExtra("dispoPositionId", 0));
            if (dispoPosition != null) {
                AssignmentData assignment = AssignmentData.Get(this, dispoPosition.getAssignmentId());
                booking.setAssignmentId(dispoPosition.getSubAssignmentId());
                booking.setAssignmentNr(assignment.getNr());
                booking.setAssignmentTitle(assignment.getTitle());
                booking.setCustomerName(assignment.getCustomerName());
                booking.setUserId(getIntent().getBooleanExtra("onlyOtherUsers", false) ? -1 : Globals.getUserId(this));
                booking.setUsername(Globals.getUsername(this));
                booking.setBeginEnd(this, dispoPosition, getIntent().hasExtra("date") ? DF.FromLong(getIntent().getLongExtra("date", 0)) : null);
            }
            parameterId = Parameter.SetParameter(booking);
        }

        if (savedInstanceState == null) {
            fragment = EffortBookingFragment.newInstance(parameterId);
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        } else {
            fragment = (EffortBookingFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        }
    }

    /**
     * Die Auftragswahl des Fragments startet diese Activity; ihr Ergebnis geht an das Fragment.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Codes.ASSIGNMENT) {
            fragment.handleOnActivityResult(requestCode, resultCode, data);
        }
    }
}
