/*
 * Asks for the overlay permission through a fragment with no view. request() adds a new fragment
 * to the activity, and onCreate passes it to OverlayPermission to open the settings screen. When
 * that screen returns, onActivityResult reports whether overlays can now be drawn, then removes
 * the fragment.
 */
package com.huimee.dabaoapp.ui.floatview;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import app.floatview.OverlayPermission;

/**
 * A fragment without a view that asks for the overlay permission and answers once the settings
 * screen returns.
 */
public class PermissionFragment extends Fragment {

    private static final String TAG = "OverlayPermissionFragment";

    /**
     * Set only by request(), right after construction; a fragment built any other way has none, so
     * nothing is reported for it.
     */
    private OnPermissionResult callback;

    public interface OnPermissionResult {
        void onPermissionResult(boolean granted);
    }

    public static void request(Activity activity, OnPermissionResult callback) {
        PermissionFragment fragment = new PermissionFragment();
        fragment.callback = callback;
        activity.getFragmentManager().beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OverlayPermission.requestPermissionFragment(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes are ignored, and the fragment stays in place for its
        // own.
        if (requestCode != OverlayPermission.REQUEST_CODE) {
            return;
        }
        if (callback != null) {
            // The answer comes from canDrawOverlays, not from resultCode.
            callback.onPermissionResult(OverlayPermission.canDrawOverlays(getActivity()));
        }
        getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
    }
}
