package com.wellalin.lezhi.activity;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
