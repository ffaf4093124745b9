package at.selteria.icm5.activities;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import at.selteria.icm5.R;
import at.selteria.icm5.base.F5BaseActivity;
import at.selteria.icm5.functions.Interface;
import at.selteria.icm5.functions.Parameter;
import at.selteria.icm5.views.SignatureView;

/**
 * Modul "bookingsignature": Unterschrift zu einer Buchung (Parameter: Buchungs-Id). Das Bild liegt
 * im Ordner der Buchungsunterschriften je Buchungs-Id und wird von dort hochgeladen.
 */
public class BookingSignature extends F5BaseActivity implements View.OnClickListener {

    private SignatureView signatureView;
    private View buttonClear, buttonSave;
    private Object bookingId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookingsignature);
        loadToolBar("bookingsignature");

        bookingId = Parameter.GetParameter(getIntent());
        signatureView = (SignatureView) findViewById(R.id.signature);
        buttonClear = findViewById(R.id.buttonClear);
        buttonSave = findViewById(R.id.buttonSave);
        Interface.setOnClickListener(this, buttonClear, buttonSave);
    }

    @Override
    public void onClick(View v) {
        if (v == buttonClear) {
            signatureView.clearSignature();
        } else if (v == buttonSave) {
            if (!signatureView.isDrawed()) {
                Interface.toast(this, R.string.msg_not_signed);
                return;
            }
            String filePath = Environment.getExternalStorageDirectory().toString() + "/ICM5/Images/BookingSignature/" + bookingId + "/unterschrift.jpg";
            if (signatureView.saveToImage(filePath)) {
                setResult(Activity.RESULT_OK);
                finish();
            } else {
                Toast.makeText(this, R.string.Signature_Error, Toast.LENGTH_LONG).show();
            }
        }
    }
}
