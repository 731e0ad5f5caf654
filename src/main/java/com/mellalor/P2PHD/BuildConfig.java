package com.mellalor.P2PHD;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
