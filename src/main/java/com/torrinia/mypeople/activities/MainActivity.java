/*
 * Camera and gallery screen: it shows a live camera preview, takes or picks a photo, draws the
 * selected filter's two drawables over it, uploads the result through ControlerApi and opens
 * ShareActivity with the returned photo URL. The CallBackFragments methods, such as makePhoto,
 * openGallery and postPhotoClick, start each step. onPictureTaken and onActivityResult fill
 * imageOrigin and switch the tabs to the minor set. The bitmaps imageOrigin, imageOriginFullSize
 * and imageWithFilters carry the photo between these steps and are reset after an upload, a
 * failure or onStop. Push messages arriving on new intents go to PushWooshHelper, which is also
 * paused and resumed with the activity.
 */
package com.torrinia.mypeople.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pushwoosh.PushManager;
import com.torrinia.mypeople.R;
import com.torrinia.mypeople.fragments.MainTabsFragment;
import com.torrinia.mypeople.fragments.MinorTabsFragment;
import com.torrinia.mypeople.interfaces.CallBackFragments;
import com.torrinia.mypeople.interfaces.PushWooshImp;
import com.torrinia.mypeople.interfaces.ResponseCallback;
import com.torrinia.mypeople.network.ControlerApi;
import com.torrinia.mypeople.pojo.ModelFilter;
import com.torrinia.mypeople.pojo.ResultIPC;
import com.torrinia.mypeople.pojo.UrlFoto;
import com.torrinia.mypeople.pojo.UserId;
import com.torrinia.mypeople.workers.AddFiltersToPhotoBuilder;
import com.torrinia.mypeople.workers.CameraPreview;
import com.torrinia.mypeople.workers.DrawingView;
import com.torrinia.mypeople.workers.FiltersData;
import com.torrinia.mypeople.workers.MyDialog;
import com.torrinia.mypeople.workers.NetworkHelper;
import com.torrinia.mypeople.workers.PushWooshHelper;
import com.torrinia.mypeople.workers.ViewPagerCarouselView;

import java.io.IOException;
import java.util.List;

