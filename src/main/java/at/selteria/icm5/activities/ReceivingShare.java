/*
 * Turns an image shared from another app into a new notice with that image attached, then syncs
 * the notice and closes. onCreate sends image shares to handleImageShare and only logs text
 * shares. handleImageShare resolves the shared URI to a file path with getRealPathFromURI and
 * rejects paths that isInsideAppData finds under the app's own data directory. It then saves a
 * NoticeData, copies the file under the notice's id and shows a loading animation. It chains
 * Sync.Send into UploadAttachment and finishes the activity in the inner callback, while an
 * exception in the try block is logged and ends the activity at once.
 */
package at.selteria.icm5.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import at.selteria.icm5.R;
import at.selteria.icm5.base.BaseApplication;
import at.selteria.icm5.classes.F5Return;
import at.selteria.icm5.data.NoticeData;
import at.selteria.icm5.functions.BitmapHelper;
import at.selteria.icm5.functions.CameraHelper;
import at.selteria.icm5.functions.Functions;
import at.selteria.icm5.sync.Syncer;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

public class ReceivingShare extends Activity {
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receiving_share);

        context = this;

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                Log.d("ICM5", "receiving text/plain messages is not implemented yet");
            } else if (type.startsWith("image/")) {
                handleImageShare(intent); // Handle single image being sent
            }
        }
    }

    /**
     * The notice must be saved before the copy, because the id that Save assigns names the
     * attachment file.
     */
    private void handleImageShare(Intent intent) {
        String noticeName = getResources().getText(R.string.activity_receiving_share_notice_name).toString();
        Log.d("ICM5", "received image!");
        //Block to handle the Uri for the image
        Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        // With no EXTRA_STREAM nothing is done and the activity is not finished.
        if (imageUri != null) {
            Log.d("ICM5", "path: " + imageUri);
            try {
                // Throws when the URI has no MediaStore DATA column; the catch below logs it and
                // closes the activity.
                String realPath = getRealPathFromURI(context, imageUri);
                File fileSrc = new File(realPath);
                // Files that resolve into this app's own data directory are not copied into
                // attachments; the activity just closes.
                if (isInsideAppData(fileSrc)) {
                    Log.d("ICM5", "shared image refers to application data, ignored");
                    finish();
                    return;
                }

                Calendar c = Calendar.getInstance();
                int day = c.get(Calendar.DATE);

                // The notice text is the localized name, " / ", then the current time as
                // day.month.year and 24-hour time, where kk counts hours 1–24.
                String txt = noticeName + " / " + DateFormat.format("dd.MM.yyyy kk:mm:ss", new Date().getTime());
                NoticeData notice = new NoticeData();
                notice.generateCreatedTime();
                notice.setText(txt);
                notice.setLocal(-1);
                notice.setDate(c);
                notice.Save(context);

                // getId is only meaningful after Save, which runs above.
                String ref_id = Long.toString(notice.getId());
                Log.d("ICM5", "ref_id: " + ref_id);

                String fileName = ref_id + ".jpg";

                String path = CameraHelper.getDirectory(BaseApplication.getAppContext(), "ICM5/Attachments/Notices");
                String targetPath = Functions.GenerateImagePath( path + "/" + ref_id);
                File fileDst = new File(targetPath);
                Functions.copyFileUsingFileChannels(fileSrc, fileDst);

                // The preview is decoded from the original source path, not from the copy just
                // written.
                Bitmap scaled = BitmapHelper.CompressFoto(realPath);
                scaled = BitmapHelper.Scale(scaled, 800);

                ImageView img = new ImageView(context);
                img.setScaleType(ImageView.ScaleType.FIT_START);
                img.setImageBitmap(scaled);
                img.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                ((ImageView)findViewById(R.id.loading)).setVisibility(View.VISIBLE);
                // The loading view's background must be an AnimationDrawable; any other drawable
                // throws ClassCastException here, and the catch below finishes the activity.
                final AnimationDrawable animation = (AnimationDrawable)((ImageView)findViewById(R.id.loading)).getBackground();
                animation.start();

                // The attachment upload starts only after Send reports back, so it always follows
                // the notice itself, and the activity stays on screen with the animation until
                // both have answered.
                NoticeData.Sync.Send(context, new Syncer.OnCallback() {
                    @Override
                    public void onCallback(F5Return retval) {
                        Log.d("ICM5", "return: " + retval.getResponse());

                        NoticeData.Sync.UploadAttachment(context, new Syncer.OnCallback() {
                            @Override
                            public void onCallback(F5Return retval) {
                                // The upload callback may receive null, so it is checked before
                                // use.
                                if (retval != null) {
                                    Log.d("ICM5", "return from upload: " + retval.getResponse());
                                } else {
                                    Log.d("ICM5", "return was null.");
                                }

                                // Casting context to Activity works because onCreate set it to
                                // this activity.
                                animation.stop();
                                ((Activity)context).finish();
                            }
                        });
                    }
                });
            } catch (Exception e) {
                Log.d("ICM5", "Error - Exception: " + e.getMessage() + " / stacktrace: " + e.getStackTrace());
                finish();
            }
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing, so a path that only
     * reaches the data directory indirectly still matches. Appending the separator keeps
     * "/base2/x" from matching base "/base", while "/base" itself and "/base/x" match. Both the
     * data directory and the files directory's parent are checked, and a null parent is skipped.
     * An IOException from canonicalization reaches handleImageShare's catch.
     */
    private boolean isInsideAppData(File file) throws IOException {
        String target = file.getCanonicalPath();
        File[] bases = { new File(getApplicationInfo().dataDir), getFilesDir().getParentFile() };
        for (File baseDir : bases) {
            if (baseDir == null) {
                continue;
            }
            String base = baseDir.getCanonicalPath();
            if (target.equals(base) || target.startsWith(base + File.separator)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The path comes from the MediaStore DATA column of the first row. A null cursor makes the
     * next lines throw NullPointerException, and a missing column makes getColumnIndexOrThrow
     * throw, both caught by handleImageShare; the finally block closes any cursor that was opened.
     */
    public String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.receiving_share, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without any action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
