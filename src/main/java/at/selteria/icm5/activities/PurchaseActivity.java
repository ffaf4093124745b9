/*
 * Edits the title of an existing purchase, or of a new one for a dispo position, and saves it
 * locally when the title is not blank. onCreate sets purchaseData, either from the parameter or as
 * a new record with the user and the position. The button's onClick writes the trimmed title,
 * saves and returns RESULT_OK.
 */
package at.selteria.icm5.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import at.selteria.icm5.R;
import at.selteria.icm5.base.F5BaseActivity;
import at.selteria.icm5.data.PurchaseData;
import at.selteria.icm5.functions.Parameter;
import at.selteria.icm5.global.Globals;

/**
 * Zukauf einer Dispo-Position: ein vorhandener kommt als Parameter, ein neuer mit
 * "dispoPositionId". Der Titel beschreibt den Zukauf und darf nicht leer sein. Speichern gibt
 * RESULT_OK.
 */
public class PurchaseActivity extends F5BaseActivity implements View.OnClickListener {
    PurchaseData purchaseData;
    EditText textTitle;
    FloatingActionButton fab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("ICM5", "PurchaseActivity/onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);
        loadToolBar();

        textTitle = (EditText) findViewById(R.id.textTitle);
        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(this);

        Object parameter = Parameter.GetParameter(getIntent());
        if (parameter instanceof PurchaseData) {
            purchaseData = (PurchaseData) parameter;
            textTitle.setText(purchaseData.getTitle());
        } else {
            purchaseData = PurchaseData.newForDb(PurchaseData.class);
            purchaseData.setValue(PurchaseData.USERID, Globals.getUserId(getContext()));
            // A missing dispoPositionId is stored as 0.
            purchaseData.setValue(PurchaseData.DISPO_POSITION_ID, getIntent().getLongExtra("dispoPositionId", 0L));
        }
    }

    @Override
    public void onClick(View v) {
        // Trimmed, so a title of only spaces counts as empty; the screen then stays open with an
        // error on the field.
        String title = textTitle.getText().toString().trim();
        if (title.isEmpty()) {
            textTitle.setError(getString(R.string.sa_purchase_title_must));
            return;
        }
        purchaseData.setValue(PurchaseData.TITLE, title);
        // The local flag is set to -1 before saving.
        purchaseData.setLocal(-1);
        purchaseData.save(getContext());
        setResult(Activity.RESULT_OK);
        finish();
    }
}
