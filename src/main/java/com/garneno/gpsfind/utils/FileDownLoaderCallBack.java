/*
 * Callbacks for one file download: completion, failure with its cause, and progress as bytes done
 * against the total.
 */
package com.garneno.gpsfind.utils;

import com.liulishuo.filedownloader.BaseDownloadTask;

/**
 * What FileUtils reports for one download.
 */
public interface FileDownLoaderCallBack {
    void downLoadCompleted(BaseDownloadTask task);

    void downLoadError(BaseDownloadTask task, Throwable e);

    void downLoadProgress(BaseDownloadTask task, int soFarBytes, int totalBytes);
}
