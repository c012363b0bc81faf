package com.priralin.dailyconfesson.permision;

import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

/**
 * Asks the user for a set of runtime permissions and tells its listener once whether they were granted,
 * then goes away. The system's permission dialog is its only UI; the result arrives here directly
 * or from the hosting activity's onRequestPermissionsResult.
 */
public class PermissionFragment extends DialogFragment {

    private static final int PERMISSION_REQUEST_CODE = 1;
    private String[] mPermissions;
    private PermissionListener mListener;
    /**
     * Makes sure the listener hears the result only once, even if it is delivered more than once.
     */
    private boolean mReported;

    /** Used by the framework when it re-creates the fragment; such a fragment has no listener and goes away. */
    public PermissionFragment() {
    }

    public PermissionFragment(String[] permissions, PermissionListener listener) {
        mPermissions = permissions;
        mListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment shows no window of its own; the system permission dialog is its only UI.
        setShowsDialog(false);
        // A fragment re-created by the framework has no listener, so it leaves without asking.
        if (mListener == null) {
            dismissAllowingStateLoss();
            return;
        }
        requestPermissions(mPermissions, PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (mReported) {
            return;
        }
        mReported = true;
        // An empty result, as from an interrupted request, counts as denied. Otherwise every
        // permission must be granted.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            mListener.onPermissionGrant();
        } else {
            mListener.onPermissionDeny();
        }
        // State loss is allowed because the result can arrive after the host has saved its state.
        dismissAllowingStateLoss();
    }
}
