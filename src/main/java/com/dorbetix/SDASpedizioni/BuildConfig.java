package com.dorbetix.SDASpedizioni;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
