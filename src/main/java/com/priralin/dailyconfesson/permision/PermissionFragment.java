package com.priralin.dailyconfesson.permision;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import java.util.Map;

/**
 * Asks the user for a set of runtime permissions and tells its listener once whether they were granted,
 * then goes away. It shows nothing itself: the system's permission dialog is the UI.
 * The result arrives either through the activity result registry or from the hosting activity's
 * onRequestPermissionsResult, which hands it on to this fragment.
 */
public class PermissionFragment extends DialogFragment {

    private String[] mPermissions;
    private PermissionListener mListener;
    private boolean mRequested;
    private boolean mReported;

    private final ActivityResultLauncher<String[]> mPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            new ActivityResultCallback<Map<String, Boolean>>() {
                @Override
                public void onActivityResult(Map<String, Boolean> result) {
                    if (result.isEmpty()) {
                        // the request was interrupted
                        report(false);
                        return;
                    }
                    boolean granted = true;
                    for (Map.Entry<String, Boolean> entry : result.entrySet()) {
                        if (isNeeded(entry.getKey()) && !Boolean.TRUE.equals(entry.getValue())) {
                            granted = false;
                        }
                    }
                    report(granted);
                }
            });

    /**
     * Used by the system when it recreates the fragment; such a fragment has no listener and goes away.
     */
    public PermissionFragment() {
        mPermissions = new String[0];
    }

    public PermissionFragment(String[] permissions, PermissionListener listener) {
        mPermissions = permissions;
        mListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setShowsDialog(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mListener == null) {
            dismissAllowingStateLoss();
            return;
        }
        if (mRequested || mReported) {
            return;
        }
        if (isGranted()) {
            report(true);
            return;
        }
        mRequested = true;
        mPermissionLauncher.launch(mPermissions);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (permissions.length == 0 || grantResults.length < permissions.length) {
            // the request was interrupted
            report(false);
            return;
        }
        boolean granted = true;
        for (int i = 0; i < permissions.length; i++) {
            if (isNeeded(permissions[i]) && grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        report(granted);
    }

    private boolean isGranted() {
        if (getContext() == null) {
            return false;
        }
        for (String permission : mPermissions) {
            if (!isNeeded(permission)) {
                continue;
            }
            if (ContextCompat.checkSelfPermission(getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private boolean isNeeded(String permission) {
        // From Android 11 on, writing to shared storage goes through MediaStore and
        // WRITE_EXTERNAL_STORAGE is never granted any more.
        return !(Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R);
    }

    private void report(boolean granted) {
        if (mReported) {
            return;
        }
        mReported = true;
        if (mListener != null) {
            if (granted) {
                mListener.onPermissionGrant();
            } else {
                mListener.onPermissionDeny();
            }
        }
        if (isAdded()) {
            dismissAllowingStateLoss();
        }
    }
}
