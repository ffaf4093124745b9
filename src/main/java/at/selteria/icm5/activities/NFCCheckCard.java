/*
 * Handles a scanned NFC tag: it reads the tag id, keeps the screen awake behind a loading
 * animation, then moves on to the next screen. onCreate finishes at once when no user hash is
 * stored. Otherwise it sets up globals and the wake lock, and resolveIntent and nextStep decide
 * whether the shared close runnable is posted at once or after a delay. close releases the wake
 * lock, opens the terminal screen or MyICM depending on the profile, and finishes. The back key
 * posts the same runnable.
 */
package at.selteria.icm5.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import at.selteria.icm5.R;
import at.selteria.icm5.base.F5BaseActivity;
import at.selteria.icm5.data.ProfileKeyData;
import at.selteria.icm5.functions.Functions;
import at.selteria.icm5.global.Globals;

public class NFCCheckCard extends F5BaseActivity {

    private PowerManager.WakeLock wakelock;
    private Context context;
    /**
     * Hex string of the tag's id bytes, set by resolveIntent. It stays null when no tag action was
     * recognised.
     */
    private String tagId;
    private TextView text;

   private static final int TIMEOUT_OK = 1;
   private static final int TIMEOUT_ERROR = 10;
   private AnimationDrawable animation = null;

    /**
     * onCreate Methode .. überschrieben
     */
     @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("ICM5", "NFCCheckCard/onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nfccheckcard);

        context = this;

        String icmHash = Functions.getSharedUserHash(this);
        if (!icmHash.equalsIgnoreCase("")) {
            if (Globals.Uninitialized()) {
                Globals.init(this.context);
            }

            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // Full wake lock that also wakes the device, so the screen turns on when a tag is
            // scanned. It is released only in close.
            this.wakelock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "icm5");
            this.wakelock.acquire();

            Globals.setHash(icmHash);

            this.text = (TextView) this.findViewById(R.id.text_validating);

            ImageView imageView = (ImageView) findViewById(R.id.loadingImage);
            this.animation = (AnimationDrawable) imageView.getBackground();
            animation.start();

            // nextStep runs only for a recognised tag action. Otherwise resolveIntent has already
            // scheduled the delayed close.
            if (this.resolveIntent(getIntent())) {
                this.nextStep();
            }
        } else {
            this.finish();
        }
    }

    /**
     * A missing tag id or a missing user hash schedules the delayed close here. A valid tag posts
     * the close at once.
     */
    protected void nextStep() {
        if (this.tagId == null || this.tagId.equals("")) {
            this.closeNotOk();
        } else {
            String icmHash = Functions.getSharedUserHash(this);
            if (icmHash.equalsIgnoreCase("")) {
                this.closeNotOk();
            } else {
                this.handler.post(this.close);
            }
        }
    }
 	/**
	 * Falls der Benutzer zurück drückt, soll es genauso funktionieren wie der Ending-Timer.
	 */
	@Override
	public void onBackPressed() {
		this.handler.postDelayed(this.close, 0);
	}
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key is consumed and closes through the same runnable, so the wake lock is
            // released and the next screen still opens.
            this.handler.postDelayed(this.close, 0);
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
 	protected void closeNotOk() {
 		animation.stop();
		// TIMEOUT_OK * 20000 gives a delay of 20000 ms, and the stopped animation stays on screen
		// until close runs.
		this.handler.postDelayed(this.close, TIMEOUT_OK * 20000);
	}
 	/**
	 * Handler (Runnable), um die Activity zu schließen und
	 * ggf. das Folgemodul zu starten.
	 */
	private Handler handler = new Handler();
	private Runnable close = new Runnable() {
		public void run() {
			// For example, if back is pressed while the 20 s close from closeNotOk is pending,
			// that delayed run is dropped, so close runs only once.
			handler.removeCallbacks(this);
			try {
				// Pending closes are removed above. A failed release is logged so that
				// navigation still happens.
				wakelock.release();
			} catch (Exception ex) {
              Log.e("ICM5", "NFCCheckCard/close", ex);
			}

			// Terminal profiles go to NFCTerminal. Otherwise MyICM opens only if the profile lists
			// the myicm module. With neither, the activity just finishes.
			if (ProfileKeyData.Get(context, Globals.getProfileId(), "MOBP_TERMINAL").isChecked()) {
				Intent main = new Intent(context, NFCTerminal.class);
				main.setAction(Intent.ACTION_MAIN);
				main.addCategory(Intent.CATEGORY_LAUNCHER);
				startActivity(main);
			} else {
				if (ProfileKeyData.GetModules(context, Globals.getProfileId()).contains("myicm")) {
					Intent main = new Intent(context, MyICM.class);
					main.setAction(Intent.ACTION_MAIN);
					main.addCategory(Intent.CATEGORY_LAUNCHER);
					startActivity(main);
				}
			}
			((Activity) context).finish();
		}
	};

    /**
     * Tag-Id aus dem NFC-Intent ermitteln.
     */
    protected boolean resolveIntent(Intent intent) {
        try {
            String action = intent.getAction();
            // A tag-discovered intent carries the id bytes directly as an extra. A tech-discovered
            // intent carries the Tag object, whose getId supplies them.
            if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
                // 1) Tag Id ermitteln
                byte[] tagId = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);

                String hash = Functions.ByteArrayToHexString(tagId);
                this.tagId = hash;
                return true;
            } else if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
                Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                byte[] tagId = tag.getId();
                String hash = Functions.ByteArrayToHexString(tagId);
                this.tagId = hash;
                return true;
            } else {
                this.closeNotOk();
                return false;
            }
        } catch (Exception ex) {
            Log.e("ICM5", "NFCCheckCard/resolveIntent", ex);
            // Any failure, such as a tech intent without a tag, leads to the delayed close and a
            // false result, so nextStep is skipped.
            this.closeNotOk();
        }
        return false;
    }
}
