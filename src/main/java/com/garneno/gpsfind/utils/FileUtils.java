/*
 * Starts single file downloads through the FileDownloader library and passes progress, completion
 * and failure on to a caller's FileDownLoaderCallBack. getInstance lazily creates one shared
 * instance. Each download call builds one task and wraps its callback in a fresh listener.
 */
package com.garneno.gpsfind.utils;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;

public class FileUtils {
    private static FileUtils instance;
    public static FileUtils getInstance() {
        if (instance == null) {
            instance = new FileUtils();
        }
        return instance;
    }

    /**
     * The task is created, configured and started in one chain, and the file is written to path. A
     * null callBack still lets the download run, but without reporting anything.
     */
    public void startDownLoadFileSingle(String url, String path, final FileDownLoaderCallBack callBack) {
        FileDownloader.getImpl().create(url).setPath(path)
                .setListener(fileDownloadListener(callBack)).start();
    }

    private FileDownloadListener fileDownloadListener (final FileDownLoaderCallBack callBack) {
        return new FileDownloadListener() {
            // Pending, paused and warn events are ignored, so callers learn nothing of queueing or
            // pauses.
            @Override
            protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {

            }

            @Override
            protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                if (callBack != null) callBack.downLoadProgress(task, soFarBytes, totalBytes);
            }

            @Override
            protected void completed(BaseDownloadTask task) {
                if (callBack != null) callBack.downLoadCompleted(task);
            }

            @Override
            protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            }

            @Override
            protected void error(BaseDownloadTask task, Throwable e) {
                if (callBack != null) callBack.downLoadError(task, e);
            }

            @Override
            protected void warn(BaseDownloadTask task) {
            }
        };
    }
}
