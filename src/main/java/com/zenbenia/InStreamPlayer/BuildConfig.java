package com.zenbenia.InStreamPlayer;

public final class BuildConfig {

    public static final boolean DEBUG = false;
}
