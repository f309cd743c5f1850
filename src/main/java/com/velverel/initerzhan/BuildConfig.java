package com.velverel.initerzhan;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
