package com.evrazo.aos_zena2d_sdk;

/**
 * Where Network sends its requests: the ad server and the wallet ("eth") server that the caller
 * sets, and the fixed routes on the ad server.
 */
public class Config {
    private static String serverPath = "";
    // Stays "" until set, which keeps the wallet requests off.
    private static String ethPath = "";

    public static void setServerPath(String path) {
        serverPath = path;
    }

    public static void setEthPath(String path) {
        ethPath = path;
    }

    public static String getServerPath() {
        return serverPath;
    }

    public static String getEthPath() {
        return ethPath;
    }

    public static String getConfigPath() {
        return "/ad-config";
    }

    public static String getReadyPath() {
        return "/ad-ready";
    }

    public static String getReqPath() {
        return "/ad-req";
    }

    public static String getImpressionPath() {
        return "/ad-impression";
    }

    public static String getClickPath() {
        return "/ad-click";
    }

    public static String getWatchPath() {
        return "/ad-watch";
    }
}
