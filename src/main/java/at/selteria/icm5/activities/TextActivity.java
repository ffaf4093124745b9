/*
 * Lets the user edit one piece of text and hands it back to the caller as the "text" extra with
 * RESULT_OK. The caller sets it up through extras: "text" prefills the field, "hint" and "title"
 * replace the hint and toolbar title, and a positive "type" enables a template button. That button
 * opens Catalog with a parameter id, and when Catalog answers, the template stored under that id
 * is looked up and its title is appended to the text. Leaving any other way than the OK button
 * returns RESULT_CANCELED.
 */
package at.selteria.icm5.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import at.selteria.icm5.R;
import at.selteria.icm5.base.F5BaseActivity;
import at.selteria.icm5.data.TextTemplateData;
import at.selteria.icm5.functions.Functions;
import at.selteria.icm5.functions.Interface;
import at.selteria.icm5.functions.Parameter;
import at.selteria.icm5.global.Codes;

public class TextActivity extends F5BaseActivity implements View.OnClickListener {
    private Context context;
    private FloatingActionButton fabOk;
    private Button buttonTemplate;
    private EditText text;
    /**
     * Template type from the caller; it stays -1 when the extra is absent, and any value of zero
     * or less hides the template button.
     */
    private int type = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("ICM5", "TextActivity/onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text);
        loadToolBar();
        fabOk = (FloatingActionButton) findViewById(R.id.fabOk);
        buttonTemplate = (Button) findViewById(R.id.buttonTemplate);
        text = (EditText) findViewById(R.id.text);
        Interface.setOnClickListener(this, fabOk, buttonTemplate);
        context = this;

        try {
            type = getIntent().getIntExtra("type", -1);
        } catch (Exception ex) {
        }
        try {
            String s = getIntent().getStringExtra("text");
            text.setText(s);
        } catch (Exception ex) {
        }


        if (type <= 0) { // kein Vorlagentyp uebergeben, daher keine Vorlagenauswahl
            buttonTemplate.setVisibility(View.GONE);
        }

        // Only a non-empty hint or title overrides what the layout and toolbar already show.
        String hint = Functions.nvl((getIntent() == null ? "" : getIntent().getStringExtra("hint")));
        if (!hint.isEmpty()) {
            text.setHint(hint);
        }

        String title = Functions.nvl((getIntent() == null ? "" : getIntent().getStringExtra("title")));
        if (!title.isEmpty()) {
            getSupportActionBar().setTitle(title);
        }

        // Set before any click, so back or finishing by other means reports cancel with no data;
        // only fabOk replaces it with RESULT_OK.
        setResult(RESULT_CANCELED); // standard ist Abbrechen
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);


        // CATALOG_CHOOSEN is both the request code sent to Catalog and the result code expected back; any
        // other result, including back, leaves the text unchanged.
        if (requestCode == Codes.CATALOG_CHOOSEN && resultCode == Codes.CATALOG_CHOOSEN) {
            // The id comes back in Catalog's intent and is used to fetch the object stored for it;
            // anything that is not a TextTemplateData is ignored.
            String parameterId = intent.getStringExtra("parameterId");
            Object test = Parameter.GetParameter(parameterId);
            if (test != null) {
                if (test instanceof TextTemplateData) {
                    String title = ((TextTemplateData) test).getTitle();

                    // append the selected template to the text
                    text.setText(text.getText() + title);
                }

            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == fabOk) {
            Intent intent = new Intent();
            intent.putExtra("text", text.getText().toString());
            setResult(RESULT_OK, intent);
            finish();
        } else if (v == buttonTemplate) {
            // The id from Parameter.SetParameter goes to Catalog together with the template type,
            // and onActivityResult reads the same id back from Catalog's answer to find the chosen
            // template.
            String parameterId = Parameter.SetParameter("texttemplate");
            Intent intent = new Intent(this, Catalog.class);
            intent.putExtra("parameterId", parameterId);
            intent.putExtra("templateType", type);
            startActivityForResult(intent, Codes.CATALOG_CHOOSEN);
        }
    }
}
