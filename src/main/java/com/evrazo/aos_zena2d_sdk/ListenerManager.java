/*
 * Maps each request type and each download type to at most one listener, and setListener replaces
 * any earlier listener for the same type. onListener looks up the network listener for a type and
 * passes the outcome on unchanged; with no listener registered, the outcome is dropped. Download
 * listeners are only stored here and read back through getListener.
 */
package com.evrazo.aos_zena2d_sdk;

import com.evrazo.aos_zena2d_sdk.listener.IListenerDownLoad;
import com.evrazo.aos_zena2d_sdk.listener.IListenerNetwork;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the listener registered for each kind of request and download, and hands Network's
 * outcomes on to them.
 */
public class ListenerManager {
    public enum NetworkType {
        CONFIG, READY, REQ, IMPRESSION, CLICK, WATCH,
        ADDRESS_COUNT, GET_MY_INFO, PUT_ADDRESS, WITHDRAW
    }

    public enum DownLoadType {
        IMAGE, VIDEO
    }

    private static ListenerManager instance = null;

    public static ListenerManager getInstance() {
        if (instance == null) {
            instance = new ListenerManager();
        }
        return instance;
    }

    /**
     * ConcurrentHashMap lets setListener and lookups run on different threads; a null type or
     * listener throws NullPointerException.
     */
    private final Map<NetworkType, IListenerNetwork> networkListeners = new ConcurrentHashMap<>();
    private final Map<DownLoadType, IListenerDownLoad> downLoadListeners = new ConcurrentHashMap<>();

    public void setListener(NetworkType type, IListenerNetwork listener) {
        networkListeners.put(type, listener);
    }

    public void setListener(DownLoadType type, IListenerDownLoad listener) {
        downLoadListeners.put(type, listener);
    }

    IListenerDownLoad getListener(DownLoadType type) {
        return downLoadListeners.get(type);
    }

    void onListener(NetworkType type, int product, String medID, String result, boolean success) {
        IListenerNetwork listener = networkListeners.get(type);
        if (listener != null) {
            listener.onNetwork(type, product, medID, result, success);
        }
    }
}
