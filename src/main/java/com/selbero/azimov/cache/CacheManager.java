/*
 * Empties the app's cache folder through a recursive delete that removes children before their
 * parent.
 */
package com.selbero.azimov.cache;

import com.selbero.azimov.Controller;

import java.io.File;

/**
 * The app's cached files, in its cache folder; each cache (the feed cache, ...) is a folder there.
 */
public class CacheManager {
    private static final CacheManager instance = new CacheManager();

    public static CacheManager getInstance() {
        return instance;
    }

    public void clearAll() {
        delete(Controller.getAppContext().getCacheDir(), false);
    }

    /**
     * With self false the top folder is kept, which is how clearAll keeps the cache folder.
     * listFiles returns null for a plain file, so such a file is only deleted when self is true.
     */
    public static void delete(File file, boolean self) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child, true);
            }
        }
        if (self) {
            file.delete();
        }
    }
}
