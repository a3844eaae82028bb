package com.welridor.taxitrackcab;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("true");
}