public class MainActivity extends AppCompatActivity implements Camera.PictureCallback, CallBackFragments, ResponseCallback, PushWooshImp {
    /**
     * Request code matched in onRequestPermissionsResult for the camera permission.
     */
    private static final int PERMISSION_REQUEST = 1;
    /**
     * Request code under which the gallery chooser result comes back to onActivityResult.
     */
    public static final int SELECT_FILE = 1111;
    public static final String TAG = "LIFECUCLE";
    private ViewPagerCarouselView viewPagerCarouselView;
    /**
     * Extra key under which the uploaded photo's UrlFoto is passed to ShareActivity.
     */
    public static final String URL_PHOTO_FROM_FACEBOOK = "url_photo";
    /**
     * Filter list from FiltersData, shown as carousel pages.
     */
    private List<ModelFilter> myFiltersList;
    private PushWooshHelper pushWooshHelper;
    private View layoutRenderingFone = null;
    private View layoutUploadingFone = null;
    private ImageView mCameraImage = null;
    private RelativeLayout previewLayout = null;
    private CameraPreview previewSurface = null;
    private DrawingView drawingView = null;
    private MainTabsFragment mainTabsFragment = null;
    /**
     * Picture shown on screen and used for filtering: the scaled camera shot, or the gallery image
     * as rendered by the image view.
     */
    private Bitmap imageOrigin = null;
    /**
     * Full-size camera picture, preferred for upload; gallery picks leave it null.
     */
    private Bitmap imageOriginFullSize = null;
    /**
     * Last filtered bitmap, kept so onResponseUrlPhoto can hand it to ShareActivity.
     */
    private Bitmap imageWithFilters = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Log.d(TAG, "onCreate");
        initView();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // mainTabsFragment is created in initView, so initView must run before this transaction.
        ft.add(R.id.fragment_tabs_container, this.mainTabsFragment, this.mainTabsFragment.getTag());
        ft.commit();
        this.pushWooshHelper = new PushWooshHelper(getApplicationContext(), this);
        // The filter list must be filled before the carousel receives it.
        this.myFiltersList = FiltersData.getInstance().fillFilterList();
        this.viewPagerCarouselView.setData(getSupportFragmentManager(), this.myFiltersList);
    }

    private void initView() {
        Log.d(TAG, "initView");
        this.layoutRenderingFone = findViewById(R.id.lay_rendering_fone);
        this.layoutUploadingFone = findViewById(R.id.lay_uploading_fone);
        // Both overlays stay hidden until a capture or upload starts.
        this.layoutUploadingFone.setVisibility(View.GONE);
        this.layoutRenderingFone.setVisibility(View.GONE);
        this.mCameraImage = findViewById(R.id.camera_image_view);
        this.viewPagerCarouselView = findViewById(R.id.carousel_view);
        this.previewLayout = findViewById(R.id.preview_layout);
        this.drawingView = findViewById(R.id.drawing_view);
        this.mainTabsFragment = new MainTabsFragment();
        // When permission is still missing, previewSurface stays null until
        // onRequestPermissionsResult creates it. That is why onPause, onResume, catchEvent, makePhoto,
        // changeFrontBackCamera and clearImageContainer check it for null.
        requestPermissionsForCamera();
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        setupImageDisplay(data, camera);
    }

    private void setupImageDisplay(final byte[] data, Camera camera) {
        // The preview is stopped so the shot stays frozen; clearImageContainer or onResume starts
        // it again.
        this.previewSurface.myStopPreview();
        // The Handler belongs to the current thread's looper, so decoding and view changes run
        // after this callback returns.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // The scaled bitmap is for display and filters; the original one is kept for
                // upload.
                MainActivity.this.imageOrigin = MainActivity.this.previewSurface.getPicScaled(data);
                MainActivity.this.imageOriginFullSize = MainActivity.this.previewSurface.getPicOriginal(data);
                MainActivity.this.mCameraImage.setImageBitmap(MainActivity.this.imageOrigin);
                // Made invisible, not gone: the preview layout keeps its place in the layout, and
                // postPhotoClick later reads its width and height.
                MainActivity.this.previewLayout.setVisibility(View.INVISIBLE);
                MainActivity.this.mCameraImage.setVisibility(View.VISIBLE);
                MainActivity.this.mainTabsFragment.replaceOnMinorTabs();
                // Hides the rendering overlay that makePhoto showed while the picture was taken.
                MainActivity.this.layoutRenderingFone.setVisibility(View.GONE);
            }
        });
    }

    private void requestPermissionsForCamera() {
        // Below Android 6.0 the camera permission is granted at install time, so the preview is
        // built at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST);
            } else {
                this.previewSurface = new CameraPreview(getApplicationContext(), this, this.drawingView, this.mainTabsFragment);
                this.previewLayout.addView(this.previewSurface);
            }
        } else {
            this.previewSurface = new CameraPreview(getApplicationContext(), this, this.drawingView, this.mainTabsFragment);
            this.previewLayout.addView(this.previewSurface);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_REQUEST:
                // An empty array, which comes from an interrupted request, is treated as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Only a grant builds the preview; the tab fragment is told the outcome, true
                    // when granted and false when denied.
                    this.previewSurface = new CameraPreview(getApplicationContext(), this, this.drawingView, this.mainTabsFragment);
                    this.previewLayout.addView(this.previewSurface);
                    this.mainTabsFragment.OnCameraDenied(true);
                    return;
                } else {
                    this.mainTabsFragment.OnCameraDenied(false);
                    return;
                }
            default:
                return;
        }
    }

    private void galleryIntent() {
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // From API 19, OPEN_DOCUMENT is used.
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
        }
        // Only images on the device are offered, with read access to the returned URI.
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setType("image/*");
        // The chooser result returns to onActivityResult under request code SELECT_FILE.
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_FILE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or unrelated results are ignored.
        if (resultCode == RESULT_OK && requestCode == SELECT_FILE) {
            onSelectFromGalleryResult(data);
        }
    }

    private void onSelectFromGalleryResult(Intent data) {
        // Reset first, so a failed decode leaves no stale image that postPhotoClick could upload.
        // The single URI from getData() is read; when several images were picked, it is null and
        // the first of the clip data is read.
        this.imageOrigin = null;
        if (data != null) {
            try {
                this.imageOrigin = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(),
                        data.getData() != null ? data.getData() : data.getClipData().getItemAt(0).getUri());
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (this.imageOrigin != null) {
                this.previewLayout.setVisibility(View.INVISIBLE);
                this.mCameraImage.setVisibility(View.VISIBLE);
                // With the drawing cache on, imageOrigin is replaced by the view's rendered copy
                // of the picture, so later filtering works on the image as displayed rather than
                // as decoded from the file.
                this.mCameraImage.setDrawingCacheEnabled(true);
                this.mCameraImage.setImageBitmap(this.imageOrigin);
                this.imageOrigin = this.mCameraImage.getDrawingCache();
                this.mCameraImage.setImageBitmap(this.imageOrigin);
                this.mainTabsFragment.replaceOnMinorTabs();
            }
        }
    }

    @Override
    public void openGallery() {
        galleryIntent();
    }

    @Override
    public void makePhoto() {
        if (this.previewSurface != null) {
            // Only the JPEG callback is given, so the encoded bytes reach onPictureTaken; the
            // rendering overlay stays up until setupImageDisplay hides it.
            this.previewSurface.getCamera().takePicture(null, null, this);
            this.layoutRenderingFone.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void clearImageContainer() {
        Log.d(TAG, "clearImageContainer");
        // Drops both bitmaps and returns to the live preview, restarting it when the camera
        // exists.
        this.imageOrigin = null;
        this.imageOriginFullSize = null;
        this.mCameraImage.setImageBitmap(null);
        this.mCameraImage.setVisibility(View.INVISIBLE);
        this.previewLayout.setVisibility(View.VISIBLE);
        if (this.previewSurface != null) {
            this.previewSurface.myStartPreview();
        }
    }

    /**
     * Same reset as clearImageContainer but leaves the camera preview stopped; used after an
     * upload and in onStop.
     */
    public void clearImageContainerWithoutCamera() {
        Log.d(TAG, "clearImageContainer");
        this.imageOrigin = null;
        this.imageOriginFullSize = null;
        this.mCameraImage.setImageBitmap(null);
        this.mCameraImage.setVisibility(View.INVISIBLE);
        this.previewLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void changeFlashState(String flashState) {
        // The flash mode string is passed straight to the preview.
        this.previewSurface.setFlash(flashState);
    }

    @Override
    public void fastBtnMainFilterStateChange(boolean filterState) {
        // Relays the filter button state to the main tabs fragment.
        this.mainTabsFragment.changeBtnFilterState(filterState);
    }

    @Override
    public void fastBtnMinorFilterStateChange(boolean filterState) {
        // The cast expects the minor tabs fragment to occupy the container at this point.
        MinorTabsFragment minorTabsFragment = (MinorTabsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_tabs_container);
        minorTabsFragment.changeBtnFilterStateMinor(filterState);
    }

    @Override
    public void postPhotoClick() {
        // The upload overlay appears before the connectivity check. In the offline case it is
        // hidden again only when the dialog's OK button is pressed; with no image it is hidden at
        // once.
        this.layoutUploadingFone.setVisibility(View.VISIBLE);
        if (!NetworkHelper.hasConnection(this)) {
            new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.internet_connection_failed)).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    MainActivity.this.layoutUploadingFone.setVisibility(View.GONE);
                }
            }).create().show();
        } else if (this.imageOrigin != null) {
            // The filter is the one at the carousel's current page; its getCurrentFilter array
            // holds two drawable resource ids, a title at index 0 and a label at index 1.
            ModelFilter modelFilters = FiltersData.getInstance().getList().get(this.viewPagerCarouselView.getPossitionFragment());
            Drawable drawableTitle = getResources().getDrawable(modelFilters.getCurrentFilter()[0]);
            Drawable drawableLabel = getResources().getDrawable(modelFilters.getCurrentFilter()[1]);
            // The overlay is composed over imageOrigin at the on-screen preview size, and the
            // result is kept in imageWithFilters.
            this.imageWithFilters = AddFiltersToPhotoBuilder.setFiltersToBitmap(drawableTitle, drawableLabel, this.imageOrigin, this.previewLayout.getWidth(), this.previewLayout.getHeight(), this);
            ControlerApi controlerApi = new ControlerApi(this, getApplicationContext());
            // A camera shot uploads its full-size original beside the filtered image; a gallery
            // pick, with no full-size copy, uploads imageOrigin.
            if (this.imageOriginFullSize == null) {
                controlerApi.uploadImage(this.imageOrigin, this.imageWithFilters, modelFilters.getPeopleName());
            } else {
                controlerApi.uploadImage(this.imageOriginFullSize, this.imageWithFilters, modelFilters.getPeopleName());
            }
            // The full-size copy is released once handed to the upload; imageOrigin stays until
            // the response arrives.
            this.imageOriginFullSize = null;
        } else {
            this.layoutUploadingFone.setVisibility(View.GONE);
        }
    }

    @Override
    public void catchEvent(MotionEvent motionEvent) {
        // Touches reach the camera preview only while it is on screen, not while a taken photo is
        // shown, and only once the camera is granted.
        if (this.previewLayout.isShown() && this.previewSurface != null) {
            this.previewSurface.onTouchEvent(motionEvent);
        }
    }

    @Override
    public void changeFrontBackCamera() throws IOException {
        Log.d(TAG, "changeFrontBackCamera");
        if (this.previewSurface != null) {
            this.previewSurface.changeCamera();
        }
    }

    public ViewPagerCarouselView getViewPagerCarouselView() {
        return this.viewPagerCarouselView;
    }

    @Override
    public void onResponseUrlPhoto(UrlFoto urlFoto) {
        Log.d(TAG, "onResponseUrlPhoto");
        // The filtered bitmap goes through the ResultIPC holder, not the intent; only the UrlFoto
        // travels as an extra.
        Intent intent = new Intent(this, ShareActivity.class);
        intent.putExtra(URL_PHOTO_FROM_FACEBOOK, urlFoto);
        ResultIPC.get().setLargeData(this.imageWithFilters);
        // The screen is reset without restarting the camera, since ShareActivity is opened next.
        this.imageOrigin = null;
        clearImageContainerWithoutCamera();
        this.mCameraImage.setImageBitmap(null);
        this.layoutUploadingFone.setVisibility(View.GONE);
        startActivity(intent);
    }

    @Override
    public void onResponseUserId(UserId userId) {
    }

    @Override
    public void onFailResponsUrlPhoto() {
        Log.d(TAG, "onFailResponsUrlPhoto");
        // After the error dialog the image is cleared, the preview resumes and the minor tabs
        // fragment, expected in the container, closes itself.
        new MyDialog(this).showDialogSavePhoto(getResources().getString(R.string.text_server_error));
        this.layoutUploadingFone.setVisibility(View.GONE);
        clearImageContainer();
        if (this.previewSurface != null) {
            this.previewSurface.myStartPreview();
        }
        MinorTabsFragment minorTabsFragment = (MinorTabsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_tabs_container);
        minorTabsFragment.closeThisFragmant();
    }

    @Override
    public void onFailResponseUserId() {
        Log.d(TAG, "onFailResponseUserId");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent");
        super.onNewIntent(intent);
        // Storing the new intent makes getPushIntent return it when PushWooshHelper checks the
        // message.
        setIntent(intent);
        this.pushWooshHelper.checkMessage(intent);
    }

    @Override
    public void resetIntentValues() {
        Log.d(TAG, "resetIntentValues");
        Intent mainAppIntent = getIntent();
        if (mainAppIntent != null) {
            // At most one push extra is removed per call, the first present in the order listed.
            // Example: an intent with both PUSH_RECEIVE_EVENT and REGISTER_EVENT loses only
            // PUSH_RECEIVE_EVENT; a second call removes REGISTER_EVENT.
            if (mainAppIntent.hasExtra(PushManager.PUSH_RECEIVE_EVENT)) {
                mainAppIntent.removeExtra(PushManager.PUSH_RECEIVE_EVENT);
            } else if (mainAppIntent.hasExtra(PushManager.REGISTER_EVENT)) {
                mainAppIntent.removeExtra(PushManager.REGISTER_EVENT);
            } else if (mainAppIntent.hasExtra(PushManager.UNREGISTER_EVENT)) {
                mainAppIntent.removeExtra(PushManager.UNREGISTER_EVENT);
            } else if (mainAppIntent.hasExtra(PushManager.REGISTER_ERROR_EVENT)) {
                mainAppIntent.removeExtra(PushManager.REGISTER_ERROR_EVENT);
            } else if (mainAppIntent.hasExtra(PushManager.UNREGISTER_ERROR_EVENT)) {
                mainAppIntent.removeExtra(PushManager.UNREGISTER_ERROR_EVENT);
            }
            setIntent(mainAppIntent);
        }
    }

    @Override
    public Intent getPushIntent() {
        Log.d(TAG, "getPushIntent");
        // PushWooshHelper reads the current intent through this, so the setIntent calls in
        // onNewIntent and resetIntentValues change what it sees.
        return getIntent();
    }

    @Override
    protected void onPause() {
        // The preview stops before the activity pauses and restarts in onResume before it resumes,
        // so the camera is idle while paused.
        if (this.previewSurface != null) {
            this.previewSurface.myStopPreview();
        }
        super.onPause();
        Log.d(TAG, "onPause");
        this.pushWooshHelper.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
        // A shown photo is dropped on stop, so returning to the screen shows the live preview that
        // onResume restarts.
        clearImageContainerWithoutCamera();
    }

    @Override
    protected void onResume() {
        if (this.previewSurface != null) {
            this.previewSurface.myStartPreview();
        }
        super.onResume();
        this.pushWooshHelper.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Default back handling runs first, then the image is cleared and the preview restarted.
        super.onBackPressed();
        clearImageContainer();
    }
}
