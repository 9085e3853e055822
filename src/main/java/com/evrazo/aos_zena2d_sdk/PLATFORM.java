package com.evrazo.aos_zena2d_sdk;

/**
 * Numbered platforms; 1 is this SDK's own, Android.
 */
public class PLATFORM {
    public static final int AOS = 1;

    public static String name(int platform) {
        return platform == AOS ? "AOS" : "";
    }
}
