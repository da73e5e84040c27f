package com.belleren.meneame.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for support-v4 r13 under Robolectric: r7 is the newest on Maven Central. HoloEverywhere 1.6.8 was built
 * against r13; android.support.v4.app._HoloFragment.onDestroyView() reads
 * Fragment.mChildFragmentManager (nested fragments, r11+), which r7 lacks -> NoSuchFieldError on
 * every fragment teardown. r7 has no child fragments, so only the support Fragment's own
 * onDestroyView() is run.
 */
@Implements(className = "android.support.v4.app._HoloFragment")
public class ShadowHoloFragment {
    @RealObject android.support.v4.app.Fragment realFragment;

    @Implementation
    public void onDestroyView() {
        reflector(SupportFragmentReflector.class, realFragment).onDestroyView();
    }

    @ForType(android.support.v4.app.Fragment.class)
    interface SupportFragmentReflector {
        @Direct
        void onDestroyView();
    }
}
