/*
 * Callback for a request: one typed result and four status hooks.
 */
package com.garneno.gpsfind.utils;

public interface OnRequest<T> {
    void onComplete(T json);
    void onNoInternet();
    void onTimeOut();
    void onError();
    void onStartLoad();
}
