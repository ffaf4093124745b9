package at.selteria.icm5.activities;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import at.selteria.icm5.R;
import at.selteria.icm5.adapters.AssignmentsPagerAdapter;
import at.selteria.icm5.base.F5DrawerActivity;
import at.selteria.icm5.base.F5Fragment;
import at.selteria.icm5.data.AssignmentData;
import at.selteria.icm5.data.AssignmentData.AssignmentType;
import at.selteria.icm5.functions.Functions;
import at.selteria.icm5.functions.Interface;
import at.selteria.icm5.functions.Parameter;
import at.selteria.icm5.global.Codes;

/**
 * Modul "assignments": die Aufträge in einem Pager (offen, Anfragen, Dauer, erledigt). Ein
 * angetippter Auftrag öffnet sich im Auftragsbildschirm. Kommt der Bildschirm aus einer
 * Benachrichtigung mit "assignmentId", wird diese entfernt und der Auftrag geöffnet, sobald die
 * Liste geladen ist.
 */
public class AssignmentsDrawer extends F5DrawerActivity {

	private ViewPager pager;
	private AssignmentsPagerAdapter pagerAdapter;
	private long openAssignmentId = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.setModule("assignments");
		Functions.setSharedString(this, "LastModule", "assignments");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_om);
		loadDrawerToggle("assignments");

		checkIntent(getIntent());

		pager = (ViewPager) findViewById(R.id.pager);
		pagerAdapter = new AssignmentsPagerAdapter(getSupportFragmentManager(), this, pager, new F5Fragment.IFragmentResult() {
			@Override
			public void sendResult(Integer action, Object... values) {
				if (action.equals(Codes.ASSIGNMENT_MARKED)) {
					openAssignment((long) values[0]);
				} else if (action.equals(Codes.REFRESHLIST)) {
					// nach dem Abgleich der ersten Seite auch die übrigen neu laden
					pagerAdapter.SendActionToAll(Codes.REFRESHLIST);
				} else if (action.equals(Codes.ASSIGNMENTS_LOADED) && openAssignmentId != 0) {
					long id = openAssignmentId;
					openAssignmentId = 0;
					if (AssignmentData.GetWithNull(AssignmentsDrawer.this, id) != null) openAssignment(id);
				}
			}
		}, false, false, false, false, AssignmentType.OPENED, AssignmentType.REQUEST, AssignmentType.LONGASSIGNMENT, AssignmentType.DONE);
		// alle Seiten bleiben geladen, damit der Pager auf eine Seite mit Aufträgen wechseln kann
		pager.setOffscreenPageLimit(pagerAdapter.getCount() - 1);
		pager.setAdapter(pagerAdapter);
		((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(pager);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		checkIntent(intent);
		if (openAssignmentId != 0 && AssignmentData.GetWithNull(this, openAssignmentId) != null) {
			openAssignment(openAssignmentId);
			openAssignmentId = 0;
		}
	}

	private void checkIntent(Intent intent) {
		if (intent.hasExtra("notificationId"))
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(intent.getIntExtra("notificationId", 0));
		openAssignmentId = intent.getLongExtra("assignmentId", 0);
	}

	private void openAssignment(long id) {
		Interface.StartIntent("assignment", this, false, Parameter.SetParameter(id), Codes.ASSIGNMENT);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == Codes.ASSIGNMENT) pagerAdapter.SendActionToAll(Codes.REFRESHLIST);
		// Abmelden in den Einstellungen schließt alle Bildschirme und kehrt zur Anmeldung zurück
		if (resultCode == Codes.CLOSE_ALL.intValue()) {
			finish();
			closeAllActivities(true);
		}
	}
}
