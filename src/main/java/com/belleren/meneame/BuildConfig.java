package com.belleren.meneame;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
