package at.selteria.icm5.activities;

import android.content.Intent;
import android.os.Bundle;

import at.selteria.icm5.R;
import at.selteria.icm5.base.F5BaseActivity;
import at.selteria.icm5.base.F5Fragment;
import at.selteria.icm5.data.ReportData;
import at.selteria.icm5.fragments.ReportFragment;
import at.selteria.icm5.global.Codes;

/**
 * Eine Meldung für sich: hostet ReportFragment. Ohne "parameterId" eine neue Meldung, sonst das
 * übergebene Objekt (ReportData, TagsData oder Inventar-Id). Gespeichert kommt REPORT_SAVED zurück.
 */
public class Defect extends F5BaseActivity implements F5Fragment.IFragmentResult {
    private ReportFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_defect);
        loadToolBar("defect");

        String parameterId = getIntent().getStringExtra("parameterId");
        fragment = parameterId != null ? ReportFragment.newInstance(parameterId) : ReportFragment.newInstance((ReportData) null);
        fragment.handleResult = this;
        fragment.setHasOptionsMenu(true);
        getSupportFragmentManager().beginTransaction().replace(R.id.report_container, fragment).commit();
    }

    @Override
    public void sendResult(Integer action, Object... values) {
        if (Codes.REPORT_SAVED.equals(action)) {
            setResult(Codes.REPORT_SAVED);
            finish();
        } else if (action == null) {
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        fragment.handleOnActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
