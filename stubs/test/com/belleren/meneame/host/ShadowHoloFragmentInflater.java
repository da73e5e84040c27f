package com.belleren.meneame.host;

import android.content.Context;
import android.content.ContextWrapper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;

import org.holoeverywhere.LayoutInflater;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for support-v4 r13 under Robolectric (r7 has no nested fragments): android.support.v4.app._HoloFragmentInflater writes
 * Fragment.mParentFragment (r11+), so every fragment tag in a layout fails with NoSuchFieldError.
 * Delegate to r7's own FragmentActivity.onCreateView("fragment", ...), which does the same job
 * for activity-level fragments (r7 has no nested fragments).
 */
@Implements(className = "android.support.v4.app._HoloFragmentInflater")
public class ShadowHoloFragmentInflater {
    @Implementation
    public static View inflate(LayoutInflater layoutInflater, AttributeSet attrs, View parent,
            Fragment fragment) {
        FragmentActivity activity = layoutInflater.getFragmentActivity();
        Context context = layoutInflater.getContext();
        while (activity == null && context instanceof ContextWrapper) {
            if (context instanceof FragmentActivity) {
                activity = (FragmentActivity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (activity == null) {
            throw new IllegalStateException("Cannot find any reference to FragmentActivity");
        }
        // The parent and fragment arguments are ignored, so a fragment tag inside a fragment is
        // not attached to that fragment.
        return activity.onCreateView("fragment", activity, attrs);
    }
}
