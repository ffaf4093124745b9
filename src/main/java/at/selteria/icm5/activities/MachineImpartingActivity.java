/*
 * Edits one machine-use record of a dispo position: the chosen machine, its hours and a free text.
 * onCreate takes the record from the start parameter and closes at once if there is none. In write
 * mode, tapping the machine text opens the catalog, and onActivityResult writes the picked
 * article's id and title into the record. save checks the machine and hours, stores the record and
 * returns RESULT_OK. The record is changed in place by both the catalog result and save.
 */
package at.selteria.icm5.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import at.selteria.icm5.R;
import at.selteria.icm5.base.F5BaseActivity;
import at.selteria.icm5.data.ArticleData;
import at.selteria.icm5.data.DispoPositionData;
import at.selteria.icm5.data.MachineImpartingData;
import at.selteria.icm5.functions.FormatHelper;
import at.selteria.icm5.functions.Interface;
import at.selteria.icm5.functions.Parameter;
import at.selteria.icm5.global.Codes;

/**
 * Maschineneinsatz einer Dispo-Position: Maschine (aus dem Katalog, eigene bzw. fremde des
 * Auftrags), Stunden und Text. "readOnly" sperrt die Eingaben. Speichern gibt RESULT_OK.
 */
public class MachineImpartingActivity extends F5BaseActivity implements View.OnClickListener {
    /**
     * The record being edited; values are set on it directly, so changes before save live only in
     * this object.
     */
    MachineImpartingData machineImpartingData;
    TextView textMachine;
    EditText textHours, textText;
    FloatingActionButton fab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("ICM5", "MachineImpartingActivity/onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_machineimparting);
        loadToolBar();

        Object parameter = Parameter.GetParameter(getIntent());
        // A missing or wrong parameter ends the screen without setting a result.
        if (!(parameter instanceof MachineImpartingData)) {
            finish();
            return;
        }
        machineImpartingData = (MachineImpartingData) parameter;
        boolean readOnly = getIntent().getBooleanExtra("readOnly", false);

        textMachine = (TextView) findViewById(R.id.textMachine);
        textHours = (EditText) findViewById(R.id.textHours);
        textText = (EditText) findViewById(R.id.textText);
        fab = (FloatingActionButton) findViewById(R.id.fab);

        String title = machineImpartingData.getValue(MachineImpartingData.ARTICLE_TITLE);
        // An empty title means no machine has been chosen yet, so the prompt is shown instead.
        textMachine.setText(title.isEmpty() ? getString(R.string.choose_machine) : title);
        Double hours = machineImpartingData.getValue(MachineImpartingData.HOURS);
        // Missing hours leave the field empty.
        if (hours != null) textHours.setText(FormatHelper.toStringRemoveZero(hours));
        textText.setText((String) machineImpartingData.getValue(MachineImpartingData.TEXT));

        // Read-only locks both inputs, hides the save button and attaches no click listener, so
        // the machine cannot be changed either.
        Interface.setLockStatus(readOnly, textHours, textText);
        fab.setVisibility(readOnly ? View.GONE : View.VISIBLE);
        if (!readOnly) Interface.setOnClickListener(this, textMachine, fab);
    }

    private void chooseMachine() {
        // The dispo position is loaded only for its assignment id, which filters the catalog; if
        // it cannot be loaded, that extra is left out.
        Long dispoPositionId = machineImpartingData.getValue(MachineImpartingData.DISPO_POSITION_ID);
        DispoPositionData dispoPositionData = DispoPositionData.load(DispoPositionData.class, getContext(), dispoPositionId);
        Integer isOwn = machineImpartingData.getValue(MachineImpartingData.IS_OWN);
        Intent intent = new Intent(getContext(), Catalog.class);
        intent.putExtra("parameterId", Parameter.SetParameter("articles"));
        intent.putExtra("type", "machineimparting");
        // IS_OWN null or 0 gives false; any other value limits the catalog to own machines.
        intent.putExtra("onlyOwn", isOwn != null && isOwn != 0);
        intent.putExtra("fromServiceAssignments", true);
        if (dispoPositionData != null) intent.putExtra("assignmentId", dispoPositionData.getAssignmentId());
        startActivityForResult(intent, Codes.CATALOG_CHOOSEN);
    }

    private void save() {
        Long articleId = machineImpartingData.getValue(MachineImpartingData.ARTICLE_ID);
        // An article id of null or 0 stops the save with a hint, and nothing is stored.
        if (articleId == null || articleId == 0) {
            Interface.toast(getContext(), R.string.choose_machine);
            return;
        }
        // A comma is accepted as the decimal separator, so "1,5" becomes 1.5 hours. An empty field
        // stores null, and input such as "1.5.2" shows an error and aborts before anything is
        // stored.
        String hours = textHours.getText().toString().trim().replace(',', '.');
        try {
            machineImpartingData.setValue(MachineImpartingData.HOURS, hours.isEmpty() ? null : Double.valueOf(hours));
        } catch (NumberFormatException ex) {
            textHours.setError(getString(R.string.sa_amount_invalid));
            return;
        }
        machineImpartingData.setValue(MachineImpartingData.TEXT, textText.getText().toString());
        machineImpartingData.setLocal(-1);
        machineImpartingData.save(getContext());
        // RESULT_OK is set only after a successful save; leaving by Back gives the caller no OK.
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v == textMachine) chooseMachine();
        else if (v == fab) save();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The catalog answers with CATALOG_CHOOSEN as the result code too, not RESULT_OK, and
        // hands the chosen object back through the parameter id in the extra "parameterId".
        if (requestCode == Codes.CATALOG_CHOOSEN && resultCode == Codes.CATALOG_CHOOSEN) {
            Object object = Parameter.GetParameter(data.getStringExtra("parameterId"));
            // Objects other than an article are ignored, leaving the record unchanged.
            if (object instanceof ArticleData) {
                ArticleData article = (ArticleData) object;
                machineImpartingData.setValue(MachineImpartingData.ARTICLE_ID, article.getId());
                machineImpartingData.setValue(MachineImpartingData.ARTICLE_TITLE, article.getTitle());
                textMachine.setText(article.getTitle());
            }
        }
    }
}
