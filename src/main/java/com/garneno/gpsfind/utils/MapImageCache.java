package com.garneno.gpsfind.utils;

import android.os.Environment;

import java.io.File;

/**
 * Looks up map tiles cached on external storage under amapdemo/Cache/.
 */
public class MapImageCache {
    private static final String ALBUM_PATH = Environment.getExternalStorageDirectory() + "/amapdemo/Cache/";
    private static MapImageCache instance;

    public static MapImageCache getInstance() {
        if (instance == null) {
            instance = new MapImageCache();
        }
        return instance;
    }

    /**
     * relPath is relative to the cache root, e.g. "L05/m/0213"; true when that tile file exists.
     */
    public boolean isBitmapExit(String relPath) {
        return new File(ALBUM_PATH + relPath).isFile();
    }
}
