/*
 * Hosts CheckpointFragment for one checkpoint and turns the fragment's callbacks into a result for
 * the calling activity. A quality choice is only stored; it is sent with FM_QUALITY_CHANGED when
 * the user goes back through home or the back key. Asking for the next item returns FM_NEXT at
 * once. Photos go through a CameraHelper, and the activity forwards permission and activity
 * results to it. The quality state and the photo's checkpoint are saved across recreation so a
 * pending result still arrives.
 */
package at.selteria.icm5.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MenuItem;

import at.selteria.icm5.R;
import at.selteria.icm5.functions.CameraHelper;
import at.selteria.icm5.global.Codes;

public class Checkpoint extends FragmentActivity {
    /**
     * Either newly created or found again in the container after recreation; callbacks are
     * attached to it in both cases.
     */
    private CheckpointFragment fragment;
    private Context context;

    /**
     * Set by a quality choice or an archive callback and returned by back() and only when
     * changedQuality is true.
     */
    private long actualCheckpointId;
    private long targetQualityId;
    private long realQualityId;
    private CameraHelper cameraHelper;
    // The checkpoint of the latest photo, so a recreated activity can take the photo's result.
    private long photoCheckpointId;

    /**
     * Set only by onQualitySelected; it decides whether back() sets a result and whether the back
     * key is handled here.
     */
    private boolean changedQuality;

    public Checkpoint() {
        changedQuality = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before the fragment is added to checkpoint_detail_container.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkpoint);
        context = this;

        // savedInstanceState is non-null when there is fragment state
        // saved from previous configurations of this activity
        // (e.g. when rotating the screen from portrait to landscape).
        // In this case, the fragment will automatically be re-added
        // to its container so we don't need to manually add it.
        // For more information, see the Fragments API guide at:
        //
        // http://developer.android.com/guide/components/fragments.html
        //
        if (savedInstanceState == null) {
            // Create the detail fragment and add it to the activity
            // using a fragment transaction.
            Bundle arguments = new Bundle();
            // Without the extra the fragment receives checkpoint id 0.
            arguments.putLong("checkpoint_id",
                getIntent().getLongExtra("checkpoint_id", 0L));
            fragment = new CheckpointFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                .add(R.id.checkpoint_detail_container, fragment)
                .commit();
        } else {
            // After recreation the fragment is taken from the container and the quality fields
            // come back from the saved state.
            fragment = (CheckpointFragment) getSupportFragmentManager()
                .findFragmentById(R.id.checkpoint_detail_container);
            changedQuality = savedInstanceState.getBoolean("changedQuality");
            actualCheckpointId = savedInstanceState.getLong("actualCheckpointId");
            targetQualityId = savedInstanceState.getLong("targetQualityId");
            realQualityId = savedInstanceState.getLong("realQualityId");
            // The key is saved only while a CameraHelper exists; rebuilding the helper with the
            // same folder and checkpoint name lets onActivityResult deliver the photo.
            if (savedInstanceState.containsKey("photoCheckpointId")) {
                photoCheckpointId = savedInstanceState.getLong("photoCheckpointId");
                cameraHelper = new CameraHelper(context, "ICM5/Images/Checkpoints", String.valueOf(photoCheckpointId));
            }
        }
            // The fragment field and its callbacks are assigned both when the fragment is
            // created and when it is re-added after recreation.
            fragment.setInActivity();

            // Each callback either returns a result at once or updates fields that back() and
            // onSaveInstanceState use.
            fragment.setCallbacks(new CheckpointFragment.Callbacks() {
                @Override
                public void onNextItem(long id) {
                    // Moving to the next item ends this screen with FM_NEXT and the given id, even
                    // when a quality change is pending.
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("actualCheckpointId", id);
                    setResult(Codes.FM_NEXT, returnIntent);
                    finish();
                }

                @Override
                public void onQualitySelected(long elementId, long targetQualityId, long realQualityId) {
                    // Only stores the choice; the result is built in back().
                    actualCheckpointId = elementId;
                    Checkpoint.this.targetQualityId = targetQualityId;
                    Checkpoint.this.realQualityId = realQualityId;
                    changedQuality = true;
                }

                @Override
                public void onCheckpointArchive(long elementId) {
                    // Updates the id but leaves changedQuality unset, so an archive alone produces
                    // no result.
                    actualCheckpointId = elementId;
                }

                @Override
                public void onTakePhoto(long checkpointId) {
                    // Recorded so onSaveInstanceState can save it and a recreated activity can
                    // rebuild the helper.
                    photoCheckpointId = checkpointId;
                    cameraHelper = new CameraHelper(context, "ICM5/Images/Checkpoints", String.valueOf(checkpointId));
                    cameraHelper.takePhoto();
                }
            });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("changedQuality", changedQuality);
        outState.putLong("actualCheckpointId", actualCheckpointId);
        outState.putLong("targetQualityId", targetQualityId);
        outState.putLong("realQualityId", realQualityId);
        // Saving the photo id only when a helper exists lets onCreate use the key's presence to
        // decide whether to rebuild the helper.
        if (cameraHelper != null) outState.putLong("photoCheckpointId", photoCheckpointId);
    }

    private void back() {
        // Without a quality change no result is set, so the caller gets the default cancelled
        // result.
        if (changedQuality) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("actualCheckpointId", actualCheckpointId);
            returnIntent.putExtra("targetQualityId", targetQualityId);
            returnIntent.putExtra("realQualityId", realQualityId);
            setResult(Codes.FM_QUALITY_CHANGED, returnIntent);
        }
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            back();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key 4 is the back key; it is handled here only after a quality change, otherwise the
        // default back handling runs.
        if (keyCode == 4) { // Back
            if (changedQuality) { // only if we made a change
                back();
                return false;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // No helper exists before the first photo request, so results arriving earlier are
        // ignored.
        if (cameraHelper != null) {
            cameraHelper.handleRequestPermissionResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);

        // Forwarded only while a helper exists, which onCreate also restores after recreation.
        if (cameraHelper != null) {
            cameraHelper.handleActivityResult(requestCode, resultCode, result);
        }
    }
}
