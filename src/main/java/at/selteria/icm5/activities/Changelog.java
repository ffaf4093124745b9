package at.selteria.icm5.activities;

import android.os.Bundle;
import android.widget.TextView;

import at.selteria.icm5.R;
import at.selteria.icm5.base.F5BaseActivity;

/**
 * Zeigt die Neuerungen dieser Version (Titel und Text wie im Dialog nach einem Versionswechsel).
 */
public class Changelog extends F5BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changelog);
        loadToolBar();
        getSupportActionBar().setTitle(R.string.changelog_title);

        ((TextView) findViewById(R.id.textChangelog)).setText(R.string.changelog_text);
    }
}
