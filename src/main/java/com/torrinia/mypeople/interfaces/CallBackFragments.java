/*
 * Actions a hosting activity offers its fragments: touch forwarding, camera, flash, gallery and
 * filter-state reports; changeFrontBackCamera may throw IOException.
 */
package com.torrinia.mypeople.interfaces;

import android.view.MotionEvent;

import java.io.IOException;

public interface CallBackFragments {
    void catchEvent(MotionEvent event);
    void postPhotoClick();
    void clearImageContainer();
    void openGallery();
    void changeFlashState(String currentFlashState);
    void changeFrontBackCamera() throws IOException;
    void makePhoto();
    void fastBtnMainFilterStateChange(boolean filterState);
    void fastBtnMinorFilterStateChange(boolean filterState);
}
