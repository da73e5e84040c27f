package com.belleren.meneame.host;

/**
 * Stand-in for the device's process start, for the JVM host (Robolectric). HoloEverywhere's
 * LayoutInflater reads Package.getPackage(...) for the packages it registers; on a JVM that is null
 * until a class of the package is loaded, so one class of each is loaded before any activity.
 */
public class HostApplication extends org.holoeverywhere.app.Application {
    static final Class<?>[] PRELOADED = {
            android.webkit.WebView.class,
            android.view.View.class,
            android.widget.TextView.class,
            android.support.v4.view.ViewPager.class,
            org.holoeverywhere.widget.TextView.class,
    };
}
