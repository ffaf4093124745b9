package at.selteria.icm5.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import at.selteria.icm5.R;
import at.selteria.icm5.base.F5DrawerActivity;
import at.selteria.icm5.data.TagsData;
import at.selteria.icm5.fragments.AsylumSeekersFragment;
import at.selteria.icm5.functions.Functions;
import at.selteria.icm5.functions.Parameter;
import at.selteria.icm5.global.Codes;
import at.selteria.icm5.views.StatisticsWebView;

/**
 * Modul "asylum": aus dem Menü die Seite des Responsive-Service; mit dem NFC-Tag eines Raums
 * ("parameterId" = Tag-Id, von NFCRedirect) die Asylwerber dieses Raums.
 */
public class AsylumWeb extends F5DrawerActivity {

    private static final String MODULE_NAME = "asylum";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setModule(MODULE_NAME);
        Functions.setSharedString(this, "LastModule", MODULE_NAME);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_asylumweb);
        loadDrawerToggle(MODULE_NAME);

        long facilityId = -1;
        Object tagId = Parameter.GetParameter(getIntent());
        if (tagId instanceof String && !((String) tagId).isEmpty()) {
            TagsData tag = TagsData.GetFromTagId(this, (String) tagId);
            if (tag != null && "ICM_LOCATIONS".equals(tag.getRefTable()))
                facilityId = Long.valueOf(tag.getRefId());
        }

        if (facilityId > 0) {
            findViewById(R.id.webview).setVisibility(View.GONE);
            if (savedInstanceState == null)
                getSupportFragmentManager().beginTransaction().replace(R.id.container, AsylumSeekersFragment.newInstance(facilityId)).commit();
        } else {
            ((StatisticsWebView) findViewById(R.id.webview)).Load(MODULE_NAME, "");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Codes.CLOSE_ALL) {
            finish();
            closeAllActivities(true);
        }
    }
}
