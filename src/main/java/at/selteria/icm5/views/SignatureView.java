/*
 * Captures a finger-drawn signature as one Path drawn with black, round, 5-pixel strokes. Touch
 * events extend the path and mark it drawn, and onDraw paints it over the view's white background.
 * The save methods render the same path into a new bitmap and compress it to the file: PNG when
 * the name ends in .png in any case, JPEG otherwise.
 */
package at.selteria.icm5.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Fläche für eine Unterschrift mit dem Finger; speichert sie als Bild (JPEG oder PNG nach Endung).
 */
public class SignatureView extends View {

    private final Path path = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Set on the first MOVE or UP, so a bare tap (DOWN then UP) already counts as drawn; only
     * clearSignature resets it.
     */
    private boolean drawed = false;

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(5f);
        setBackgroundColor(Color.WHITE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            path.moveTo(event.getX(), event.getY());
        } else if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_UP) {
            path.lineTo(event.getX(), event.getY());
            drawed = true;
        } else {
            return false;
        }
        invalidate();
        return true;
    }

    public boolean isDrawed() {
        return drawed;
    }

    public void clearSignature() {
        path.reset();
        drawed = false;
        invalidate();
    }

    public Bitmap getBitmap() {
        // Sizes are clamped to 1 because createBitmap rejects a zero width or height, as before
        // layout; the view's white background is not drawn into this bitmap, so it is filled white
        // first.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawPath(path, paint);
        return bitmap;
    }

    public void saveToImageWithException(String filePath) throws Exception {
        File file = new File(filePath);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        try {
            // The quality 90 only affects JPEG, since PNG is lossless; the finally block closes
            // the stream even when compress throws.
            getBitmap().compress(filePath.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
        }
    }

    public boolean saveToImage(String filePath) {
        try {
            saveToImageWithException(filePath);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
