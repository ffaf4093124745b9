/*
 * The constructor converts an Android Bitmap into one flag per dot. It scales the picture down to
 * the width limit while keeping the aspect ratio, computes a lightness per pixel with transparency
 * blended toward white, and thresholds it at 128, optionally spreading the error to neighbours.
 * getImageEscPosDataForPrinting packs eight dots per byte, the leftmost in the top bit, after the
 * raster header.
 */
package at.selteria.icm5.classes.stario;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.starmicronics.stario.StarIOPortException;

import java.io.ByteArrayOutputStream;

/**
 * Bild für den Belegdrucker: auf maxWidth Punkte verkleinert und nach der Helligkeit schwarz/weiß
 * gesetzt (mit Fehlerstreuung, wenn dithering gesetzt ist); durchsichtige Punkte bleiben weiß.
 * Ausgabe als ESC/POS-Rasterbild (GS v 0).
 */
public class StarBitmap {

    /**
     * Stay 0 and empty for a null or empty picture, which getImageEscPosDataForPrinting treats as
     * not printable.
     */
    private int width = 0;
    private int height = 0;
    private boolean[] black = new boolean[0];

    public StarBitmap(Bitmap picture, boolean dithering, int maxWidth) {
        if (picture == null || picture.getWidth() == 0 || picture.getHeight() == 0)
            return;

        Bitmap bitmap = picture;
        // Only shrinks; narrower pictures keep their size. Example: 1000x500 with maxWidth 576
        // gives 576x288, and the height never drops below 1.
        if (picture.getWidth() > maxWidth)
            bitmap = Bitmap.createScaledBitmap(picture, maxWidth, Math.max(1, picture.getHeight() * maxWidth / picture.getWidth()), true);

        width = bitmap.getWidth();
        height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        // Helligkeit 0..255, durchsichtig = weiß
        float[] light = new float[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            float l = 0.299f * Color.red(p) + 0.587f * Color.green(p) + 0.114f * Color.blue(p);
            float a = Color.alpha(p) / 255f;
            // Blends with white: a fully transparent pixel counts as 255, and a half-transparent
            // black one as 127.5, which still falls below 128.
            light[i] = l * a + 255f * (1 - a);
        }

        black = new boolean[pixels.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = y * width + x;
                black[i] = light[i] < 128;
                if (dithering) {
                    // Floyd-Steinberg
                    float error = light[i] - (black[i] ? 0 : 255);
                    // Spreads this pixel's error only to pixels not yet visited: 7/16 to the
                    // right, and 3, 5 and 1 sixteenths to the row below. This relies on the
                    // row-by-row order. Example: lightness 100 turns black with error 100, so the
                    // right neighbour gains 43.75.
                    if (x + 1 < width) light[i + 1] += error * 7 / 16;
                    if (y + 1 < height) {
                        if (x > 0) light[i + width - 1] += error * 3 / 16;
                        light[i + width] += error * 5 / 16;
                        if (x + 1 < width) light[i + width + 1] += error / 16;
                    }
                }
            }
        }
    }

    /**
     * alignment zentriert das Bild (ESC a 1) und stellt danach wieder links ein. Ein leeres Bild
     * gibt keine Daten; mit warnWhenNotDisplayAble wird dafür eine Ausnahme geworfen.
     */
    public byte[] getImageEscPosDataForPrinting(boolean warnWhenNotDisplayAble, boolean alignment) throws StarIOPortException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        if (width == 0 || height == 0) {
            if (warnWhenNotDisplayAble)
                throw new StarIOPortException("Das Bild kann nicht gedruckt werden.");
            return out.toByteArray();
        }

        // Rows are padded to whole bytes. Example: width 577 needs 73 bytes, the last one holding
        // a single dot.
        int bytesPerRow = (width + 7) / 8;

        if (alignment)
            out.write(new byte[]{0x1b, 0x61, 0x01}, 0, 3);

        // GS v 0 header: mode 0, then bytes per row and height in dots, each sent as low byte then
        // high byte.
        out.write(new byte[]{0x1d, 0x76, 0x30, 0x00,
                (byte) (bytesPerRow & 0xff), (byte) ((bytesPerRow >> 8) & 0xff),
                (byte) (height & 0xff), (byte) ((height >> 8) & 0xff)}, 0, 8);

        for (int y = 0; y < height; y++) {
            for (int b = 0; b < bytesPerRow; b++) {
                int value = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int x = b * 8 + bit;
                    // The dot at position bit within the byte goes into bit 7 - bit, so the
                    // leftmost dot is the top bit; padding dots past width stay white.
                    if (x < width && black[y * width + x])
                        value |= 0x80 >> bit;
                }
                out.write(value);
            }
        }

        // Restores left alignment so that output printed afterwards is not centred.
        if (alignment)
            out.write(new byte[]{0x1b, 0x61, 0x00}, 0, 3);

        return out.toByteArray();
    }
}
