package com.evrazo.aos_zena2d_sdk.listener;

import android.view.View;

import java.io.File;

/**
 * Told by Network when an ad file download ends: the cached file with the view and product it was
 * asked for, or the error message.
 */
public interface IListenerDownLoad {
    void onDownLoad(File file, View view, int product);

    void onDownLoadError(String message, int product);
}
