/*
 * Keeps one shared list of cached ad files. getInstance creates the single instance on its first
 * call, and addCacheFile appends each file in call order, keeping duplicates.
 */
package com.evrazo.aos_zena2d_sdk;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's list of ad files downloaded into its cache.
 */
public class CacheManager {
    private static CacheManager instance = null;

    public static CacheManager getInstance() {
        if (instance == null) {
            instance = new CacheManager();
        }
        return instance;
    }

    private final List<File> cacheFiles = new ArrayList<>();

    public void addCacheFile(File file) {
        cacheFiles.add(file);
    }
}
