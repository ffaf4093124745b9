/*
 * Holds the JPEG bytes of the last picture in a static field shared by all instances. This lets
 * the camera callback instance and the static Save and Discard calls meet there. FILENAME must be
 * set before Save. Save and Discard both clear the picture, so a second Save writes nothing.
 */
package at.selteria.icm5.classes;

import android.hardware.Camera;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Nimmt das JPEG von Camera.takePicture entgegen und hält es, bis CameraPreview es mit Save() unter
 * FILENAME ablegt oder mit Discard() verwirft.
 */
public class HandlePictureStorage implements Camera.PictureCallback {
    public static String FILENAME = "";
    private static byte[] picture = null;

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        picture = data;
    }

    public static void Save() {
        if (picture == null || FILENAME == null || FILENAME.isEmpty()) {
            return;
        }
        try {
            File file = new File(FILENAME);
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(picture);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            Log.e("ICM5", "HandlePictureStorage/Save", e);
        }
        // Cleared even when writing failed, so the same picture is never written on a later Save.
        picture = null;
    }

    public static void Discard() {
        picture = null;
    }
}
