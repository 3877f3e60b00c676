/*
 * Robolectric shadows and helpers that play the device and its user for the app's tests.
 * DeviceCamera and DeviceMedia replace Camera.open, Camera.takePicture and MediaStore's getBitmap.
 * The static fields picture and backFlash are read by the shadows at the moment the app opens the
 * camera or takes a picture, so tests must set them before that. launchWithCamera chains
 * AppStart.launch, answerPermissions and createSurface in that order. Every helper that makes the
 * app react ends by running the main looper, so the app's posted work is done before the test
 * checks it.
 */
package com.torrinia.mypeople;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrinia.mypeople.stubs.StubServer;
import com.torrinia.mypeople.workers.CameraPreview;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the device and its user give the app in the tests: a back camera with auto, on, off and
 * torch flash and a front one with off and torch, the JPEG a taken picture gives, permission
 * answers, the preview's surface, taps, and the main looper run until an answer has come.
 */
public class Device {
    /** The JPEG bytes the camera gives for the next picture. */
    public static byte[] picture;
    /** The back camera's flash mode when it opens. */
    public static String backFlash = "auto";

    /**
     * Shadow of android.hardware.Camera; what it does not override keeps ShadowCamera's behaviour.
     */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera {
        /**
         * Robolectric fills this with the Camera the shadow belongs to, so takePicture can hand
         * the real object to the callback.
         */
        @RealObject
        private Camera camera;

        @Implementation
        protected static Camera open(int cameraId) {
            // Gets ShadowCamera's camera for the id, then sets flash and focus support on its
            // parameters. Id 0 gets the four back-camera flash modes; every other id gets only off
            // and torch.
            Camera camera = ShadowCamera.open(cameraId);
            Camera.Parameters parameters = camera.getParameters();
            ShadowParameters shadow = Shadow.extract(parameters);
            shadow.setSupportedFlashModes(cameraId == 0
                    ? new String[]{"auto", "on", "off", "torch"} : new String[]{"off", "torch"});
            shadow.setMaxNumFocusAreas(1);
            // The back camera starts in whatever mode backFlash holds when open runs, so a test
            // that changes backFlash afterwards affects only the next open. Any other camera
            // always starts with its flash off.
            parameters.setFlashMode(cameraId == 0 ? backFlash : "off");
            return camera;
        }

        @Override
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // Ignores the shutter and raw callbacks and calls the JPEG callback at once on the
            // calling thread. If picture is still null, the app receives null.
            jpeg.onPictureTaken(picture, camera);
        }
    }

    /** The device's media store decodes the picked image, as Android's getBitmap does. */
    @Implements(MediaStore.Images.Media.class)
    public static class DeviceMedia {
        /**
         * The stream is closed when the method returns, even if decoding throws. Bytes that
         * BitmapFactory cannot decode give null rather than an exception.
         */
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri image) throws IOException {
            try (InputStream in = resolver.openInputStream(image)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    /**
     * Builds a one-colour image of the given size and compresses it to JPEG at quality 90. For
     * example, jpeg(64, 48, Color.GREEN) gives a 64-wide, 48-high green photo. JPEG is lossy, so
     * decoded pixels are only near the colour, which is why callers compare with a tolerance.
     */
    public static byte[] jpeg(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** The user's answer to the app's last permission request, delivered as Android does. */
    public static void answerPermissions(Activity activity, boolean grant) {
        // The app must already have asked for permissions; with no request recorded, request is
        // null and the next line throws.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        // 0 and -1 are PackageManager's PERMISSION_GRANTED and PERMISSION_DENIED. Every permission
        // in the request gets the same answer.
        Arrays.fill(results, grant ? 0 : -1);
        if (grant) {
            // Only a grant is recorded in the application, so later permission checks see it. A
            // denial leaves the stored permissions unchanged.
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        // Activity routes a result whose "who" starts with "@android:requestPermissions:" to
        // onRequestPermissionsResult, reading the names and results from these two extras.
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:",
                request.requestCode, Activity.RESULT_OK, answer);
        idle();
    }

    /** Launches the app, grants the camera and creates the preview's surface. */
    public static ActivityController<? extends Activity> launchWithCamera(StubServer server) throws Exception {
        ActivityController<? extends Activity> controller = AppStart.launch(server, new Bundle());
        answerPermissions(controller.get(), true);
        // The camera permission is granted before the surface is created.
        createSurface(controller.get());
        return controller;
    }

    /** Creates the surface of the camera preview in preview_layout, as the window does. */
    public static CameraPreview createSurface(Activity activity) {
        ViewGroup previewLayout = activity.findViewById(R.id.preview_layout);
        // Expects the CameraPreview to be the first child of preview_layout; any other view there
        // makes the cast throw.
        CameraPreview preview = (CameraPreview) previewLayout.getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(preview)).getFakeSurfaceHolder();
        // Iterates over a copy, so a callback may add or remove callbacks on the holder without
        // breaking the loop. Only surfaceCreated is called; surfaceChanged never is.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        idle();
        return preview;
    }

    public static ShadowCamera camera(CameraPreview preview) {
        return Shadow.extract(preview.getCamera());
    }

    /** The next activity of the given class that the app started. */
    public static Intent started(Activity activity, Class<?> target) {
        Intent intent;
        // Pops started intents until one names the target class, so the intents skipped along the
        // way are consumed. If none matches, intent becomes null and getComponent throws; an
        // intent without a component throws too.
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (!target.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    /** A finger's tap at (x, y) of the view. */
    public static void tap(View view, float x, float y) {
        // Both events share the same down time, and the up event comes 50 ms later, well under the
        // long-press timeout, so the view treats it as a click.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The view posts its click after ACTION_UP, so the looper is run 500 ms on to deliver it
        // and the work it starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    public static void tap(View view) {
        // Taps the centre in view coordinates. For a view that is not laid out, this is (0, 0).
        tap(view, view.getWidth() / 2f, view.getHeight() / 2f);
    }

    /** Runs the main looper a few frames on. */
    public static void idle() {
        // Moves the paused main looper's clock 100 ms ahead, running every message due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Runs the main looper until the condition holds, as answers from the server come in. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each round sleeps 20 ms of real time so the server and background threads can progress,
        // then runs 100 ms of looper time to deliver their results. With 500 rounds, the wait
        // lasts at least 10 s of real time.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue("the awaited answer never came", condition.getAsBoolean());
    }

    /** The resource a drawable was loaded from. */
    public static int resource(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    /** The title and message of the dialog on screen, or null when none shows. */
    public static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        // Looks for appcompat's title view and the platform message view. A dialog that lacks
        // either throws. When one is empty, trim drops the joining space, so a dialog with no
        // title and "No connection" gives "No connection".
        TextView title = dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        TextView message = dialog.findViewById(android.R.id.message);
        return (title.getText() + " " + message.getText()).trim();
    }
}
