/*
 * Puts a title overlay and a label overlay onto a photo. setFiltersToBitmap first stores a padding
 * value in a shared static field, based on the display's horizontal dpi. It then unwraps both
 * drawables to bitmaps and hands them to drawBitmapOnBitmap. That method scales each overlay by
 * the share of the on-screen view it covers, applied to the photo's pixel size. It centres the
 * title near the top and the label on the bottom edge. Because the padding is static, a direct
 * call to drawBitmapOnBitmap uses whatever the last setFiltersToBitmap stored, or 0 if none.
 */
package com.torrinia.mypeople.workers;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import java.io.ByteArrayOutputStream;

public class AddFiltersToPhotoBuilder {
    static int scaleSizePadding = 0;

    public static Bitmap setFiltersToBitmap(Drawable drawableTitle, Drawable drawableLabel, Bitmap originalPhoto, int w, int h, Activity context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // DENSITY_DEFAULT is 160, so 8 is scaled by xdpi/160; for example, an xdpi of 320 gives 16
        // px.
        scaleSizePadding = Math.round(8f * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
        Bitmap drawTitle = drawableToBitmap(drawableTitle);
        Bitmap drawLabel = drawableToBitmap(drawableLabel);
        return drawBitmapOnBitmap(drawTitle, drawLabel, originalPhoto, w, h);
    }

    /**
     * Converts the screen-space padding into photo pixels by the ratio of photo height to view
     * height; it multiplies before the integer division, so 16 * 3000 / 1500 = 32; a viewH of 0
     * throws ArithmeticException.
     */
    public static int getPading(int scaleSizePadding, int heigtImage, int viewH) {
        return scaleSizePadding * heigtImage / viewH;
    }

    public static Bitmap drawBitmapOnBitmap(Bitmap filterTitle, Bitmap filterLabel, Bitmap originBitmap, int w, int h) {

        ByteArrayOutputStream blob = new ByteArrayOutputStream();

        // A blank bitmap of the photo's size and config goes through a JPEG encode and decode, and
        // the copy below makes it mutable ARGB_8888, since a Canvas can only draw into a mutable
        // bitmap.
        Bitmap.createBitmap(originBitmap.getWidth(), originBitmap.getHeight(), originBitmap.getConfig()).
                compress(Bitmap.CompressFormat.JPEG, 100, blob);

        Bitmap bmOverlay = BitmapFactory.decodeByteArray(blob.toByteArray(), 0, blob.size());
        Bitmap bmOverlayMut = bmOverlay.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(bmOverlayMut);

        //размеры оригинала в пикселях
        int oW = originBitmap.getWidth();
        int oH = originBitmap.getHeight();
        //рамзеры большого фрейма экрана
        double fW = filterTitle.getWidth();
        double fH = filterTitle.getHeight();
        //размеры маленьго фрейма
        double fWL = filterLabel.getWidth();
        double fHL = filterLabel.getHeight();
        //размеры экрана
        double screenW = w;
        double screenH = h;
        //формируем пропорции для холста
        double kofW = (fW / screenW);
        double rezW = (kofW * oW);
        double kofH = (fH / screenH);
        double rezH = (kofH * oH);
        //для ластдроу
        double kofWL = (fWL / screenW);
        double rezWL = (kofWL * oW);
        double kofHL = (fHL / screenH);
        double rezHL = (kofHL * oH);

        Bitmap newSizeBitmap = Bitmap.createScaledBitmap(filterTitle, (int) rezW, (int) rezH, false);
        Bitmap newSizeBitmapLabel = Bitmap.createScaledBitmap(filterLabel, (int) rezWL, (int) rezHL, false);

        // The photo is drawn first, unscaled at the origin, so both overlays land on top of it;
        // the title sits at the converted padding from the top, and the label is flush with the
        // bottom edge.
        canvas.drawBitmap(originBitmap, new Matrix(), null);
        canvas.drawBitmap(newSizeBitmap, ((canvas.getWidth() - newSizeBitmap.getWidth()) / 2), getPading(scaleSizePadding, oH, h), null);
        canvas.drawBitmap(newSizeBitmapLabel, ((canvas.getWidth() - newSizeBitmapLabel.getWidth()) / 2), canvas.getHeight() - newSizeBitmapLabel.getHeight(), null);
        return bmOverlayMut;
    }

    /**
     * Works only for a BitmapDrawable; any other Drawable type throws ClassCastException.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        return ((BitmapDrawable) drawable).getBitmap();
    }
}
