/*
 * Receives a request's raw reply string, which callers pass on without parsing it.
 */
package com.garneno.gpsfind.imple;

public interface CallbackReslut {
    void onCallResultStr(String result);
}
