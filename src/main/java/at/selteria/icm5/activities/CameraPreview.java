/*
 * Shows a live camera preview with overlaid buttons to shoot a picture, then keep or retake it,
 * plus a flash toggle when the device has a flash. onCreate stores the intent parameter as the
 * static target filename on HandlePictureStorage, then checkPermission builds the screen at once
 * through init or waits for onRequestPermissionsResult. The state field drives both button
 * handlers: each click reads it, changes the button labels and flips it between preview and
 * captured. The shutter-sound MediaPlayer is created lazily in shootSound and released in
 * onDestroy.
 */
package at.selteria.icm5.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.selteria.icm5.R;
import at.selteria.icm5.base.F5BaseActivity;
import at.selteria.icm5.classes.HandlePictureStorage;
import at.selteria.icm5.functions.Parameter;
import at.selteria.icm5.views.CameraSurfaceView;

public class CameraPreview extends F5BaseActivity {
    /**
     * Request code given to requestPermissions; onRequestPermissionsResult does not compare it, so
     * any permission result leads to init or finish.
     */
    public static final int PERM_REQUEST = 0x0099;

    private Context context;

    private MediaPlayer shootMP;

    /**
     * 0 means the preview is live, so takePicture shoots and discard cancels; 1 means a picture
     * was captured, so takePicture saves and discard returns to the preview.
     */
    private int state = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        // FILENAME is a static field of HandlePictureStorage, so it is set here before init wires
        // the buttons that capture, save or discard.
        HandlePictureStorage.FILENAME = Parameter.GetParameter(getIntent()).toString();
        context = this;

        checkPermission();
    }

    private void checkPermission() {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // The answer arrives later in onRequestPermissionsResult; until then the layout holds
            // no preview and no buttons.
            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.CAMERA}, PERM_REQUEST);
        } else {
            init();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // init runs only when the permission was granted; a denial closes the screen.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            init();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Releasing the player frees its native resources; nulling it lets a later shootSound
        // create a new one.
        if (shootMP != null) {
            shootMP.release();
            shootMP = null;
        }
        super.onDestroy();
    }

    private void init() {
        final CameraSurfaceView preview = new CameraSurfaceView(this);

        FrameLayout preview_layout = (FrameLayout) findViewById(R.id.camPreview);
        preview_layout.addView(preview);

        // One LayoutParams object is shared by three layouts: full width, wrapped height, anchored
        // bottom-centre, so the buttons float over the preview.
        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        param.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

        final LinearLayout parent_final_buttons = new LinearLayout(this);
        parent_final_buttons.setLayoutParams(param);
        parent_final_buttons.setOrientation(LinearLayout.HORIZONTAL);

        final LinearLayout parent_flash_buttons = new LinearLayout(this);
        parent_flash_buttons.setLayoutParams(param);
        parent_flash_buttons.setOrientation(LinearLayout.VERTICAL);

        // Weight 1 lets each spacer take the leftover row width, pushing discard to the left edge
        // and take to the right, and the flash button to the left.
        LinearLayout.LayoutParams param_items = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);

        LinearLayout parent_flash_actual_button = new LinearLayout(this);
        parent_flash_actual_button.setLayoutParams(param);
        parent_flash_actual_button.setOrientation(LinearLayout.HORIZONTAL);

        final Button takePicture = new Button(this);
        Button discardPicture = new Button(this);
        Button btn_flash = new Button(this);

        TextView horizontalSpacer_left = new TextView(this);
        horizontalSpacer_left.setLayoutParams(param_items);

        TextView horizontalSpacer_right = new TextView(this);
        horizontalSpacer_right.setLayoutParams(param_items);

        takePicture.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_blue_nt));
        takePicture.setText(getResources().getText(R.string.cam_takepicture));
        takePicture.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        takePicture.setTextColor(Color.BLACK);
        takePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(state == 0) {
                    // Only the JPEG callback is given; the Android Camera stops its preview after
                    // takePicture, which is why the discard path must restart it.
                    preview.getCamera().takePicture(null, null, new HandlePictureStorage());
                    shootSound();

                    takePicture.setText(getResources().getText(R.string.cam_savepicture));
                    discardPicture.setText(getResources().getText(R.string.cam_discardpicture));
                    state = 1;
                } else {
                    // Second press on the same button keeps the captured picture and closes the
                    // screen.
                    HandlePictureStorage.Save();
                    ((Activity)context).finish();
                }
            }
        });

        discardPicture.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_blue_nt));
        discardPicture.setText(getResources().getText(R.string.cam_cancel));
        discardPicture.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        discardPicture.setTextColor(Color.BLACK);
        discardPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(state == 0) {
                    // Cancel before any capture discards and closes the screen.
                    HandlePictureStorage.Discard();
                    ((Activity)context).finish();
                } else {
                    // Retake: the preview was stopped by takePicture, so it is restarted before
                    // labels and state go back to 0.
                    preview.getCamera().startPreview();

                    takePicture.setText(getResources().getText(R.string.cam_takepicture));
                    discardPicture.setText(getResources().getText(R.string.cam_cancel));

                    state = 0;
                }
            }
        });

        btn_flash.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_blue_nt));
        btn_flash.setText(getResources().getText(R.string.cam_toggleflash));
        btn_flash.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        btn_flash.setTextColor(Color.BLACK);
        btn_flash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preview.toggleFlash();
            }
        });

        // A vertical column at the bottom: the optional flash row is added first so it sits above
        // the row of discard and take buttons added at the end.
        preview_layout.addView(parent_flash_buttons);

        // Without a flash the column holds only the final button row.
        if(preview.isFlashAvailable()) {
            parent_flash_buttons.addView(parent_flash_actual_button);

            parent_flash_actual_button.addView(btn_flash);
            parent_flash_actual_button.addView(horizontalSpacer_right);
        }

        parent_final_buttons.addView(discardPicture);
        parent_final_buttons.addView(horizontalSpacer_left);
        parent_final_buttons.addView(takePicture);

        parent_flash_buttons.addView(parent_final_buttons);
    }

    public void shootSound() {
        AudioManager meng = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int volume = meng.getStreamVolume( AudioManager.STREAM_NOTIFICATION);

        // A volume of 0 on the notification stream keeps the click silent; the sound is played
        // here because takePicture gets no shutter callback.
        if (volume != 0) {
            if (shootMP == null)
                shootMP = MediaPlayer.create(context, Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));

            // MediaPlayer.create returns null when the sound cannot be loaded, so the click is
            // skipped rather than failing.
            if (shootMP != null)
                shootMP.start();
        }
    }
}
