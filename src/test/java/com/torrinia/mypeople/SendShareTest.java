/*
 * Checks sending the filtered photo, the share screen and saving to the gallery. Each test starts
 * with the app launched against a fresh StubServer with the camera granted. No Facebook profile is
 * set, and a 64×48 green photo has just been taken through Device's camera shadow. send() picks a
 * filter page, puts that filter in its white set and sends. It waits for the upload overlay to
 * clear and returns the intent the app started for ShareActivity. The filtered bitmap reaches
 * ShareActivity through ResultIPC rather than the intent. PhotoStore and the registered output
 * stream act as the gallery that the share screen saves into.
 */
package com.torrinia.mypeople;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;

import com.facebook.Profile;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareButton;
import com.torrinia.mypeople.activities.ShareActivity;
import com.torrinia.mypeople.pojo.ResultIPC;
import com.torrinia.mypeople.pojo.UrlFoto;
import com.torrinia.mypeople.stubs.StubServer;
import com.torrinia.mypeople.workers.FiltersData;
import com.torrinia.mypeople.workers.MyPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ContentProviderController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Send the filtered photo, the share screen, and saving to the gallery. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SendShareTest {
    private StubServer server;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    @Before
    public void start() throws Exception {
        // The cameras must exist before launch, since the app opens one once the surface appears.
        AppStart.addCameras();
        server = new StubServer();
        controller = Device.launchWithCamera(server);
        activity = controller.get();
        // With no profile, the share screen hides its Facebook row until a test sets one.
        Profile.setCurrentProfile(null);
        // Must be set before the tap below, because the camera shadow returns whatever picture
        // holds when takePicture runs.
        Device.picture = Device.jpeg(64, 48, Color.GREEN);
        Device.tap(activity.findViewById(R.id.btn_make_photo));
    }

    @After
    public void stop() {
        server.stop();
    }

    private static boolean isJpeg(byte[] bytes) {
        // A JPEG starts with the bytes FF D8. Java bytes are signed, so 0xFF is read as -1, and &
        // 0xFF turns it back into 255 before comparing.
        return (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xD8;
    }

    /** Sends the photo with the filter of the given page, in its white set, and opens the share screen. */
    private Intent send(int page) throws Exception {
        ((ViewPager) activity.findViewById(R.id.vp_carousel)).setCurrentItem(page, false);
        // Lets the pager's page-change work run, so the chosen filter is the current one.
        Device.idle();
        // A filter whose state flag is false is switched with the minor state button, so every
        // send uses the white set.
        if (!FiltersData.getInstance().getList().get(page).isFilterState()) {
            Device.tap(activity.findViewById(R.id.btn_filter_state_minor));
        }
        // Counting before the send lets the check below ask for exactly one new upload, even when
        // earlier sends happened.
        int sent = server.uploads.size();
        // performClick runs nothing on the looper, so the overlay can be checked before the upload
        // answer arrives; tap would idle for 500 ms first.
        activity.findViewById(R.id.btn_send_picture).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lay_uploading_fone).getVisibility());
        Device.waitFor(() -> activity.findViewById(R.id.lay_uploading_fone).getVisibility() == View.GONE);
        assertEquals(sent + 1, server.uploads.size());
        return Device.started(activity, ShareActivity.class);
    }

    @Test
    public void sendUploadsBothPhotosAndOpensTheShareScreen() throws Exception {
        // Saved so that the first upload param is the known id "0".
        MyPreference.getPreference(activity).saveThisUserID("0");
        Intent share = send(1);
        StubServer.Upload upload = server.uploads.get(0);
        assertEquals("0", upload.params[0]);
        assertEquals("HP", upload.params[1]);
        assertEquals(Build.MODEL, upload.params[2]);
        assertTrue(isJpeg(upload.original) && isJpeg(upload.filtered));
        Bitmap original = BitmapFactory.decodeByteArray(upload.original, 0, upload.original.length);
        // The 64×48 picture arrives 48 wide and 64 high, so the app's original has its sides
        // swapped.
        assertEquals(48, original.getWidth());
        assertEquals(64, original.getHeight());
        Bitmap filtered = (Bitmap) ResultIPC.get().getLargeData();
        // The white title of HP at the top, the photo under it.
        assertEquals(0xFFFAFAFA, filtered.getPixel(filtered.getWidth() / 2, 20));
        // Allows 16 either way, because the JPEG round trip does not keep green at exactly 255.
        assertEquals(255, Color.green(filtered.getPixel(10, filtered.getHeight() / 2)), 16);

        UrlFoto urlFoto = share.getParcelableExtra("url_photo");
        // The first upload has index 0 in the stub's list, so its post URL ends in photos/0.
        assertEquals(server.url() + "photos/0", urlFoto.getPost_url());
        assertEquals(View.GONE, activity.findViewById(R.id.lay_uploading_fone).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.preview_layout).getVisibility());
    }

    @Test
    public void serverFailureShowsAnErrorAndReturnsToTheMainTabs() throws Exception {
        // With the server stopped, the upload request cannot connect.
        server.stop();
        Device.tap(activity.findViewById(R.id.btn_send_picture));
        Device.waitFor(() -> Device.dialogText() != null);
        assertEquals(activity.getString(R.string.text_server_error), Device.dialogText());
        assertEquals(View.GONE, activity.findViewById(R.id.lay_uploading_fone).getVisibility());
        // The main tabs are back, so the photo button can be found again.
        assertNotNull(activity.findViewById(R.id.btn_make_photo));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.preview_layout).getVisibility());
    }

    @Test
    public void sendWithThePhotoDroppedByARecreationHidesTheOverlayAndSendsNothing() throws Exception {
        // Recreating drops the photo taken in setup, so sending has nothing to upload.
        activity = controller.recreate().get();
        Device.tap(activity.findViewById(R.id.btn_send_picture));
        assertEquals(View.GONE, activity.findViewById(R.id.lay_uploading_fone).getVisibility());
        assertEquals(0, server.uploads.size());
    }

    @Test
    public void withoutConnectionAnAlertShowsAndNothingIsSent() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the app is expected to show the connection alert instead of
        // sending.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Device.tap(activity.findViewById(R.id.btn_send_picture));
        assertEquals(activity.getString(R.string.internet_connection_failed), Device.dialogText());
        // The real sleep and the idle give any background send time to happen, so the zero count
        // below also covers a late upload.
        Thread.sleep(200);
        Device.idle();
        assertEquals(0, server.uploads.size());
        // The overlay stays until the alert is answered.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lay_uploading_fone).getVisibility());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the dialog's click handler run, which hides the overlay.
        Device.idle();
        assertEquals(View.GONE, activity.findViewById(R.id.lay_uploading_fone).getVisibility());
    }

    private Activity openShare(Intent intent) {
        // setup takes the screen through create, start and resume before the test looks at it.
        Activity share = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        Device.idle();
        return share;
    }

    @Test
    public void shareScreenShowsThePhotoOpensThePostAndSharesItsLinkWithAProfile() throws Exception {
        Intent intent = send(2);
        Bitmap filtered = (Bitmap) ResultIPC.get().getLargeData();
        Activity share = openShare(intent);
        ImageView photo = share.findViewById(R.id.iv_image_from_facebook);
        // The screen shows the filtered bitmap handed over through ResultIPC.
        assertEquals(filtered, ((BitmapDrawable) photo.getDrawable()).getBitmap());
        assertEquals(View.GONE, share.findViewById(R.id.ll_share_to_fb).getVisibility());

        Device.tap(share.findViewById(R.id.openFB));
        // Tapping openFB starts a VIEW intent on the post URL.
        Intent open = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(server.url() + "photos/0", open.getDataString());

        Profile.setCurrentProfile(new Profile("42", "Ann", null, "Lee", "Ann Lee", null));
        // The second screen is given the same bitmap through ResultIPC before it opens.
        ResultIPC.get().setLargeData(filtered);
        share = openShare(intent);
        assertEquals(View.VISIBLE, share.findViewById(R.id.ll_share_to_fb).getVisibility());
        ShareLinkContent content = (ShareLinkContent) ((ShareButton) share.findViewById(R.id.btn_share_fb)).getShareContent();
        assertEquals(Uri.parse(server.url() + "photos/0"), content.getContentUrl());

        // A configuration change recreates the screen with the same photo.
        share = Robolectric.buildActivity(ShareActivity.class, intent).setup().recreate().get();
        photo = share.findViewById(R.id.iv_image_from_facebook);
        assertEquals(filtered, ((BitmapDrawable) photo.getDrawable()).getBitmap());
    }

    /**
     * JUnit makes a new instance of this class for every test, so each test gets an empty store; a
     * test may set full before shareWithPhoto.
     */
    private final PhotoStore store = new PhotoStore();

    /**
     * Collects every byte the app writes to the first gallery image.
     */
    private final ByteArrayOutputStream saved = new ByteArrayOutputStream();

    private Activity shareWithPhoto() {
        ContentProviderController.of(store).create("media");
        shadowOf(activity.getContentResolver()).registerOutputStream(
                Uri.parse("content://media/external/images/media/1"), saved);
        // A 20×20 blank bitmap serves as the photo to save.
        ResultIPC.get().setLargeData(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));
        return openShare(new Intent().putExtra("url_photo", new UrlFoto(server.url() + "photos/0", null)));
    }

    @Test
    public void downloadAsksForStorageThenSavesOrReportsTheDenial() throws Exception {
        Activity share = shareWithPhoto();
        Device.tap(share.findViewById(R.id.btn_download));
        // The download asks for storage first and saves nothing until it is answered.
        assertEquals("android.permission.WRITE_EXTERNAL_STORAGE",
                shadowOf(share).getLastRequestedPermission().requestedPermissions[0]);
        // A denial is reported by toast only.
        Device.answerPermissions(share, false);
        assertEquals(share.getString(R.string.text_permission_not_acept_write), ShadowToast.getTextOfLatestToast());

        Device.tap(share.findViewById(R.id.btn_download));
        // The second tap is granted, and the photo is written to the store.
        Device.answerPermissions(share, true);
        assertEquals(share.getString(R.string.text_permission_acept_write), ShadowToast.getTextOfLatestToast());
        assertEquals(share.getString(R.string.dialog_text_success), Device.dialogText());
        // What reached the store's output stream is a JPEG.
        assertTrue(isJpeg(saved.toByteArray()));
    }

    /** The device's media store: numbers each image it takes, or, when full, gives no Uri. */
    public static class PhotoStore extends ContentProvider {
        boolean full;
        int images;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Gives no rows to any query.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // images counts up before use, so the first image is numbered 1 and the second 2. When
            // full is set, no Uri is given and the count does not change.
            return full ? null : ContentUris.withAppendedId(uri, ++images);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Deletes nothing.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Reports one row changed without storing anything.
            return 1;
        }
    }

    @Test
    public void downloadReportsFailureWhenTheStoreGivesNoUri() throws Exception {
        // Granted beforehand, so the download skips the permission request and goes straight to
        // saving.
        shadowOf(activity.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        store.full = true;
        Activity share = shareWithPhoto();
        Device.tap(share.findViewById(R.id.btn_download));
        // A store that gives no Uri must end in the failure dialog.
        assertEquals(share.getString(R.string.dialog_text_fail), Device.dialogText());
    }
}
