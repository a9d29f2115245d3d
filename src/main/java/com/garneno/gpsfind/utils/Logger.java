/*
 * Thin wrappers over Android's Log that pass a tag and message at five levels, but only while
 * LOG_ENABLE is set.
 */
package com.garneno.gpsfind.utils;

import android.util.Log;

public class Logger {
    
    /**
     * A compile-time constant; setting it false turns every method into a no-op without touching
     * callers.
     */
    private static final boolean LOG_ENABLE = true;
    
    public static void i(String tag, String content) {
        if (LOG_ENABLE) {
            Log.i(tag, content);
        }
    }
    
    public static void v(String tag, String content) {
        if (LOG_ENABLE) {
            Log.v(tag, content);
        }
    }
    
    public static void d(String tag, String content) {
        if (LOG_ENABLE) {
            Log.d(tag, content);
        }
    }
    
    public static void w(String tag, String content) {
        if (LOG_ENABLE) {
            Log.w(tag, content);
        }
    }
    
    public static void e(String tag, String content) {
        if (LOG_ENABLE) {
            Log.e(tag, content);
        }
    }
    
}
