package at.selteria.icm5.functions;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.util.Log;

import java.io.FileOutputStream;

/**
 * Laden, Verkleinern und Komprimieren von Fotos.
 */
public class BitmapHelper {
    /**
     * Längere Seite eines komprimierten Fotos in Pixeln.
     */
    private static final int MAX_SIZE = 1600;

    /**
     * Beim Neuschreiben gehen die EXIF-Daten verloren; diese werden danach wieder gesetzt.
     */
    private static final String[] EXIF_TAGS = {ExifInterface.TAG_DATETIME, ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF,
            ExifInterface.TAG_GPS_LONGITUDE, ExifInterface.TAG_GPS_LONGITUDE_REF, ExifInterface.TAG_IMAGE_DESCRIPTION, ExifInterface.TAG_USER_COMMENT};

    /**
     * Liest das Foto höchstens MAX_SIZE groß ein, die Datei bleibt unverändert. null, wenn es sich
     * nicht lesen lässt.
     */
    public static Bitmap CompressFoto(String path) {
        return Scale(GetBitmap(path, MAX_SIZE, MAX_SIZE), MAX_SIZE);
    }

    /**
     * Verkleinert das Foto auf höchstens MAX_SIZE und schreibt es als JPEG mit der Qualität quality
     * (0-100) in dieselbe Datei zurück.
     */
    public static Bitmap CompressFoto(String path, int quality) {
        Bitmap bitmap = Scale(GetBitmap(path, MAX_SIZE, MAX_SIZE), MAX_SIZE);
        if (bitmap != null) {
            Write(bitmap, path, quality);
        }
        return bitmap;
    }

    /**
     * Liest das Bild mit der größten Verkleinerung (Zweierpotenz) ein, bei der es noch mindestens
     * width x height groß ist.
     */
    public static Bitmap GetBitmap(String path, int width, int height) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return null;
            }
            int sample = 1;
            while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
                sample *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sample;
            return BitmapFactory.decodeFile(path, options);
        } catch (Exception e) {
            Log.e("ICM5", "BitmapHelper/GetBitmap", e);
            return null;
        }
    }

    /**
     * Skaliert so, dass die längere Seite höchstens size ist; kleinere Bilder bleiben, wie sie sind.
     */
    public static Bitmap Scale(Bitmap bitmap, int size) {
        if (bitmap == null) {
            return null;
        }
        int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longer <= size) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() * size / longer), Math.max(1, bitmap.getHeight() * size / longer), true);
    }

    /**
     * Schreibt Datum und Uhrzeit der Aufnahme rechts unten ins Foto.
     */
    public static void addTimestamp(Context context, String path) {
        Bitmap source = BitmapFactory.decodeFile(path);
        if (source == null) {
            return;
        }
        Bitmap bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(Math.max(16, bitmap.getWidth() / 25));
        paint.setColor(Color.YELLOW);
        paint.setShadowLayer(2f, 1f, 1f, Color.BLACK);
        paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(DF.CalendarToString("dd.MM.yyyy HH:mm"), bitmap.getWidth() - paint.getTextSize() / 2, bitmap.getHeight() - paint.getTextSize() / 2, paint);
        Write(bitmap, path, 90);
    }

    private static void Write(Bitmap bitmap, String path, int quality) {
        try {
            ExifInterface exif = new ExifInterface(path);
            FileOutputStream out = new FileOutputStream(path);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            } finally {
                out.close();
            }
            ExifInterface rewritten = new ExifInterface(path);
            for (String tag : EXIF_TAGS) {
                if (exif.getAttribute(tag) != null) {
                    rewritten.setAttribute(tag, exif.getAttribute(tag));
                }
            }
            rewritten.saveAttributes();
        } catch (Exception e) {
            Log.e("ICM5", "BitmapHelper/Write", e);
        }
    }
}
