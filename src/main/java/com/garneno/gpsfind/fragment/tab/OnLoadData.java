/*
 * Callback a tab uses to ask for a page of devices; the loader messages the given Handler when
 * done.
 */
package com.garneno.gpsfind.fragment.tab;

import android.os.Handler;

public interface OnLoadData {
    void onRefresh(int page, Handler handler);
}
