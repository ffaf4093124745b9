/*
 * Shows the assignment whose id comes as the parameter, first from the local database and again
 * after SyncAssignment returns. loadFields rebuilds the header texts, the notice lines (each of
 * which opens its notice), the resource lines from a direct query and the request and done
 * buttons. It runs again after every sub-screen result. Marking done with a mandatory signature
 * first opens the signature screen with ASSIGNMENT_DONE. A successful signature then sets signed
 * and goes on to setDone, which saves the assignment locally and syncs it.
 */
package at.selteria.icm5.activities;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.selteria.icm5.R;
import at.selteria.icm5.base.F5BaseActivity;
import at.selteria.icm5.classes.F5Return;
import at.selteria.icm5.data.AssignmentData;
import at.selteria.icm5.data.DbHelper;
import at.selteria.icm5.data.NoticeData;
import at.selteria.icm5.functions.DF;
import at.selteria.icm5.functions.Interface;
import at.selteria.icm5.functions.Parameter;
import at.selteria.icm5.global.Codes;
import at.selteria.icm5.sync.MultiSyncer;
import at.selteria.icm5.sync.Syncer;

import java.text.DecimalFormat;

/**
 * Ein Auftrag (Parameter: seine Id als Long) mit Details, Notizen, Ressourcen und Mitarbeitern.
 * Er kann erledigt gemeldet (bei Unterschriftspflicht erst nach der Unterschrift) und unterschrieben
 * werden; eine offene Anfrage wird angenommen oder abgelehnt.
 */
public class Assignment extends F5BaseActivity implements View.OnClickListener {

	/**
	 * Stays 0 when the parameter is not a Long, and in that case no server sync is started.
	 */
	private long assignmentId = 0;
	private AssignmentData data;
	/**
	 * Valid only for this instance. It is set by an OK result of either signature request.
	 */
	private boolean signed = false;

