/*
 * Idle screen for NFC time recording that shows a clock and passes each scanned card to
 * NFCRedirect. The clock runnable reposts itself every second while the activity is resumed, and
 * onPause removes it. NFC foreground dispatch uses the same resume and pause pairing. Profile keys
 * decide whether the screen stays on and whether a background sync alarm is set.
 */
package at.selteria.icm5.activities;

import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.TextView;

import at.selteria.icm5.R;
import at.selteria.icm5.base.F5DrawerActivity;
import at.selteria.icm5.data.ProfileKeyData;
import at.selteria.icm5.functions.DF;
import at.selteria.icm5.functions.Functions;
import at.selteria.icm5.receivers.TerminalSyncAlarmReceiver;

/**
 * Modul "nfcterminal": Wartebildschirm der NFC-Zeiterfassung mit Uhrzeit. Eine gelesene Karte geht
 * an NFCRedirect (Synchronisation, Tag auflösen, Mitarbeiter-Buchung oder "ungültige Karte").
 * Mit MOBP_TERMINAL_SYNC_BGMIN wird im Hintergrund in diesem Abstand synchronisiert.
 */
public class NFCTerminal extends F5DrawerActivity {

    private NfcAdapter nfcAdapter;
    private PendingIntent pendingIntent;
    private TextView textTime, textDate;
    /**
     * Created on the main thread along with the activity, so the clock's view updates run on the
     * UI thread.
     */
    private final Handler handler = new Handler();

    private final Runnable clock = new Runnable() {
        @Override
        public void run() {
            textTime.setText(DF.CalendarToString("HH:mm"));
            textDate.setText(DF.CalendarToString("EEEE, dd.MM.yyyy"));
            // Reposting keeps the loop running; only removeCallbacks in onPause stops it.
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setModule("nfcterminal");
        Functions.setSharedString(this, "LastModule", "nfcterminal");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nfcterminal);
        loadDrawerToggle("nfcterminal");

        textTime = (TextView) findViewById(R.id.text_time);
        textDate = (TextView) findViewById(R.id.text_date);

        // The screen is kept on only when the MOBP_TERMINAL profile key is set.
        if (ProfileKeyData.IsKeySet(this, "MOBP_TERMINAL"))
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Minutes between background syncs; a missing key gives 0 and sets no alarm, and each
        // onCreate sets the alarm again.
        int bgMin = ProfileKeyData.GetIntValue(this, "MOBP_TERMINAL_SYNC_BGMIN", 0);
        if (bgMin > 0)
            new TerminalSyncAlarmReceiver().setAlarm(this, bgMin);

        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter != null)
            pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posting at once shows the time without waiting a second for the first tick.
        handler.post(clock);
        if (nfcAdapter != null)
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(clock);
        if (nfcAdapter != null)
            nfcAdapter.disableForegroundDispatch(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String tagId = Functions.ResolveNFCIntent(intent);
        // The terminal passes only the tag id, as extra "TAGID"; all handling of the card happens
        // in NFCRedirect.
        if (tagId != null && !tagId.isEmpty()) {
            Intent redirect = new Intent(this, NFCRedirect.class);
            redirect.putExtra("TAGID", tagId);
            startActivity(redirect);
        }
    }
}
