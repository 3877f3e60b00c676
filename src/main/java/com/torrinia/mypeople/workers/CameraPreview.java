/*
 * Owns the android.hardware.Camera behind a SurfaceView, and the surface's lifecycle opens and
 * releases it. openCamera is the only place that sets cameraId and displayOrientation, and
 * getPicOriginal reuses both, so picture conversion follows whichever camera was opened last.
 * Touches set a focus area and draw a mark on the DrawingView, and the autofocus callback clears
 * the mark. setFlash needs an open camera, while the preview toggles and onTouchEvent check for
 * one.
 */
package com.torrinia.mypeople.workers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.torrinia.mypeople.interfaces.CallBackCamera;

import java.io.IOException;
import java.util.Collections;

/**
 * Live camera preview. Camera id 0 is the back camera and 1 the front. The camera opens when the
 * surface is created, not in the constructor, so the CallBackCamera gets its ready call once it
 * has views.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private Activity activity;
    private DrawingView drawingView;
    private CallBackCamera callBackCamera;
    private Camera camera;
    private int cameraId = 0;
    private int displayOrientation;

    public CameraPreview(Context context, Activity activity, DrawingView drawingView, CallBackCamera callBackCamera) {
        super(context);
        this.activity = activity;
        this.drawingView = drawingView;
        this.callBackCamera = callBackCamera;
        // Registering here lets surfaceCreated and surfaceDestroyed drive the camera, so nothing
        // opens it before the surface exists.
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Reopens the last used id, so a surface that is destroyed and recreated gets the same
        // camera back.
        openCamera(cameraId);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    private void openCamera(int id) {
        // Stored first, so changeCamera's toggle and getPicOriginal's mirroring follow this id.
        cameraId = id;
        camera = Camera.open(id);
        displayOrientation = previewOrientation(id);
        camera.setDisplayOrientation(displayOrientation);
        try {
            // If attaching the surface fails, the error is only logged and startPreview still
            // runs.
            camera.setPreviewDisplay(getHolder());
        } catch (IOException e) {
            Log.e("CameraPreview", "preview display", e);
        }
        camera.startPreview();
        // The callback comes last, once the preview is running, with this camera's parameters and
        // id.
        callBackCamera.OnCameraredy(camera.getParameters(), id);
    }

    /**
     * The turn that shows the camera's picture upright on the current display rotation.
     */
    private int previewOrientation(int id) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(id, info);
        // getRotation gives 0 to 3 quarter turns, so the product is 0, 90, 180 or 270 degrees.
        int degrees = activity.getWindowManager().getDefaultDisplay().getRotation() * 90;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front camera: the sum is negated to undo the mirror. Example: orientation 270 and
            // rotation 0 give (360 - 270 % 360) % 360 = 90.
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        // Back camera: orientation 90 on a display turned 90 gives (90 - 90 + 360) % 360 = 0. The
        // +360 keeps the value non-negative before the modulo.
        return (info.orientation - degrees + 360) % 360;
    }

    private void releaseCamera() {
        if (camera != null) {
            // The preview stops before release, and clearing the field lets later calls see that
            // no camera is held.
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * The null checks let these run while no surface exists without failing.
     */
    public void myStartPreview() {
        if (camera != null) {
            camera.startPreview();
        }
    }

    public void myStopPreview() {
        if (camera != null) {
            camera.stopPreview();
        }
    }

    public Camera getCamera() {
        return camera;
    }

    public void setFlash(String flashMode) {
        // getParameters returns a copy, so the change takes effect only when setParameters writes
        // it back.
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(flashMode);
        camera.setParameters(parameters);
    }

    /**
     * Switches between the back (0) and the front (1) camera.
     */
    public void changeCamera() {
        releaseCamera();
        // The held camera is released before the other one opens. The toggle maps 0 to 1 and any
        // other id to 0.
        openCamera(cameraId == 0 ? 1 : 0);
    }

    /**
     * Focuses on the tapped area and marks it on the DrawingView until focusing ends.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a camera the touch is not consumed and nothing is drawn.
        if (camera == null) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        Camera.Parameters parameters = camera.getParameters();
        // Devices without focus-area support skip the area but still autofocus and draw the mark.
        if (parameters.getMaxNumFocusAreas() > 0) {
            // Camera areas run from -1000 to 1000 across the preview.
            int centerX = Math.round(x / getWidth() * 2000 - 1000);
            int centerY = Math.round(y / getHeight() * 2000 - 1000);
            // Builds a 200x200 square around the tap, clamped on each side to -1000..1000, so it
            // shrinks near an edge. For example, centerX -950 gives left -1000 and right -850.
            Rect focusRect = new Rect(Math.max(centerX - 100, -1000), Math.max(centerY - 100, -1000),
                    Math.min(centerX + 100, 1000), Math.min(centerY + 100, 1000));
            // A single area with weight 1000, the top of the 1..1000 weight range.
            parameters.setFocusAreas(Collections.singletonList(new Camera.Area(focusRect, 1000)));
            camera.setParameters(parameters);
        }
        drawingView.setHaveTouch(true, x, y);
        drawingView.invalidate();
        // The mark stays until this callback arrives, whether focusing succeeded or not.
        camera.autoFocus(new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera camera) {
                drawingView.setHaveTouch(false, 0, 0);
                drawingView.invalidate();
            }
        });
        return true;
    }

    /**
     * The taken picture, turned as the preview shows it and scaled to this view's size.
     */
    public Bitmap getPicScaled(byte[] jpeg) {
        // Scaled to the view's width and height without keeping the aspect ratio, so the picture
        // may be stretched.
        return Bitmap.createScaledBitmap(getPicOriginal(jpeg), getWidth(), getHeight(), true);
    }

    /**
     * The taken picture at full size, turned as the preview shows it.
     */
    public Bitmap getPicOriginal(byte[] jpeg) {
        Bitmap picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        Matrix matrix = new Matrix();
        // The check is on the id rather than CameraInfo.facing, so only id 1 is mirrored.
        if (cameraId == 1) {
            // The front camera's preview is a mirror image.
            matrix.postScale(-1, 1);
        }
        // The rotation is applied after the mirror, using the preview's angle. For example, 90
        // turns a 640x480 JPEG into a 480x640 bitmap.
        matrix.postRotate(displayOrientation);
        return Bitmap.createBitmap(picture, 0, 0, picture.getWidth(), picture.getHeight(), matrix, true);
    }
}
