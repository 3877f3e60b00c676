package com.torrinia.mypeople.interfaces;

import android.hardware.Camera;

/**
 * Camera setup result: ready with parameters and flash counter, or denied.
 */
public interface CallBackCamera {
    void OnCameraredy(Camera.Parameters cameraParameters, int flashCounter);
    void OnCameraDenied(boolean isCameraReady);
}
