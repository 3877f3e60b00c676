/*
 * Exercises the camera screen under Robolectric's native graphics. Each test adds the back and
 * front cameras, starts a StubServer and launches the app, then acts through taps. It asserts on
 * drawable resource ids, shadow camera state, the type of the tabs fragment and pixel colours.
 * Helpers in Device grant or deny the camera, create the preview's surface, tap views and produce
 * the JPEG bytes the camera returns. FiltersData holds each page's filter state, which several
 * tests read back, and colour checks allow a tolerance because JPEG encoding shifts colours.
 */
package com.torrinia.mypeople;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.torrinia.mypeople.adapters.ViewPagerCarouselAdapter;
import com.torrinia.mypeople.fragments.MainTabsFragment;
import com.torrinia.mypeople.fragments.MinorTabsFragment;
import com.torrinia.mypeople.stubs.StubServer;
import com.torrinia.mypeople.workers.CameraPreview;
import com.torrinia.mypeople.workers.FiltersData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The camera screen, started from the launcher. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraScreenTest {
    private StubServer server;
    private Activity activity;

    @Before
    public void start() throws Exception {
        // Cameras are registered before every launch, and each test gets its own server, which is
        // stopped afterwards.
        AppStart.addCameras();
        server = new StubServer();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Launches the app, grants the camera and creates the preview's surface. */
    private CameraPreview launchWithCamera() throws Exception {
        activity = Device.launchWithCamera(server).get();
        // The preview is the first child of preview_layout, which stays empty until the camera is
        // granted and the surface is created.
        return (CameraPreview) ((ViewGroup) activity.findViewById(R.id.preview_layout)).getChildAt(0);
    }

    private Fragment tabs() {
        // The fragment in the tabs container shows which tab set is active: main tabs with the
        // live preview, or minor tabs after a photo or a pick.
        return ((AppCompatActivity) activity).getSupportFragmentManager().findFragmentById(R.id.fragment_tabs_container);
    }

    private View shownPage() {
        ViewPager pager = activity.findViewById(R.id.vp_carousel);
        // The shown page is taken from the adapter at the pager's current index.
        return ((ViewPagerCarouselAdapter) pager.getAdapter()).getCurrentFragment(pager.getCurrentItem()).getView();
    }

    private static void assertColour(int expected, int actual) {
        // Each channel may differ by up to 16 of 255 to allow for JPEG's lossy colours. Alpha is
        // not compared.
        assertEquals(Color.red(expected), Color.red(actual), 16);
        assertEquals(Color.green(expected), Color.green(actual), 16);
        assertEquals(Color.blue(expected), Color.blue(actual), 16);
    }

    private int title() {
        // Titles and icons are compared by drawable resource id, resolved through Device.resource,
        // rather than by pixels.
        return Device.resource(shownPage().findViewById(R.id.iv_filter_title).getBackground());
    }

    private int icon(int button) {
        return Device.resource(((ImageView) activity.findViewById(button)).getDrawable());
    }

    @Test
    public void cameraScreenOpensAndAsksForTheCamera() throws Exception {
        activity = AppStart.launch(server);
        ViewPager pager = activity.findViewById(R.id.vp_carousel);
        // Five filter pages, with one indicator view for each.
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(5, ((ViewGroup) activity.findViewById(R.id.ll_page_indicator_container)).getChildCount());
        assertTrue(tabs() instanceof MainTabsFragment);
        assertTrue(activity.findViewById(R.id.tvAbout).isShown());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals("android.permission.CAMERA", request.requestedPermissions[0]);
        // There is no preview yet, because the permission request is still unanswered.
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.preview_layout)).getChildCount());

        Device.answerPermissions(activity, true);
        CameraPreview preview = Device.createSurface(activity);
        // Granting and then creating the surface opens camera 0, the back one, and starts its
        // preview, with the flash button at auto.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(Device.camera(preview).isPreviewing());
        assertEquals(R.drawable.ic_flash_auto, icon(R.id.btn_flash_state));
    }

    @Test
    public void swipeColoursTheShownPagesIndicator() throws Exception {
        launchWithCamera();
        // Index i of each array is page i's selected indicator and title, and every unselected
        // indicator shows rectangle_of.
        int[] colours = {R.drawable.rectangle_red, R.drawable.rectangle_blue, R.drawable.rectangle_green,
                R.drawable.rectangle_gold, R.drawable.rectangle_black};
        int[] titles = {R.drawable.zp_red_title, R.drawable.hp_blue_title, R.drawable.gp_green_title,
                R.drawable.ap_gold_title, R.drawable.cp_grey_title};
        ViewPager pager = activity.findViewById(R.id.vp_carousel);
        ViewGroup indicators = activity.findViewById(R.id.ll_page_indicator_container);
        // The last step goes back from 4 to 3, so an indicator moving backwards is checked too.
        for (int page : new int[]{1, 2, 3, 4, 3}) {
            // false jumps without a smooth scroll, and idle then runs the page-change work.
            pager.setCurrentItem(page, false);
            Device.idle();
            for (int i = 0; i < 5; i++) {
                int expected = i == page ? colours[i] : R.drawable.rectangle_of;
                assertEquals(expected, Device.resource(((ImageView) indicators.getChildAt(i)).getDrawable()));
            }
            assertEquals(titles[page], title());
        }
    }

    @Test
    public void carouselJumpsToAnyPageAndIsRestoredWhenTheScreenIsRecreated() throws Exception {
        // The controller is kept so the same activity can be recreated.
        ActivityController<? extends Activity> controller = AppStart.launch(server, new Bundle());
        activity = controller.get();
        ((ViewPager) activity.findViewById(R.id.vp_carousel)).setCurrentItem(3, false);
        Device.idle();
        assertEquals(R.drawable.ap_gold_title, title());
        // Recreated while the camera is still being asked for.
        activity = controller.recreate().get();
        // recreate hands the saved instance state to the new activity, which must show page 3
        // again and still respond to the pager.
        assertEquals(R.drawable.ap_gold_title, title());
        ((ViewPager) activity.findViewById(R.id.vp_carousel)).setCurrentItem(1, false);
        Device.idle();
        assertEquals(R.drawable.hp_blue_title, title());
    }

    @Test
    public void filterButtonSwitchesTheShownPageBetweenColourAndWhite() throws Exception {
        launchWithCamera();
        ((ViewPager) activity.findViewById(R.id.vp_carousel)).setCurrentItem(1, false);
        Device.idle();
        Device.tap(activity.findViewById(R.id.btn_filter_state));
        // On page 1 the filter button switches the title between hp_blue_title and hp_white_title
        // and stores the state in FiltersData at index 1.
        assertEquals(R.drawable.hp_white_title, title());
        assertEquals(R.drawable.white_mp, Device.resource(shownPage().findViewById(R.id.iv_filter_label).getBackground()));
        assertEquals(R.drawable.ic_filter_on, icon(R.id.btn_filter_state));
        assertTrue(FiltersData.getInstance().getList().get(1).isFilterState());

        Device.tap(activity.findViewById(R.id.btn_filter_state));
        assertEquals(R.drawable.hp_blue_title, title());
        assertEquals(R.drawable.ic_filter_off, icon(R.id.btn_filter_state));
        assertFalse(FiltersData.getInstance().getList().get(1).isFilterState());
    }

    @Test
    public void flashCyclesEachCamerasOwnModesAndSwitchOpensTheOtherCamera() throws Exception {
        CameraPreview preview = launchWithCamera();
        // auto, on, off, torch: "on" is left out, and the index wraps after torch.
        String[] modes = {"off", "torch", "auto", "off"};
        int[] icons = {R.drawable.ic_flash_off, R.drawable.ic_flash_on, R.drawable.ic_flash_auto, R.drawable.ic_flash_off};
        // Starting from auto, each tap moves one step: off, torch, auto, off. Torch shows the
        // ic_flash_on icon.
        for (int i = 0; i < modes.length; i++) {
            Device.tap(activity.findViewById(R.id.btn_flash_state));
            assertEquals(modes[i], preview.getCamera().getParameters().getFlashMode());
            assertEquals(icons[i], icon(R.id.btn_flash_state));
        }

        // The back camera object is kept to check that switching released it.
        Camera back = preview.getCamera();
        Device.tap(activity.findViewById(R.id.btn_front_back_camera));
        assertTrue(((ShadowCamera) shadowOf(back)).isReleased());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(Device.camera(preview).isPreviewing());
        // The front camera starts at off and cycles on its own, so one tap gives torch.
        assertEquals(R.drawable.ic_flash_off, icon(R.id.btn_flash_state));
        Device.tap(activity.findViewById(R.id.btn_flash_state));
        assertEquals("torch", preview.getCamera().getParameters().getFlashMode());

        Device.tap(activity.findViewById(R.id.btn_front_back_camera));
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // Back on camera 0, the icon shows off again.
        assertEquals(R.drawable.ic_flash_off, icon(R.id.btn_flash_state));
    }

    @Test
    public void aCurrentFlashModeLeftOutOfTheCycleShowsItsFirstMode() throws Exception {
        // Makes the back camera report "on" as its current mode. The field is static, so finally
        // resets it to "auto" to keep it out of later tests.
        Device.backFlash = "on";
        try {
            launchWithCamera();
        } finally {
            Device.backFlash = "auto";
        }
        // A mode that is not in the cycle shows the icon of the cycle's first mode, auto.
        assertEquals(R.drawable.ic_flash_auto, icon(R.id.btn_flash_state));
    }

    @Test
    public void switchDoesNothingWithOneCamera() throws Exception {
        // Only camera 0 exists, so the switch must leave it open and previewing.
        ShadowCamera.clearCameraInfo();
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        activity = AppStart.launch(server);
        Device.answerPermissions(activity, true);
        CameraPreview preview = Device.createSurface(activity);
        Device.tap(activity.findViewById(R.id.btn_front_back_camera));
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(Device.camera(preview).isPreviewing());
    }

    @Test
    public void tapOnThePreviewFocusesThereAndDrawsTheMark() throws Exception {
        CameraPreview preview = launchWithCamera();
        View drawingView = activity.findViewById(R.id.drawing_view);
        // The tap lands on the carousel page over the preview and must reach CameraPreview's touch
        // handling, which sets one focus area and asks for autofocus.
        Device.tap(shownPage(), 100, 150);
        assertTrue(Device.camera(preview).hasRequestedAutoFocus());
        assertEquals(1, preview.getCamera().getParameters().getFocusAreas().size());
        // A pixel 10 px right of and below the tap lies inside the focus mark, so it is not
        // transparent until the autofocus callback clears the mark.
        assertNotEquals(0, Color.alpha(pixel(drawingView, 110, 160)));

        // The shadow lets the test deliver the autofocus result by hand.
        Device.camera(preview).invokeAutoFocusCallback(true, preview.getCamera());
        assertEquals(0, Color.alpha(pixel(drawingView, 110, 160)));
    }

    private static int pixel(View view, int x, int y) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // The view is drawn into an offscreen bitmap of its own size so one pixel can be read.
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    private Bitmap shownPhoto() {
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.camera_image_view)).getDrawable()).getBitmap();
    }

    @Test
    public void takenPhotoReplacesThePreviewAndTheTabs() throws Exception {
        CameraPreview preview = launchWithCamera();
        // A 64x48 green JPEG for the camera to return when the picture is taken.
        Device.picture = Device.jpeg(64, 48, Color.GREEN);
        activity.findViewById(R.id.btn_make_photo).performClick();
        // The rendering overlay shows straight after the click, and idle delivers the picture,
        // which hides it again.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lay_rendering_fone).getVisibility());
        Device.idle();

        assertEquals(View.GONE, activity.findViewById(R.id.lay_rendering_fone).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.preview_layout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.camera_image_view).getVisibility());
        // The photo is scaled to the preview's size, as getPicScaled does.
        assertEquals(preview.getWidth(), shownPhoto().getWidth());
        assertEquals(preview.getHeight(), shownPhoto().getHeight());
        assertColour(Color.GREEN, shownPhoto().getPixel(10, 10));
        assertFalse(Device.camera(preview).isPreviewing());
        assertTrue(tabs() instanceof MinorTabsFragment);
    }

    /** The gallery's image of the given number, in the given colour. */
    private Uri image(int number, int colour) {
        Uri image = Uri.parse("content://media/external/images/media/" + number);
        // Registers JPEG bytes under a media URI, so the content resolver returns them when the
        // app opens that URI.
        shadowOf(activity.getContentResolver()).registerInputStream(image,
                new ByteArrayInputStream(Device.jpeg(80, 60, colour)));
        return image;
    }

    /** Taps the library button and answers the chooser with the given result. */
    private void pick(int result, Intent data) {
        Device.tap(activity.findViewById(R.id.btn_library));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // The library button starts a chooser for a result, and the test answers that same intent.
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        shadowOf(activity).receiveResult(chooser.intent, result, data);
        Device.idle();
    }

    @Test
    public void pickedImageShowsLikeAPhotoAndACancelledPickChangesNothing() throws Exception {
        launchWithCamera();
        // A cancelled pick keeps the live preview and the main tabs.
        pick(Activity.RESULT_CANCELED, null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.preview_layout).getVisibility());
        assertTrue(tabs() instanceof MainTabsFragment);

        pick(Activity.RESULT_OK, new Intent().setData(image(7, Color.BLUE)));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.preview_layout).getVisibility());
        assertColour(Color.BLUE, shownPhoto().getPixel(5, 5));
        assertTrue(tabs() instanceof MinorTabsFragment);

        // Several images picked: the first is shown.
        Device.tap(activity.findViewById(R.id.btn_cancel));
        // The ClipData holds two items, red then green, and only the first, red, must be shown.
        ClipData several = ClipData.newRawUri("", image(8, Color.RED));
        several.addItem(new ClipData.Item(image(9, Color.GREEN)));
        Intent data = new Intent();
        data.setClipData(several);
        pick(Activity.RESULT_OK, data);
        assertColour(Color.RED, shownPhoto().getPixel(5, 5));
    }

    @Test
    public void cancelReturnsToThePreviewWithTheFilterStateOfTheMinorTabs() throws Exception {
        CameraPreview preview = launchWithCamera();
        Device.picture = Device.jpeg(64, 48, Color.RED);
        Device.tap(activity.findViewById(R.id.btn_make_photo));
        // Page 0's stored state decides the expected icon, because the minor tabs' button inverts
        // whatever state the page already has.
        boolean white = FiltersData.getInstance().getList().get(0).isFilterState();
        Device.tap(activity.findViewById(R.id.btn_filter_state_minor));
        int minorIcon = icon(R.id.btn_filter_state_minor);
        assertEquals(white ? R.drawable.ic_filter_off : R.drawable.ic_filter_on, minorIcon);

        Device.tap(activity.findViewById(R.id.btn_cancel));
        assertTrue(tabs() instanceof MainTabsFragment);
        // Cancel brings back the main tabs with the filter icon the minor tabs showed, and the
        // preview runs again.
        assertEquals(minorIcon, icon(R.id.btn_filter_state));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.preview_layout).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.camera_image_view).getVisibility());
        assertTrue(Device.camera(preview).isPreviewing());
    }

    @Test
    public void deniedCameraStopsTheCameraButtonsUntilGranted() throws Exception {
        activity = AppStart.launch(server);
        // With the camera denied, the photo, flash and switch buttons and the preview tap must all
        // do nothing: no photo and no minor tabs.
        Device.answerPermissions(activity, false);
        Device.tap(activity.findViewById(R.id.btn_make_photo));
        Device.tap(activity.findViewById(R.id.btn_flash_state));
        Device.tap(activity.findViewById(R.id.btn_front_back_camera));
        Device.tap(shownPage(), 100, 150);
        assertTrue(tabs() instanceof MainTabsFragment);
        // No bitmap was ever shown, so the image view has no drawable.
        assertNull(((ImageView) activity.findViewById(R.id.camera_image_view)).getDrawable());

        // The main tabs that Cancel brings back after a picked image stay without a camera.
        pick(Activity.RESULT_OK, new Intent().setData(image(7, Color.BLUE)));
        // After cancelling a picked image, the photo and switch buttons still do nothing, because
        // the camera was never granted.
        Device.tap(activity.findViewById(R.id.btn_cancel));
        Device.tap(activity.findViewById(R.id.btn_make_photo));
        Device.tap(activity.findViewById(R.id.btn_front_back_camera));
        assertTrue(tabs() instanceof MainTabsFragment);

        // Granting later and creating the surface makes the photo button work, with Device.picture
        // as the returned JPEG.
        Device.answerPermissions(activity, true);
        CameraPreview preview = Device.createSurface(activity);
        Device.picture = Device.jpeg(64, 48, Color.RED);
        Device.tap(activity.findViewById(R.id.btn_make_photo));
        assertTrue(tabs() instanceof MinorTabsFragment);
    }
}
