/*
 * Camera control bar. Its buttons call the host MainActivity through CallBackFragments (gallery,
 * photo, flash mode, camera switch), and its filter button calls the carousel view through
 * CallBackFilter. Through CallBackCamera the camera reports when it is ready. OnCameraredy then
 * builds, for each camera id (0 back, 1 front), a list of supported flash modes and a map from
 * mode to icon, and the flash button steps through them by a stored index. OnCameraDenied turns
 * the capture buttons off and on. The filter on/off state is kept in saveBtnState:
 * replaceOnMinorTabs hands it to MinorTabsFragment, MinorTabsFragment returns it through
 * onActivityResult with BTN_FILTER_STATE, and onStart repaints the button from it.
 */
package com.torrinia.mypeople.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.torrinia.mypeople.R;
import com.torrinia.mypeople.activities.AboutActivity;
import com.torrinia.mypeople.activities.MainActivity;
import com.torrinia.mypeople.interfaces.CallBackCamera;
import com.torrinia.mypeople.interfaces.CallBackFilter;
import com.torrinia.mypeople.interfaces.CallBackFragments;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MainTabsFragment extends Fragment implements CallBackCamera {
    public static final String TAG = MainTabsFragment.class.getName();
    private ImageButton btnOpenLibrary, btnMakePhoto, btnFrontBackCamera, btnFlashState, btnFilterState;
    private TextView btnAbout;
    private CallBackFragments callBackFragments;
    private CallBackFilter callBackFilter;
    /**
     * Maps each flash mode name to its icon; createSuportFlash fills it, using exactly the modes
     * left in the matching list.
     */
    private Map<String, Integer> mapFlashesBack = new HashMap<String, Integer>();
    private Map<String, Integer> mapFlashesFront = new HashMap<String, Integer>();
    /**
     * Null until that camera first reports ready. Afterwards the list holds only the modes that
     * have an icon.
     */
    private List<String> flashModesFront, flashModesBack;
    /**
     * Filter state that outlives view recreation; it is repainted in onStart and passed to
     * MinorTabsFragment.
     */
    private boolean saveBtnState;
    /**
     * Indices are positions in flashModesBack and flashModesFront; currentCameraId is the id last
     * passed to OnCameraredy.
     */
    private int mCurrentIndexBack = 0, mCurrentIndexFront = 0, currentCameraId;
    /**
     * Request code that MinorTabsFragment uses when it reports the filter state back.
     */
    public static final int BTN_FILTER_STATE = 1001;
    private Fragment mFragment;
    //Массив картинок фильтра
    int[] masCameraFilterStateImage = {R.drawable.ic_filter_on, R.drawable.ic_filter_off};
    private int countCameras;

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tabs_main, container, false);
        btnAbout = view.findViewById(R.id.tvAbout);
        btnMakePhoto = view.findViewById(R.id.btn_make_photo);
        btnOpenLibrary = view.findViewById(R.id.btn_library);
        btnFrontBackCamera = view.findViewById(R.id.btn_front_back_camera);
        btnFilterState = view.findViewById(R.id.btn_filter_state);
        btnFlashState = view.findViewById(R.id.btn_flash_state);
        btnMakePhoto.setClickable(true);
        btnOpenLibrary.setClickable(true);
        btnFrontBackCamera.setClickable(true);
        btnFlashState.setClickable(true);
        btnFilterState.setClickable(true);
        // Fields of a fragment on the back stack outlive its view, so a rebuilt view gets back the
        // stored flash icon for the camera last in use.
        if (flashModesFront != null && 1 == currentCameraId) {
            btnFlashState.setImageResource(
                    mapFlashesFront.get(
                            flashModesFront.get(mCurrentIndexFront)));
        }
        if (flashModesBack != null && 0 == currentCameraId) {
            btnFlashState.setImageResource(
                    mapFlashesBack.get(
                            flashModesBack.get(mCurrentIndexBack)));
        }

        btnOpenLibrary.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callBackFragments.openGallery();
                    }
                });
        // Read again each time the view is created; switching cameras is offered only when there
        // are two or more.
        countCameras = Camera.getNumberOfCameras();
        btnMakePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callBackFragments.makePhoto();
            }
        });
        btnFlashState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mNameFlashModes;
                if (0 == currentCameraId) {
                    if (mapFlashesBack.size() != 0) {
                        // The map has one entry for each kept mode, so its size equals the list
                        // length, and the index wraps. For example, with three modes, index 2 goes
                        // to 0.
                        mCurrentIndexBack = (mCurrentIndexBack + 1) % mapFlashesBack.size();
                        mNameFlashModes = flashModesBack.get(mCurrentIndexBack);
                        btnFlashState.setImageResource(
                                mapFlashesBack.get(flashModesBack.get(mCurrentIndexBack)));
                        // Passes the newly selected mode name to the host.
                        callBackFragments.changeFlashState(mNameFlashModes);
                    }
                } else {
                    if (mapFlashesFront.size() != 0) {
                        mCurrentIndexFront = (mCurrentIndexFront + 1) % mapFlashesFront.size();
                        mNameFlashModes = flashModesFront.get(mCurrentIndexFront);
                        btnFlashState.setImageResource(
                                mapFlashesFront.get(flashModesFront.get(mCurrentIndexFront)));
                        callBackFragments.changeFlashState(mNameFlashModes);
                    }
                }
            }
        });
        //Обработка нажатая на кнопку смены фронтальной(1) и тыловой камеры(0)
        btnFrontBackCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // An IOException from the host's switch is only printed; no button state
                    // changes.
                    if (countCameras > 1) {
                        callBackFragments.changeFrontBackCamera();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        btnFilterState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callBackFilter.onChangeFilter();
            }
        });
        btnAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getContext(), AboutActivity.class));
            }
        });
        return view;
    }

    /**
     * Draws an anti-aliased filled rounded rectangle as a mask on a new ARGB_8888 bitmap of the
     * same size. SRC_IN then keeps the source pixels only where the mask is opaque, which leaves
     * the corners transparent. pixels is the corner radius in pixels; for example, 20 rounds each
     * corner with a 20 px radius.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap
                .getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = pixels;

        paint.setAntiAlias(true);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /**
     * Stores the state for onStart and replaceOnMinorTabs; image index 0 is the on icon and 1 the
     * off icon. The view must already exist.
     */
    public void changeBtnFilterState(boolean filterOnOff) {
        saveBtnState = filterOnOff;
        if (filterOnOff) {
            btnFilterState.setImageResource(masCameraFilterStateImage[0]);
        } else {
            btnFilterState.setImageResource(masCameraFilterStateImage[1]);
        }
    }

    /**
     * Swaps in MinorTabsFragment with the current filter state and sets this fragment as its
     * target, so its cancel button can report the state back. Adding to the back stack lets
     * popBackStack bring this fragment back.
     */
    public void replaceOnMinorTabs() {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment mFragment = MinorTabsFragment.newInstance(saveBtnState);
        mFragment.setTargetFragment(MainTabsFragment.this, BTN_FILTER_STATE);
        ft.replace(R.id.fragment_tabs_container, mFragment);
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored, including the super call.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case BTN_FILTER_STATE:
                    // An OK result for this code must carry data; MinorTabsFragment's cancel
                    // always supplies an intent.
                    saveBtnState = data.getBooleanExtra(MinorTabsFragment.ADD_BTN_STATE, false);
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be MainActivity, or the cast throws ClassCastException. The filter
        // callback is the host's carousel view.
        this.callBackFragments = (MainActivity) context;//отправляем активити(для взаимодействия), в ивент листнер кнопок
        this.callBackFilter = ((MainActivity) context).getViewPagerCarouselView();
    }

    @Override
    public void onStart() {
        // After super, the carousel view is tagged with this fragment's name, and the filter
        // button is repainted from saveBtnState, which MinorTabsFragment may have updated just
        // before.
        super.onStart();
        ((MainActivity) getActivity()).getViewPagerCarouselView().setTag(TAG);
        //сохраняем фильтр, который сам восстанавливается при переключении фрагментов
        changeBtnFilterState(saveBtnState);
    }

    //закрашиваем кнопку сменя вспышки в зависимости от мода
    public void createSuportFlash(List modes, Map mapFlashes) {
        // Keeps only auto, torch and off, and removes every other mode from the given list through
        // the iterator, so the list and the map keys match and the camera's order is kept. For
        // example, [off, auto, on, torch, red-eye] becomes [off, auto, torch]. A null list does
        // nothing.
        if (modes != null) {
            for (Iterator<String> iter = modes.iterator(); iter.hasNext(); ) {
                String mode = iter.next();
                switch (mode) {
                    case Camera.Parameters.FLASH_MODE_AUTO:
                        mapFlashes.put(mode, R.drawable.ic_flash_auto);
                        break;
                    case Camera.Parameters.FLASH_MODE_TORCH:
                        mapFlashes.put(mode, R.drawable.ic_flash_on);
                        break;
                    case Camera.Parameters.FLASH_MODE_OFF:
                        mapFlashes.put(mode, R.drawable.ic_flash_off);
                        break;
                    default:
                        iter.remove();
                        break;
                }
            }
        }
    }

    @Override
    public void OnCameraredy(Camera.Parameters mParameters, int cameraId) {
        // The first ready call for each camera builds its tables and takes the current mode as the
        // selected index, or the first kept mode when createSuportFlash left the current one out.
        // Later calls reuse the stored index, so the chosen mode survives camera switches.
        if (flashModesBack == null && 0 == cameraId) {
            flashModesBack = mParameters.getSupportedFlashModes();
            if (flashModesBack != null) {
                createSuportFlash(flashModesBack, mapFlashesBack);
                mCurrentIndexBack = Math.max(0, flashModesBack.indexOf(mParameters.getFlashMode()));
                btnFlashState.setImageResource(
                        mapFlashesBack.get(
                                flashModesBack.get(mCurrentIndexBack)));
            } else {
                // With no supported modes the list stays null, so every later ready call for this
                // camera comes back here. The flash click then does nothing, because the map is
                // empty.
                btnFlashState.setImageResource(R.drawable.ic_flash_auto);
            }
        } else if (0 == cameraId) {
            // Repaints the mode already chosen for the back camera.
            btnFlashState.setImageResource(
                    mapFlashesBack.get(
                            flashModesBack.get(mCurrentIndexBack)));
        }
        if (flashModesFront == null && 1 == cameraId) {
            flashModesFront = mParameters.getSupportedFlashModes();
            if (flashModesFront != null) {
                createSuportFlash(flashModesFront, mapFlashesFront);
                mCurrentIndexFront = Math.max(0, flashModesFront.indexOf(mParameters.getFlashMode()));
                btnFlashState.setImageResource(
                        mapFlashesFront.get(
                                flashModesFront.get(mCurrentIndexFront)));
            } else {
                // A front camera with no modes shows the off icon, and later calls come back here
                // in the same way.
                btnFlashState.setImageResource(R.drawable.ic_flash_off);
            }
        } else if (1 == cameraId) {
            btnFlashState.setImageResource(
                    mapFlashesFront.get(
                            flashModesFront.get(mCurrentIndexFront)));
        }
        // Set after the branches above, so flash clicks and view recreation use the tables of this
        // camera.
        currentCameraId = cameraId;
    }

    @Override
    public void OnCameraDenied(boolean isCameraReady) {
        // A screen recreated while the camera is being asked for repeats the request, which is
        // cancelled at once, before this view exists; the user's answer comes later.
        if (btnFlashState == null) {
            return;
        }
        // Only flash, camera switch and capture are toggled; the gallery and filter buttons stay
        // usable.
        if (!isCameraReady) {
            btnFlashState.setClickable(false);
            btnFrontBackCamera.setClickable(false);
            btnMakePhoto.setClickable(false);
        } else {
            btnFlashState.setClickable(true);
            btnFrontBackCamera.setClickable(true);
            btnMakePhoto.setClickable(true);
        }
    }
}
