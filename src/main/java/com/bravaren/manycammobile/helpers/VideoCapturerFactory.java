/*
 * Chooses a WebRTC VideoCapturer by camera facing, using the android.hardware.Camera API to list
 * the devices. getVideoCapturer builds a device-name string for a back camera and for a front
 * camera. It then passes the requested one to VideoCapturer.create, falling back from back to
 * front when no back capturer results. isFrontCamera and isBackCamera report whether any camera
 * with that facing exists.
 */
package com.bravaren.manycammobile.helpers;

import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;

import org.webrtc.VideoCapturer;

public class VideoCapturerFactory {

    /**
     * typeCamera 0 asks for the back camera and 1 for the front one; any other value returns null.
     * The result is also null when neither the requested camera nor its fallback yields a
     * capturer.
     */
    public static VideoCapturer getVideoCapturer(int typeCamera) {

        final int numberOfCameras = Camera.getNumberOfCameras();

        String backCameraDeviceName = null;
        String frontCameraDeviceName = null;

        for (int i = 0; i < numberOfCameras; ++i) {

            CameraInfo info = new CameraInfo();
            Camera.getCameraInfo(i, info);

            if (info.facing == CameraInfo.CAMERA_FACING_BACK) {
                // When several cameras share a facing, later indices overwrite earlier ones, so
                // the highest index wins. For example, back camera 0 with orientation 90 gives
                // "Camera 0, Facing back, Orientation 90", the name passed to
                // VideoCapturer.create.
                backCameraDeviceName = "Camera " + i + ", Facing back, Orientation " + info.orientation;
            } else if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
                frontCameraDeviceName = "Camera " + i + ", Facing front, Orientation " + info.orientation;
            }
        }

        VideoCapturer videoCapturer = null;

        if (typeCamera == 0) {
            if (backCameraDeviceName != null) {
                videoCapturer = VideoCapturer.create(backCameraDeviceName);
            }

            // no back camera available, fall back to the front one
            if (videoCapturer == null) {
                // Switching the value lets the front-camera block below run. A front request never
                // falls back to the back camera.
                typeCamera = 1;
            }
        }

        if (typeCamera == 1) {
            if (frontCameraDeviceName != null) {
                videoCapturer = VideoCapturer.create(frontCameraDeviceName);
            }
        }

        return videoCapturer;
    }

    public static boolean isFrontCamera() {
        final int numberOfCameras = Camera.getNumberOfCameras();

        for (int i = 0; i < numberOfCameras; ++i) {

            CameraInfo info = new CameraInfo();
            Camera.getCameraInfo(i, info);

            // Returns at the first front-facing camera without checking the rest.
            if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
                return true;
            }
        }
        return false;
    }

    public static boolean isBackCamera() {

        final int numberOfCameras = Camera.getNumberOfCameras();

        for (int i = 0; i < numberOfCameras; ++i) {

            CameraInfo info = new CameraInfo();
            Camera.getCameraInfo(i, info);

            if (info.facing == CameraInfo.CAMERA_FACING_BACK) {
                return true;
            }
        }

        return false;
    }
}
