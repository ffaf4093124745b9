/*
 * Takes or picks photos for one record, named by the "module" and "refId" extras, and lists the
 * ones CameraHelper still holds locally for it. CameraHelper owns the folder, the camera or
 * gallery choice, the permission request and the result handling. This activity only forwards the
 * callbacks and redraws the list when a result was handled.
 */
package at.selteria.icm5.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.selteria.icm5.R;
import at.selteria.icm5.base.F5BaseActivity;
import at.selteria.icm5.functions.BitmapHelper;
import at.selteria.icm5.functions.CameraHelper;
import at.selteria.icm5.functions.Functions;

import java.io.File;

/**
 * Foto auf Anforderung (Push "photoRequest" mit "module" und "refId"): nimmt Fotos zu diesem
 * Datensatz auf oder wählt sie aus der Galerie und zeigt die noch nicht übertragenen. Sie liegen in
 * ICM5/Attachments/<module>/<refId>, von wo sie der UploadReceiver unter dem Modul hochlädt.
 */
public class PictureActivity extends F5BaseActivity implements View.OnClickListener {
    private CameraHelper cameraHelper;
    private LinearLayout layoutPictures;
    private TextView textNoPictures;
    private FloatingActionButton fabPicture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture);
        loadToolBar();
        getSupportActionBar().setTitle(R.string.fotos);

        layoutPictures = (LinearLayout) findViewById(R.id.layout_pictures);
        textNoPictures = (TextView) findViewById(R.id.text_no_pictures);
        fabPicture = (FloatingActionButton) findViewById(R.id.fab_picture);
        fabPicture.setOnClickListener(this);

        String module = Functions.nvl(getIntent().getStringExtra("module"));
        String refId = Functions.nvl(getIntent().getStringExtra("refId"));
        // The folder is ICM5/Attachments/ followed by the module; refId is passed to CameraHelper
        // separately.
        cameraHelper = new CameraHelper(this, "ICM5/Attachments/" + module, refId);
        loadPictures();
    }

    private void loadPictures() {
        layoutPictures.removeAllViews();
        // The hint is put back as the first child, so more than one child means at least one photo
        // was added.
        layoutPictures.addView(textNoPictures);
        for (File file : cameraHelper.getLocalPhotos()) {
            // Each file is decoded within 800 by 800 and scaled to 800. Files that give no bitmap
            // are skipped, so if every file fails, the hint stays visible.
            Bitmap bitmap = BitmapHelper.Scale(BitmapHelper.GetBitmap(file.getAbsolutePath(), 800, 800), 800);
            if (bitmap != null) {
                ImageView imageView = new ImageView(this);
                imageView.setImageBitmap(bitmap);
                imageView.setAdjustViewBounds(true);
                imageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                layoutPictures.addView(imageView);
            }
        }
        // For example, two readable photos give three children and hide the hint.
        textNoPictures.setVisibility(layoutPictures.getChildCount() > 1 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (v == fabPicture) {
            cameraHelper.chooseSource();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The list is redrawn only when handleActivityResult returns true.
        if (cameraHelper.handleActivityResult(requestCode, resultCode, data)) {
            loadPictures();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The permission answer goes to CameraHelper, which receives every camera callback in this
        // activity.
        cameraHelper.handleRequestPermissionResult(requestCode, permissions, grantResults);
    }
}
