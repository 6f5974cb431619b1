/*
 * Stores each name's server path and local path as one newline-joined string in the cached_files
 * shared preferences. put writes with apply, and the other methods read back through the same
 * preferences.
 */
package com.selbero.azimov.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.selbero.azimov.Controller;

import java.io.File;
import java.util.Map;

/**
 * The event's files cached on the device: each name with its path on the server and its local file.
 */
public class CachedFileMap {
    private static final CachedFileMap instance = new CachedFileMap();

    public static CachedFileMap getInstance() {
        return instance;
    }

    private SharedPreferences preferences() {
        return Controller.getAppContext().getSharedPreferences("cached_files", Context.MODE_PRIVATE);
    }

    public void put(String name, String serverPath, File file) {
        preferences().edit().putString(name, serverPath + "\n" + file.getPath()).apply();
    }

    /** @return each name with its server path and local path */
    @SuppressWarnings("unchecked")
    public Map<String, String> getAll() {
        return (Map<String, String>) preferences().getAll();
    }

    public File getFile(String name) {
        String entry = preferences().getString(name, null);
        // The local path is whatever follows the first newline: put("logo", "/t/logo.png", file)
        // gives back file's path. An unknown name gives null.
        return entry == null ? null : new File(entry.substring(entry.indexOf('\n') + 1));
    }

    public void clear() {
        preferences().edit().clear().apply();
    }
}
