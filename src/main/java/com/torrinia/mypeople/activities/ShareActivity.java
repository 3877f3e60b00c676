/*
 * Shows a photo handed over through the ResultIPC singleton and offers three actions: open the
 * post link in another app, share the link with the Facebook share button, or save the bitmap to
 * the device image library. onCreate reads the UrlFoto extra and loads its post URL into the share
 * button. onStart takes the bitmap from ResultIPC, and onDestroy lets go of it. Saving first
 * checks write-storage permission; when it is missing, the save waits for
 * onRequestPermissionsResult and runs there once the user grants it. Share results come back
 * through onActivityResult and are forwarded to the Facebook callback manager.
 */
package com.torrinia.mypeople.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareButton;
import com.torrinia.mypeople.R;
import com.torrinia.mypeople.pojo.ResultIPC;
import com.torrinia.mypeople.pojo.UrlFoto;
import com.torrinia.mypeople.workers.MyDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ShareActivity extends AppCompatActivity implements View.OnClickListener {
    public static String FACEBOOK_URL = "/000000000000000/photos/";
    /**
     * Receives the share dialog's results, which onActivityResult forwards to it.
     */
    private CallbackManager callbackManager;
    private Button openFb;
    private ShareButton btnShareFb;
    private ImageView ivImageFromFacebook, btnDownload;
    private LinearLayout llShareToFb;
    private UrlFoto urlFoto;
    /**
     * Set from ResultIPC in every onStart and dropped in onDestroy; both save paths write this
     * bitmap.
     */
    private Bitmap photo;
    /**
     * Ties requestPermission to the matching branch of onRequestPermissionsResult.
     */
    private static final int REQUEST_WRITE_STORAGE = 112;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        // Runs before the callback manager is created and before the share button is configured
        // below.
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();

        openFb = findViewById(R.id.openFB);
        openFb.setOnClickListener(this);
        ivImageFromFacebook = findViewById(R.id.iv_image_from_facebook);
        llShareToFb = findViewById(R.id.ll_share_to_fb);
        btnDownload = findViewById(R.id.btn_download);
        btnDownload.setOnClickListener(this);
        // The whole row forwards its click to the share button, so a tap anywhere in the row
        // starts the share. btnShareFb is assigned further down, but still before any click can
        // arrive.
        llShareToFb.setClickable(true);
        llShareToFb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnShareFb.performClick();
            }
        });
        // The activity must be started with a "url_photo" UrlFoto extra. With no extras,
        // getExtras() returns null and this line throws.
        urlFoto = getIntent().getExtras().getParcelable("url_photo");//peredaetsa obekt
        btnShareFb = findViewById(R.id.btn_share_fb);
        // Needs btnShareFb from the line above, because shareLink sets content on it.
        shareLink(urlFoto.getPost_url());
    }

    /**
     * Only the link is shared, not the bitmap shown on screen.
     */
    public void shareLink(String postUrl) {
        ShareLinkContent shareContent;
        shareContent = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(postUrl))
                .build();
        btnShareFb.setShareContent(shareContent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Read again on each start, so the view always shows the bitmap that ResultIPC holds now;
        // the cast expects a Bitmap there.
        photo = (Bitmap) ResultIPC.get().getLargeData();
        ivImageFromFacebook.setImageBitmap(photo);
        // The row is never made visible again in this class, so once hidden it stays hidden for
        // this activity instance.
        if (Profile.getCurrentProfile() == null) {
            llShareToFb.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        photo = null;
        // Releases the shared bitmap so the singleton stops holding it once this screen is gone,
        // and keeps it for the screen that a configuration change recreates.
        if (!isChangingConfigurations()) {
            ResultIPC.get().clearData();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.openFB:
                // ACTION_VIEW lets the system choose which app handles the post URL.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlFoto.getPost_url())));
                break;
            case R.id.btn_download:
                // The save is queued on this thread's looper, so it runs on the UI thread after
                // the click handling returns.
                new Handler().post(
                        new Runnable() {
                            @Override
                            public void run() {
                                // Without permission it only asks and stops; the save happens
                                // later in onRequestPermissionsResult.
                                if (ContextCompat.checkSelfPermission(getApplicationContext(),
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                        != PackageManager.PERMISSION_GRANTED) {
                                    requestPermission(ShareActivity.this);// Вызываем диалог(гет пермишин)
                                } else {
                                    // The title is the current minute: year, month, day, hour and
                                    // minute joined by underscores. Two saves within the same
                                    // minute get the same title.
                                    SimpleDateFormat tms = new SimpleDateFormat("yyyy_MM_dd_HH_mm", Locale.getDefault());
                                    String photoFromLibraryUrl =
                                            MediaStore.Images.Media.insertImage(
                                                    getContentResolver(),
                                                    photo,
                                                    tms.format(new Date()),
                                                    "");
                                    // insertImage returns the new entry's URI string, or null when
                                    // the insert fails; the result picks which dialog text is
                                    // shown.
                                    if (photoFromLibraryUrl == null) {
                                        new MyDialog(ShareActivity.this).showDialogSavePhoto(
                                                getResources().getString(
                                                        R.string.dialog_text_fail));
                                    } else {
                                        new MyDialog(ShareActivity.this).showDialogSavePhoto(
                                                getResources().getString(
                                                        R.string.dialog_text_success));
                                    }
                                }
                            }
                        }

                );
                break;
        }
    }

    /**
     * Read and write are requested together under one request code; write is listed first, and the
     * result handler relies on that.
     */
    private void requestPermission(Activity context) {
        ActivityCompat.requestPermissions(
                context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE},
                REQUEST_WRITE_STORAGE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE:
                // Only grantResults[0], which belongs to WRITE_EXTERNAL_STORAGE, decides the
                // outcome. An empty array, as happens when the request is interrupted, counts as a
                // denial.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    Toast.makeText(ShareActivity.this, R.string.text_permission_acept_write, Toast.LENGTH_LONG)
                            .show();
                    // Repeats the save from onClick with the same title format, so the two paths
                    // have to be changed together.
                    SimpleDateFormat tms = new SimpleDateFormat("yyyy_MM_dd_HH_mm", Locale.getDefault());
                    String savePhotoInExternalStorageUrl =
                            MediaStore.Images.Media.insertImage(
                                    getContentResolver(),
                                    photo,
                                    tms.format(new Date()),
                                    "");
                    if (savePhotoInExternalStorageUrl != null) {
                        new MyDialog(ShareActivity.this).showDialogSavePhoto(
                                getResources().getString(
                                        R.string.dialog_text_success));
                    } else {
                        new MyDialog(ShareActivity.this).showDialogSavePhoto(
                                getResources().getString(
                                        R.string.dialog_text_fail));
                    }
                } else {
                    // On denial the user only sees a toast, and nothing is saved.
                    Toast.makeText(ShareActivity.this,
                            R.string.text_permission_not_acept_write, Toast.LENGTH_LONG)
                            .show();
                }
                break;
        }
    }
}
