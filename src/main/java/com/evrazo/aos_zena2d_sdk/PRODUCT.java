/*
 * Numbers each ad product and maps the number back to its upper-case name; name(3) gives "VIDEO",
 * and any other number, such as -2, gives an empty string.
 */
package com.evrazo.aos_zena2d_sdk;

/**
 * Numbered ad products that the SDK reports on.
 */
public class PRODUCT {
    public static final int BANNER = 1;
    public static final int INTERSTITIAL = 2;
    public static final int VIDEO = 3;

    public static String name(int product) {
        switch (product) {
            case BANNER: return "BANNER";
            case INTERSTITIAL: return "INTERSTITIAL";
            case VIDEO: return "VIDEO";
            default: return "";
        }
    }
}
