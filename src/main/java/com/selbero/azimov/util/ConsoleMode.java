/*
 * Reads the "console_mode" boolean from AppSetup on every call; nothing is cached here.
 */
package com.selbero.azimov.util;

import com.selbero.azimov.AppSetup;

/**
 * Console mode: the app runs on a shared kiosk device, which gets toasts instead of prompts.
 */
public class ConsoleMode {
    public static boolean isEnabled() {
        return AppSetup.getBoolean("console_mode");
    }
}
