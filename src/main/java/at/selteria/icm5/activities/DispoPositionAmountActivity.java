package at.selteria.icm5.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import at.selteria.icm5.R;
import at.selteria.icm5.base.F5BaseActivity;
import at.selteria.icm5.data.DispoPositionData;
import at.selteria.icm5.functions.FormatHelper;
import at.selteria.icm5.functions.Parameter;

/**
 * Erfasste Menge einer Dispo-Position mit Kommentar; die geplante Menge steht darüber. Eine leere
 * Menge löscht den Wert. Speichern gibt RESULT_OK, der Aufrufer lädt die Position neu.
 */
public class DispoPositionAmountActivity extends F5BaseActivity implements View.OnClickListener {
    DispoPositionData dispoPositionData;
    EditText textAmount, textAmountComment;
    FloatingActionButton fab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("ICM5", "DispoPositionAmountActivity/onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dispopositionamount);
        loadToolBar();

        Object parameter = Parameter.GetParameter(getIntent());
        if (!(parameter instanceof DispoPositionData)) {
            finish();
            return;
        }
        dispoPositionData = (DispoPositionData) parameter;

        textAmount = (EditText) findViewById(R.id.textAmount);
        textAmountComment = (EditText) findViewById(R.id.textAmountComment);
        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(this);

        Double original = dispoPositionData.getOriginalPositionAmount();
        ((TextView) findViewById(R.id.textOriginalAmount)).setText(getString(R.string.planvalue) + ": " + dispoPositionData.getOriginalPositionArticle()
                + " " + (original != null ? FormatHelper.toStringRemoveZero(original) : "-") + " " + dispoPositionData.getOriginalPositionUnit());
        ((TextView) findViewById(R.id.textUnit)).setText(dispoPositionData.getOriginalPositionUnit());
        if (dispoPositionData.getPositionAmount() != null) {
            textAmount.setText(FormatHelper.toStringRemoveZero(dispoPositionData.getPositionAmount()));
        }
        textAmountComment.setText(dispoPositionData.getPositionAmountComment());
    }

    @Override
    public void onClick(View v) {
        String amount = textAmount.getText().toString().trim().replace(',', '.');
        try {
            dispoPositionData.setPositionAmount(amount.isEmpty() ? null : Double.valueOf(amount));
        } catch (NumberFormatException ex) {
            textAmount.setError(getString(R.string.sa_amount_invalid));
            return;
        }
        dispoPositionData.setPositionAmountComment(textAmountComment.getText().toString());
        dispoPositionData.setLocal(-1);
        dispoPositionData.save(getContext());
        setResult(Activity.RESULT_OK);
        finish();
    }
}
