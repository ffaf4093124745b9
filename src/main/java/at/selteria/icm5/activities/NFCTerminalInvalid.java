/*
 * Shows the id of a scanned card that matched no tag, then closes itself after a timeout read from
 * the profile. onCreate posts the delayed close, and onDestroy withdraws it.
 */
package at.selteria.icm5.activities;

import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import at.selteria.icm5.R;
import at.selteria.icm5.base.F5BaseActivity;
import at.selteria.icm5.data.ProfileKeyData;
import at.selteria.icm5.functions.Parameter;
import at.selteria.icm5.global.Defaults;

/**
 * Meldung "ungültige Karte" für eine Karten-Id, die keinem Tag zugeordnet ist; schließt sich nach
 * der NFC-Schließzeit (MOBP_NFC_CLOSETIMEOUT) von selbst.
 */
public class NFCTerminalInvalid extends F5BaseActivity {

    /**
     * This handler posts the delayed close. close is kept as a field so that onDestroy can remove
     * exactly this callback.
     */
    private final Handler handler = new Handler();
    private final Runnable close = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Switches off the opening animation; the call comes before super.onCreate.
        overridePendingTransition(0, 0);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nfcterminalinvalid);

        Object tagId = Parameter.GetParameter(getIntent());
        ((TextView) findViewById(R.id.text_tagid)).setText(tagId != null ? tagId.toString() : "");

        // The timeout is in seconds. Multiplying by 1000L keeps the millisecond value a long, so 5
        // gives a delay of 5000 ms.
        int seconds = ProfileKeyData.GetIntValue(this, "MOBP_NFC_CLOSETIMEOUT", Defaults.NFC_CLOSE_TIMEOUT);
        handler.postDelayed(close, seconds * 1000L);
    }

    @Override
    protected void onDestroy() {
        // Drops a close that is still pending, so finish is not posted to an activity the user has
        // already left, for example with Back.
        handler.removeCallbacks(close);
        super.onDestroy();
    }
}
