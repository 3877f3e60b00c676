package com.torrinia.mypeople.interfaces;

import android.hardware.Camera;

/**
 * Camera setup result: ready with parameters and camera id, or denied.
 */
public interface CallBackCamera {
    void OnCameraredy(Camera.Parameters cameraParameters, int cameraId);
    void OnCameraDenied(boolean isCameraReady);
}
