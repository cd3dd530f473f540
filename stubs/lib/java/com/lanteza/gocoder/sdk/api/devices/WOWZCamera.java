// Stand-in for the GoCoder SDK's camera (WOWZCamera): one android.hardware.Camera by id, opened by
// WOWZCameraView, with its focus mode applied to the camera's parameters.
package com.lanteza.gocoder.sdk.api.devices;

import android.hardware.Camera;

import java.util.List;

public class WOWZCamera {

    public static final int FOCUS_MODE_OFF = 0;
    public static final int FOCUS_MODE_AUTO = 1;
    public static final int FOCUS_MODE_CONTINUOUS = 3;

    public static final int CAPABILITY_AUTOFOCUS = 1;
    public static final int CAPABILITY_ZOOM = 2;

    final int mCameraId;
    final int mFacing;
    private Camera mDevice;
    private int mFocusMode = FOCUS_MODE_CONTINUOUS;

    /** cameraId -1 stands for no camera: it never opens. */
    WOWZCamera(int cameraId, int facing) {
        mCameraId = cameraId;
        mFacing = facing;
    }

    /** The open camera, or null when it is not open. */
    public Camera getPlatformDevice() {
        return mDevice;
    }

    public int getFocusMode() {
        return mFocusMode;
    }

    public void setFocusMode(int focusMode) {
        mFocusMode = focusMode;
        if (mDevice != null) {
            Camera.Parameters params = mDevice.getParameters();
            params.setFocusMode(focusMode == FOCUS_MODE_CONTINUOUS ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO
                : focusMode == FOCUS_MODE_AUTO ? Camera.Parameters.FOCUS_MODE_AUTO : Camera.Parameters.FOCUS_MODE_FIXED);
            mDevice.setParameters(params);
        }
    }

    /** What the open camera supports: CAPABILITY_AUTOFOCUS or CAPABILITY_ZOOM. */
    public boolean hasCapability(int capability) {
        if (mDevice == null) {
            return false;
        }
        Camera.Parameters params = mDevice.getParameters();
        if (capability == CAPABILITY_AUTOFOCUS) {
            List<String> modes = params.getSupportedFocusModes();
            return modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        return capability == CAPABILITY_ZOOM && params.isZoomSupported();
    }

    boolean open() {
        if (mDevice == null && mCameraId >= 0) {
            try {
                mDevice = Camera.open(mCameraId);
            } catch (RuntimeException e) {
                return false;
            }
            setFocusMode(mFocusMode);
        }
        return mDevice != null;
    }

    void close() {
        if (mDevice != null) {
            mDevice.stopPreview();
            mDevice.release();
            mDevice = null;
        }
    }
}
