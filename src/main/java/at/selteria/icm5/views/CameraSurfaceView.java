/*
 * The camera is opened in the constructor, previewed in surfaceCreated and released in
 * surfaceDestroyed; a surface that is created again reopens it. flashOn tracks the torch state
 * that toggleFlash sets and is reset when the camera is released.
 */
package at.selteria.icm5.views;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;

/**
 * Vorschau der Kamera für CameraPreview. Die Kamera wird gleich beim Erzeugen geöffnet, damit
 * getCamera() sofort etwas liefert, und beim Verschwinden der Fläche wieder freigegeben.
 */
public class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    private Camera camera;
    private boolean flashOn = false;

    public CameraSurfaceView(Context context) {
        super(context);
        // Camera.open() opens the first back-facing camera and returns null when the device has
        // none.
        camera = Camera.open();
        getHolder().addCallback(this);
    }

    public Camera getCamera() {
        return camera;
    }

    public boolean isFlashAvailable() {
        if (camera == null) {
            return false;
        }
        // Checks for torch mode in particular, since toggleFlash switches between torch and off.
        List<String> modes = camera.getParameters().getSupportedFlashModes();
        return modes != null && modes.contains(Camera.Parameters.FLASH_MODE_TORCH);
    }

    public void toggleFlash() {
        Camera.Parameters parameters = camera.getParameters();
        flashOn = !flashOn;
        parameters.setFlashMode(flashOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Reopens the camera after an earlier surfaceDestroyed released it.
            if (camera == null) {
                camera = Camera.open();
            }
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            Log.e("ICM5", "CameraSurfaceView/surfaceCreated", e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
            // After a reopen, the next toggleFlash starts from off and turns the torch on.
            flashOn = false;
        }
    }
}
