/*
 * Tracks whether the given activity holds the camera and record-audio permissions, and keeps
 * asking until both are granted. The constructor reads the current grant state. requestPermissions
 * shows the system prompt or first an explanatory alert, and a flag stops a second request from
 * starting while one is still open. The activity must pass its permission results to
 * permissionCallback. That method updates both flags, clears the request flag and calls
 * requestPermissions again while either permission is still denied.
 */
package com.zaltaren.Broadcaster.config;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zaltaren.Broadcaster.R;

public class PermissionManager {
    private String[] mRequiredPermissions = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
    };

    private boolean mCameraPermission;
    private boolean mAudioPermission;

    /**
     * Set when a request starts and cleared only in permissionCallback, so calls made between
     * those two points do nothing.
     */
    private boolean mHasActiveRequest = false;

    /**
     * Results that carry any other request code are ignored by permissionCallback.
     */
    private int PERMISSIONS_REQUEST_CODE = 1;

    private Activity mPermissionRequestContext;

    public PermissionManager(Activity context)  {
        mPermissionRequestContext = context;

        mCameraPermission = ContextCompat.checkSelfPermission(mPermissionRequestContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        mAudioPermission = ContextCompat.checkSelfPermission(mPermissionRequestContext, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermissions() {
        if (mHasActiveRequest) {
            return;
        }

        mHasActiveRequest = true;

        // Goes straight to the system prompt only when a rationale is due for both permissions.
        // Otherwise, on a first request or after either permission was set to don't ask again, the
        // app shows its own alert first. Confirming or cancelling that alert still leads to the
        // system request.
        if (ActivityCompat.shouldShowRequestPermissionRationale(mPermissionRequestContext, mRequiredPermissions[0]) && ActivityCompat.shouldShowRequestPermissionRationale(mPermissionRequestContext, mRequiredPermissions[1])) {
            ActivityCompat.requestPermissions(mPermissionRequestContext, mRequiredPermissions, PERMISSIONS_REQUEST_CODE);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(mPermissionRequestContext);

            final Resources res = mPermissionRequestContext.getResources();

            builder.setTitle(res.getString(R.string.permissions)).setMessage(res.getString(R.string.do_not_ask_again_warning))
                    .setPositiveButton(res.getString(R.string.dialog_confirm_label), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            ActivityCompat.requestPermissions(mPermissionRequestContext, mRequiredPermissions, PERMISSIONS_REQUEST_CODE);
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                // Back or a tap outside closes the dialog without the button, and asks as well
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    ActivityCompat.requestPermissions(mPermissionRequestContext, mRequiredPermissions, PERMISSIONS_REQUEST_CODE);
                }
            }).show()
                    .getButton(AlertDialog.BUTTON_POSITIVE)
                    .setTextColor(res.getColor(android.R.color.black));
        }
    }

    public void permissionCallback(int requestCode, @NonNull String[] permissions,@NonNull int[] grantResults ) {
        if (requestCode != PERMISSIONS_REQUEST_CODE) {

            return;
        }

        // Matching results by name makes their order irrelevant. A permission missing from the
        // arrays, or arrays that are empty, leaves the earlier flag value unchanged.
        for (int i = 0; i < permissions.length; i++) {
            if (permissions[i].equals(Manifest.permission.CAMERA)) {
                mCameraPermission = grantResults[i] == PackageManager.PERMISSION_GRANTED;
            }
            if (permissions[i].equals(Manifest.permission.RECORD_AUDIO)) {
                mAudioPermission = grantResults[i] == PackageManager.PERMISSION_GRANTED;
            }
        }

        // Cleared before the retry below, so the guard in requestPermissions does not block it.
        mHasActiveRequest = false;

        if (!mCameraPermission || !mAudioPermission) {
            requestPermissions();
        }
    }

    public boolean getCameraPermission() {
        return mCameraPermission;
    }

    public boolean getAudioPermission() {
        return mAudioPermission;
    }

}
