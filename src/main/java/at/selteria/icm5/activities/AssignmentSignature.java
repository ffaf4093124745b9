package at.selteria.icm5.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import at.selteria.icm5.R;
import at.selteria.icm5.base.F5BaseActivity;
import at.selteria.icm5.classes.F5Return;
import at.selteria.icm5.data.AssignmentData;
import at.selteria.icm5.functions.Interface;
import at.selteria.icm5.functions.Parameter;
import at.selteria.icm5.sync.Syncer;
import at.selteria.icm5.views.SignatureView;

/**
 * Unterschrift zu einem Auftrag (Parameter: seine Id als Long). Das Bild kommt in den Ordner
 * ICM5/Images/AssignmentSignature/&lt;Id&gt;, den AssignmentData.Sync.UploadImage hochlädt;
 * danach schließt der Bildschirm mit RESULT_OK.
 */
public class AssignmentSignature extends F5BaseActivity implements View.OnClickListener {

	private long assignmentId = 0;
	private SignatureView signatureView;
	private Button buttonClear, buttonSave;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_assignmentsignature);
		loadToolBar("assignmentsignature");

		Object param = Parameter.GetParameter(getIntent());
		if (param instanceof Long) assignmentId = (Long) param;

		AssignmentData data = AssignmentData.GetWithNull(this, assignmentId);
		((TextView) findViewById(R.id.text_title)).setText(data != null ? data.getNr() + "  " + data.getTitle() : "");

		signatureView = (SignatureView) findViewById(R.id.signature);
		buttonClear = (Button) findViewById(R.id.button_clear);
		buttonSave = (Button) findViewById(R.id.button_save);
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
			String path = getFilesDir().toString() + "/ICM5/Images/AssignmentSignature/" + assignmentId + "/" + System.currentTimeMillis() + ".jpg";
			try {
				signatureView.saveToImageWithException(path);
			} catch (Exception e) {
				Interface.toast(this, R.string.Signature_Error);
				return;
			}
			showLoading();
			// Das Ergebnis des Hochladens entscheidet nicht: nicht Hochgeladenes holt der
			// UploadReceiver nach.
			AssignmentData.Sync.UploadImage(this, new Syncer.OnCallback() {
				@Override
				public void onCallback(F5Return ret) {
					hideLoading();
					setResult(RESULT_OK);
					finish();
				}
			});
		}
	}
}
