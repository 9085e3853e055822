package com.evrazo.aos_zena2d_sdk.listener;

import com.evrazo.aos_zena2d_sdk.ListenerManager;

/**
 * Told once per Network request: the response body with success true, or the error message with
 * success false.
 */
public interface IListenerNetwork {
    void onNetwork(ListenerManager.NetworkType type, int product, String medID, String result,
                   boolean success);
}
