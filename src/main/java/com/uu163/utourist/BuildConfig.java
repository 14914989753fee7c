package com.uu163.utourist;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
