/*
 * Shows a single person from a JSON string passed as parameter. It fills the name with the last
 * name in upper case, the additional text, a photo or placeholder, and a mark for today's
 * presence.
 */
package at.selteria.icm5.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import at.selteria.icm5.R;
import at.selteria.icm5.adapters.AsylumSeekersAdapter;
import at.selteria.icm5.base.F5BaseActivity;
import at.selteria.icm5.functions.Functions;
import at.selteria.icm5.functions.Parameter;

import org.json.JSONObject;

/**
 * Eine Person (Asylwerber): "parameterId" hält ihr JSON-Objekt aus Asylum/GetAsylumSeekers.
 * Zeigt Foto, Name, Zusatz und ob sie heute da war.
 */
public class Person extends F5BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person);
        loadToolBar("person");

        JSONObject jo;
        // Any failure, including a parameter that is not a String, closes the screen before any
        // view is filled.
        try {
            jo = new JSONObject((String) Parameter.GetParameter(getIntent()));
        } catch (Exception e) {
            finish();
            return;
        }

        ((TextView) findViewById(R.id.textTitle)).setText(Functions.optString(jo, "PERSON_LASTNAME", "").toUpperCase() + " " + Functions.optString(jo, "PERSON_FIRSTNAME", ""));
        ((TextView) findViewById(R.id.textAdditional)).setText(Functions.optString(jo, "ADDITIONAL", ""));

        ImageView img = (ImageView) findViewById(R.id.img);
        // Twice FOTO_DP in pixels for this screen density. The width passed below is height / 2 *
        // 3 in integer arithmetic, so 201 px high gives 100 * 3 = 300 px wide.
        int height = Math.round(AsylumSeekersAdapter.FOTO_DP * 2 * getResources().getDisplayMetrics().density);
        // Only a positive FOTO_ID is loaded; otherwise contact_bg is shown.
        if (jo.optLong("FOTO_ID", 0) > 0)
            Functions.LoadImageAttachment(this, img, jo.optLong("FOTO_ID", 0), height / 2 * 3, height, false, R.drawable.contact_bg);
        else
            img.setImageResource(R.drawable.contact_bg);

        ImageView imgHere = (ImageView) findViewById(R.id.imgHere);
        // -1 shows the green check and 0 the red cross. Any other value, including a missing key
        // read as -2, hides the mark.
        int here = jo.optInt("IS_HERE_TODAY", -2);
        imgHere.setVisibility(here == -1 || here == 0 ? View.VISIBLE : View.GONE);
        imgHere.setImageResource(here == -1 ? R.drawable.check_green : R.drawable.delete_red);
    }
}
