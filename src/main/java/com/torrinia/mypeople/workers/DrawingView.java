/*
 * Draws a focus-marker icon at stored coordinates, but only after setHaveTouch has been given
 * true; otherwise every draw leaves the view empty. setHaveTouch does not invalidate the view, so
 * the caller must trigger the redraw itself.
 */
package com.torrinia.mypeople.workers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.View;

import com.torrinia.mypeople.R;

public class DrawingView extends View {
    private boolean haveTouch = false;
    private Paint paint;

    float rowX;
    float rowY;

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        // A translucent light-grey paint; when it is passed to drawBitmap, its alpha fades the
        // marker.
        paint.setColor(0xeed7d7d7);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        haveTouch = false;
    }

    public void setHaveTouch(boolean val, float rowX, float rowY) {
        this.haveTouch = val;
        this.rowX = rowX;
        this.rowY = rowY;

    }

    @Override
    public void onDraw(Canvas canvas) {
        if (haveTouch) {
            // The icon is loaded and rasterised again on every draw while the marker is shown, and
            // it is placed by its top-left corner at rowX, rowY.
            Drawable d = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_center_focus_strong_black_36dp, null);
            Bitmap centerBitmap = createBitmap(d);
            canvas.drawBitmap(centerBitmap, rowX, rowY, paint);
        }
    }

    /**
     * Renders the drawable at its intrinsic size into a new bitmap; returns null if the allocation
     * runs out of memory.
     */
    private Bitmap createBitmap(Drawable d) {
        Bitmap bitmap;
        try {

            bitmap = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            d.draw(canvas);
        } catch (OutOfMemoryError e) {
            return null;
        }

        return bitmap;
    }
}
