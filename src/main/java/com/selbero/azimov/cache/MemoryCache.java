/*
 * Gives a single static clear entry point; its body is empty.
 */
package com.selbero.azimov.cache;

/**
 * Objects kept in memory between screens, dropped when memory is low. Nothing in this version keeps
 * any, so there is nothing to drop.
 */
public class MemoryCache {
    public static void clear() {
    }
}
