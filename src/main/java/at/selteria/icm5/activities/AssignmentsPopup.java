package at.selteria.icm5.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import at.selteria.icm5.R;
import at.selteria.icm5.adapters.AssignmentsPagerAdapter;
import at.selteria.icm5.base.F5BaseActivity;
import at.selteria.icm5.base.F5Fragment;
import at.selteria.icm5.data.AssignmentData.AssignmentType;
import at.selteria.icm5.data.TagsData;
import at.selteria.icm5.functions.Interface;
import at.selteria.icm5.functions.Parameter;
import at.selteria.icm5.global.Codes;
import at.selteria.icm5.sync.MultiSyncer;

/**
 * Auswahl eines Auftrags (offene und Daueraufträge). Der Parameter bestimmt, was mit der Auswahl
 * geschieht: "serviceassignments..." zeigt die Dispo-Aufträge (aus der Aufwandsbuchung auch die
 * mir zugewiesenen), jeder andere Text ist eine NFC-Tag-Id, die dem gewählten Auftrag zugeordnet
 * wird. Sonst (z.B. für eine Buchung) geht die Auswahl mit ASSIGNMENT_MARKED und "assignmentId"
 * an den Aufrufer zurück.
 */
public class AssignmentsPopup extends F5BaseActivity {

	private String tagId = null;
	private AssignmentsPagerAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_assignmentspopup);
		loadToolBar("assignmentspopup");

		boolean serviceAssignments = false;
		boolean assignedToMe = false;
		Object param = Parameter.GetParameter(getIntent());
		if (param instanceof String) {
			String p = (String) param;
			if (p.startsWith("serviceassignments")) {
				serviceAssignments = true;
				assignedToMe = p.equals("serviceassignments_fromeffortbooking");
			} else if (!p.isEmpty()) {
				tagId = p;
			}
		}

		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		// fromBookings mit Dispo-Aufträgen filtert die erledigten aus; ein Tippen meldet immer
		// ASSIGNMENT_MARKED.
		adapter = new AssignmentsPagerAdapter(getSupportFragmentManager(), this, pager, new F5Fragment.IFragmentResult() {
			@Override
			public void sendResult(Integer action, Object... values) {
				if (action.equals(Codes.ASSIGNMENT_MARKED)) choose((long) values[0]);
				else if (action.equals(Codes.REFRESHLIST)) adapter.SendActionToAll(Codes.REFRESHLIST);
			}
		}, serviceAssignments, false, serviceAssignments, assignedToMe, AssignmentType.OPENED, AssignmentType.LONGASSIGNMENT);
		pager.setOffscreenPageLimit(1);
		pager.setAdapter(adapter);
		((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(pager);
	}

	private void choose(long assignmentId) {
		if (tagId != null) {
			TagsData tagsData = new TagsData();
			tagsData.setRefTable("ICM_PROJEKTE");
			tagsData.setRefId(String.valueOf(assignmentId));
			tagsData.setTagId(tagId);
			tagsData.setLocal(-1);
			tagsData.Save(this);
			Interface.toast(this, R.string.assignment_tag_assigned);
			MultiSyncer.SyncForNFC(this, false, null);
		} else {
			Intent data = new Intent();
			data.putExtra("assignmentId", assignmentId);
			setResult(Codes.ASSIGNMENT_MARKED, data);
		}
		finish();
	}
}
