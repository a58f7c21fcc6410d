package ru.draletra.termopress3;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
