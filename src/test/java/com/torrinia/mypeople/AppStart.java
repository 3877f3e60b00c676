/*
 * Provides the launch steps the other tests share. launch resets the app's static singletons,
 * starts its content providers, builds the launcher activity through setup, then idles the main
 * looper so posted work runs before the caller continues. addCameras defines the hardware the
 * camera tests rely on, with sensor orientations that feed CameraPreview's turn. start is a manual
 * check that also renders the screen to a file.
 */
package com.torrinia.mypeople;

import android.app.Activity;
import android.content.Context;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.torrinia.mypeople.network.RestApiMAnager;
import com.torrinia.mypeople.pojo.ResultIPC;
import com.torrinia.mypeople.stubs.StubServer;
import com.torrinia.mypeople.workers.FiltersData;
import com.torrinia.mypeople.workers.MyPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ContentProviderController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

import java.io.FileOutputStream;
import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric, its host here: starts the stub server and points the app at
 * it, gives the device a back and a front camera, starts the manifest's content providers and
 * launches its launcher activity, as Android does, then
 * prints the ids of the views on screen and writes target/start.png. Run it with
 * mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The cameras are added before the launch, so they already exist when the app starts.
        addCameras();
        Activity activity = launch(new StubServer());
        View screen = activity.getWindow().getDecorView();
        printIds(screen, "");
        System.out.println("Permission asked for: "
                + String.join(", ", shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // setup has already laid out the decor view, so its size is the screen's, and NATIVE
        // graphics mode makes the drawing produce real pixels.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/start.png");
    }

    /** The device's cameras: a back one (id 0) and a front one (id 1). */
    public static void addCameras() {
        // ShadowCamera's camera list is static, so it is cleared first to leave only these two.
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // With display rotation 0, these orientations make CameraPreview turn both the back and
        // front previews by 90.
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
    }

    /** Starts the app as a user does, against the given server. */
    public static Activity launch(StubServer server) throws Exception {
        // An empty Bundle adds no extras, so the launcher intent stays as the system sends it.
        return launch(server, new Bundle()).get();
    }

    /** The same, the launcher's intent carrying the given extras, as a push notification's does. */
    public static ActivityController<? extends Activity> launch(StubServer server, Bundle extras) throws Exception {
        // Set first, so every Retrofit client the app builds during start-up uses this server.
        RestApiMAnager.baseUrl = server.url();
        // A new process: the app's singletons start anew.
        for (Class<?> singleton : new Class<?>[]{FiltersData.class, MyPreference.class, ResultIPC.class}) {
            // Only static fields whose type is exactly the class are cleared. The class's other
            // statics keep their values across launches.
            for (Field field : singleton.getDeclaredFields()) {
                if (field.getType() == singleton) {
                    field.setAccessible(true);
                    // The field is static, so set(null, ...) writes it without an instance, and
                    // setAccessible allows private fields.
                    field.set(null, null);
                }
            }
        }
        Context context = RuntimeEnvironment.getApplication();
        // The app's process starts its manifest's content providers, as Android does.
        for (ProviderInfo provider : context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            // Each provider is created by its class name, and create with the manifest's
            // ProviderInfo runs its onCreate.
            ContentProviderController.of((ContentProvider) Class.forName(provider.name).newInstance()).create(provider);
        }
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The activity class comes from resolving the launch intent, so the manifest decides which
        // one starts.
        String name = context.getPackageManager().resolveActivity(launcher, 0).activityInfo.name;
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(name).asSubclass(Activity.class), launcher.putExtras(extras)).setup();
        // Runs the messages posted to the main thread during start-up, for example callbacks that
        // RestApiMAnager's executor has already posted.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static void printIds(View view, String indent) {
        // Only shown views with an id are printed, but the children of skipped views are still
        // visited, and each level adds two spaces of indent.
        if (view.getId() != View.NO_ID && view.isShown()) {
            System.out.println(indent + view.getResources().getResourceEntryName(view.getId())
                    + " (" + view.getClass().getSimpleName() + ")");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printIds(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
