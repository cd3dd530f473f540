// Stand-in for the GoCoder SDK's camera view (WOWZCameraView): a plain FrameLayout that opens the
// selected android.hardware.Camera for its preview and, while previewing, hands a video frame
// (timecode and NV21 size of the frame size preset) to its listeners at the frame rate.
package com.lanteza.gocoder.sdk.api.devices;

import android.content.Context;
import android.content.res.TypedArray;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.lanteza.gocoder.sdk.android.R;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WOWZCameraView extends FrameLayout {

    public interface VideoFrameListener {
        void onVideoFrame(long timecodeNanos, int size);
    }

    /** Width and height of each frameSizePreset value. */
    private static final int[][] FRAME_SIZES = {{320, 240}, {640, 480}, {960, 540}, {1280, 720}, {1920, 1080}, {3840, 2160}};

    private final int mDefaultFacing;
    private final int mFrameWidth;
    private final int mFrameHeight;
    private int mFrameRate = 30;
    private WOWZCamera[] mCameras = new WOWZCamera[0];
    private WOWZCamera mCamera;
    private boolean mPreviewing;
    private final List<VideoFrameListener> mFrameListeners = new CopyOnWriteArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final Runnable mFrameTask = new Runnable() {
        @Override
        public void run() {
            if (mPreviewing) {
                long timecode = SystemClock.elapsedRealtimeNanos();
                for (VideoFrameListener listener : mFrameListeners) {
                    listener.onVideoFrame(timecode, mFrameWidth * mFrameHeight * 3 / 2);
                }
                mHandler.postDelayed(this, 1000 / mFrameRate);
            }
        }
    };

    public WOWZCameraView(Context context) {
        this(context, null);
    }

    public WOWZCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.WOWZCameraView);
        mDefaultFacing = a.getInt(R.styleable.WOWZCameraView_defaultCamera, Camera.CameraInfo.CAMERA_FACING_BACK);
        int[] size = FRAME_SIZES[Math.min(Math.max(a.getInt(R.styleable.WOWZCameraView_frameSizePreset, 3), 0), FRAME_SIZES.length - 1)];
        // scaleMode (fill, crop, center) places a preview that this stand-in does not draw
        a.recycle();
        mFrameWidth = size[0];
        mFrameHeight = size[1];
    }

    /** The device's cameras. */
    public WOWZCamera[] getCameras() {
        int count = Camera.getNumberOfCameras();
        if (mCameras.length != count) {
            mCameras = new WOWZCamera[count];
            for (int i = 0; i < count; i++) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(i, info);
                mCameras[i] = new WOWZCamera(i, info.facing);
            }
        }
        return mCameras;
    }

    /**
     * The selected camera: the first facing the defaultCamera side, else the first one. With no
     * camera at all, a camera without a platform device.
     */
    public WOWZCamera getCamera() {
        if (mCamera == null || mCamera.mCameraId < 0) {
            WOWZCamera[] cameras = getCameras();
            mCamera = cameras.length > 0 ? cameras[0] : new WOWZCamera(-1, mDefaultFacing);
            for (WOWZCamera camera : cameras) {
                if (camera.mFacing == mDefaultFacing) {
                    mCamera = camera;
                    break;
                }
            }
        }
        return mCamera;
    }

    public void setFrameRate(int frameRate) {
        mFrameRate = Math.max(frameRate, 1);
    }

    public void startPreview() {
        if (!mPreviewing && getCamera().open()) {
            getCamera().getPlatformDevice().startPreview();
            mPreviewing = true;
            mHandler.postDelayed(mFrameTask, 1000 / mFrameRate);
        }
    }

    public void stopPreview() {
        mPreviewing = false;
        mHandler.removeCallbacks(mFrameTask);
        if (mCamera != null) {
            mCamera.close();
        }
    }

    public boolean isPreviewing() {
        return mPreviewing;
    }

    public void addVideoFrameListener(VideoFrameListener listener) {
        if (!mFrameListeners.contains(listener)) {
            mFrameListeners.add(listener);
        }
    }

    public void removeVideoFrameListener(VideoFrameListener listener) {
        mFrameListeners.remove(listener);
    }
}