	private View viewColor;
	private TextView textTitle, textNr, textCustomer, textDate, textAddress, textPartner, textInfo, textEmployees;
	private LinearLayout layoutNotices, layoutResources;
	private Button buttonConfirm, buttonDecline, buttonSign, buttonDone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_assignment);
		loadToolBar("assignment");

		Object param = Parameter.GetParameter(getIntent());
		if (param instanceof Long) assignmentId = (Long) param;

		viewColor = findViewById(R.id.view_color);
		textTitle = (TextView) findViewById(R.id.text_title);
		textNr = (TextView) findViewById(R.id.text_nr);
		textCustomer = (TextView) findViewById(R.id.text_customer);
		textDate = (TextView) findViewById(R.id.text_date);
		textAddress = (TextView) findViewById(R.id.text_address);
		textPartner = (TextView) findViewById(R.id.text_partner);
		textInfo = (TextView) findViewById(R.id.text_info);
		textEmployees = (TextView) findViewById(R.id.text_employees);
		layoutNotices = (LinearLayout) findViewById(R.id.layout_notices);
		layoutResources = (LinearLayout) findViewById(R.id.layout_resources);
		buttonConfirm = (Button) findViewById(R.id.button_confirm);
		buttonDecline = (Button) findViewById(R.id.button_decline);
		buttonSign = (Button) findViewById(R.id.button_sign);
		buttonDone = (Button) findViewById(R.id.button_done);
		Interface.setOnClickListener(this, textAddress, textPartner, buttonConfirm, buttonDecline, buttonSign, buttonDone);

		loadFields();

		// Auftrag und Ressourcen vom Server nachladen, danach neu anzeigen
		if (assignmentId > 0) {
			// The local data is already shown; the loading indicator covers the server refresh and
			// loadFields then redraws.
			showLoading();
			Syncer.SyncAssignment(this, assignmentId, new Syncer.OnCallback() {
				@Override
				public void onCallback(F5Return ret) {
					hideLoading();
					loadFields();
				}
			});
		}
	}

	private void loadFields() {
		// When nothing is found, the views are left as they are and every click is ignored until
		// data exists.
		data = AssignmentData.GetWithNull(this, assignmentId);
		if (data == null) return;

		// Resets the color first, so an empty color, or one that Color.parseColor rejects (caught
		// below), leaves the bar transparent.
		viewColor.setBackgroundColor(Color.TRANSPARENT);
		try {
			if (data.getColor() != null && !data.getColor().isEmpty()) viewColor.setBackgroundColor(Color.parseColor(data.getColor()));
		} catch (Exception ignored) {}

		textTitle.setText(data.getTitle());
		textNr.setText(data.getNr());
		textCustomer.setText(data.getCustomerName());
		String date = DF.CalendarToText(data.getDate(), data.getDateTo(), DF.TextMode.DATE_SHORTEST);
		// Appends the time range: from "08:00" and to "12:00" give "<date>  08:00 - 12:00", and an
		// empty to leaves only "08:00".
		if (data.getFrom() != null && !data.getFrom().isEmpty())
			date += "  " + data.getFrom() + (data.getTo() != null && !data.getTo().isEmpty() ? " - " + data.getTo() : "");
		textDate.setText(date);
		// Strips leading and trailing spaces and commas, for example ", Main St 1, " becomes "Main
		// St 1".
		textAddress.setText(data.getNavAddress().replaceAll("^[ ,]+|[ ,]+$", ""));
		// trim drops the joining space when the name or the phone is empty.
		textPartner.setText((data.getPartnerName() + " " + data.getPartnerPhone()).trim());
		textInfo.setText(data.getInfo());
		textEmployees.setText(data.getEmployeeInfo());
		Interface.hideIfEmptyText(textNr, textCustomer, textDate, textAddress, textPartner, textInfo, textEmployees);

		// Clearing first is needed because loadFields runs several times; otherwise lines would
		// repeat.
		layoutNotices.removeAllViews();
		for (final NoticeData n : NoticeData.GetForAssignment(this, assignmentId)) {
			// The header is the formatted date and then the user name. When both are missing, the
			// line shows only the notice text.
			String head = (n.getDate() != null ? DF.CalendarToString(n.getDate(), "dd.MM.yyyy HH:mm") + " " : "") + (n.getUsername() != null ? n.getUsername() : "");
			TextView tv = addLine(layoutNotices, (head.trim().isEmpty() ? "" : head.trim() + "\n") + n.getText());
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The result from the notice screen reaches onActivityResult, which reloads
					// the fields.
					Interface.StartIntent("notice2", Assignment.this, false, Parameter.SetParameter(n.getId()), Codes.ASSIGNMENT_TO_NOTICE);
				}
			});
		}

		layoutResources.removeAllViews();
		// Example: 2.5 prints as "2.5", 3.0 as "3" and 1.234 as "1.23".
		DecimalFormat quantity = new DecimalFormat("0.##");
		SQLiteDatabase db = DbHelper.getInstance(this).getReadableDatabase();
		// The LEFT JOIN keeps rows whose resource is missing, and their title then prints as
		// empty. Rows flagged remove are skipped, and titles sort case-insensitively.
		Cursor c = db.rawQuery("SELECT r.title, ar.quantity FROM assignmentresource ar LEFT JOIN resource r ON r._id = ar.resource_id"
				+ " WHERE ar.assignment_id = ? AND IFNULL(ar.remove,0) = 0 ORDER BY LOWER(r.title)", new String[]{String.valueOf(assignmentId)});
		while (c.moveToNext())
			addLine(layoutResources, (c.isNull(0) ? "" : c.getString(0)) + (c.getDouble(1) != 0 ? "  " + quantity.format(c.getDouble(1)) : ""));
		c.close();
		DbHelper.Close(db);

		// offene Anfrage: Workflow der Anfrage noch 0
		boolean request = data.getRequestId() != 0 && data.getRequestWf() == 0;
		// A request counts as open when a request id exists and its workflow is still 0.
		buttonConfirm.setVisibility(request ? View.VISIBLE : View.GONE);
		buttonDecline.setVisibility(request ? View.VISIBLE : View.GONE);
		// Done is offered only when the assignment is not yet done and allows being set done.
		buttonDone.setVisibility(!data.isDone() && data.isAllowSetDone() ? View.VISIBLE : View.GONE);
	}

	private TextView addLine(LinearLayout layout, String text) {
		TextView tv = new TextView(this);
		tv.setText(text);
		tv.setPadding(0, 8, 0, 8);
		layout.addView(tv);
		return tv;
	}

	@Override
	public void onClick(View v) {
		if (data == null) return;
		if (v == textAddress) {
			Interface.Navigate(this, data.getNavAddress());
		} else if (v == textPartner) {
			if (data.getPartnerPhone() != null && !data.getPartnerPhone().isEmpty()) Interface.Call(this, data.getPartnerPhone());
		} else if (v == buttonConfirm || v == buttonDecline) {
			Intent intent = new Intent(this, v == buttonConfirm ? AssignmentIntent_Confirm.class : AssignmentIntent_Decline.class);
			intent.putExtra("assignmentId", assignmentId);
			// Request code 0 falls through to the reload branch of onActivityResult.
			startActivityForResult(intent, 0);
		} else if (v == buttonSign) {
			sign(Codes.ASSIGNMENT);
		} else if (v == buttonDone) {
			// With a mandatory signature not yet given here, done is held back. The signature
			// screen opens with ASSIGNMENT_DONE, so an OK result goes on to setDone.
			if (data.isSignatureMandatory() && !signed) {
				Interface.toast(this, R.string.msg_not_signed);
				sign(Codes.ASSIGNMENT_DONE);
			} else {
				setDone();
			}
		}
	}

	private void sign(int requestCode) {
		Interface.StartIntent("assignmentsignature", this, false, Parameter.SetParameter(assignmentId), requestCode);
	}

	/**
	 * Speichert den Auftrag als erledigt und schickt ihn gleich an den Server.
	 */
	private void setDone() {
		data.setDone(true);
		// Sets the same -1 local flag that AssignmentIntent_Confirm sets before its sync.
		data.setLocal(-1);
		data.generateModifiedTime();
		data.Save(this);
		// The result is set before the sync, so the caller learns of the done state even when the
		// sync fails.
		setResult(Codes.ASSIGNMENT_DONE);
		showLoading();
		MultiSyncer.SyncAssignments(this, true, new Syncer.OnCallback() {
			@Override
			public void onCallback(F5Return ret) {
				hideLoading();
				// A failed or missing sync result only shows a toast. The local done state stays,
				// and loadFields shows it.
				if (ret == null || ret.isError()) Interface.toast(Assignment.this, R.string.error_sync);
				loadFields();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// An OK result from either signature request counts as signed.
		if (resultCode == RESULT_OK && (requestCode == Codes.ASSIGNMENT || requestCode == Codes.ASSIGNMENT_DONE)) signed = true;
		// A successful done-signature continues with setDone. Every other result, including a
		// cancelled signature, only reloads the fields.
		if (requestCode == Codes.ASSIGNMENT_DONE && resultCode == RESULT_OK) setDone();
		else loadFields();
	}
}
