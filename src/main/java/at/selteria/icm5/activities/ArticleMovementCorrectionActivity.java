/*
 * Shows one movement's text with its current amount and lets the user enter a new amount and a
 * reason. Save passes both to saveCorrection on the wrapper taken from the intent parameter, then
 * closes with RESULT_OK. The parameter is cast directly to ArticleMovementAndCorrection.
 */
package at.selteria.icm5.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import at.selteria.icm5.R;
import at.selteria.icm5.base.F5BaseActivity;
import at.selteria.icm5.classes.ArticleMovementAndCorrection;
import at.selteria.icm5.functions.Functions;
import at.selteria.icm5.functions.Parameter;

import java.math.BigDecimal;

/**
 * Korrigiert die Menge einer Materialbewegung bei der Kontrolle des Lieferscheins; die Bewegung
 * selbst bleibt unverändert. Gesendet wird die Korrektur mit der Synchronisation der Position.
 */
public class ArticleMovementCorrectionActivity extends F5BaseActivity implements View.OnClickListener {

    private ArticleMovementAndCorrection articleMovementAndCorrection;
    private EditText textAmount, textComment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_articlemovementcorrection);
        loadToolBar();
        getSupportActionBar().setTitle(R.string.articlemovement_correction);

        articleMovementAndCorrection = (ArticleMovementAndCorrection) Parameter.GetParameter(getIntent());

        ((TextView) findViewById(R.id.textTitle)).setText(articleMovementAndCorrection.getArticleMovementData().getSingleLineText());
        textAmount = (EditText) findViewById(R.id.textAmount);
        textComment = (EditText) findViewById(R.id.textComment);
        // The wrapper's amount, formatted as in ArticleMovementActivity, so 3.0 shows as "3". A
        // null amount shows an empty field.
        Double amount = articleMovementAndCorrection.getAmount();
        textAmount.setText(amount != null ? BigDecimal.valueOf(amount).stripTrailingZeros().toPlainString() : "");
        // die Begründung beginnt leer, eine bestehende Korrektur zeigt ihre
        textComment.setText(articleMovementAndCorrection.isCorrected() ? articleMovementAndCorrection.getText() : "");
        findViewById(R.id.buttonSave).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // A comma works as the decimal point. An empty or non-numeric entry keeps the screen open
        // with a toast.
        Double amount = Functions.tryParseDouble(textAmount.getText().toString().trim().replace(",", "."));
        if (amount == null) {
            Toast.makeText(this, R.string.articlemovement_missing, Toast.LENGTH_SHORT).show();
            return;
        }
        // The comment is passed as typed, even when it is empty.
        articleMovementAndCorrection.saveCorrection(this, amount, textComment.getText().toString());
        setResult(Activity.RESULT_OK);
        finish();
    }
}
