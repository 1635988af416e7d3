/*
 * Callbacks that Downloader.download calls on the thread running the download.
 */
package app.download;

import java.io.File;

public interface DownloadListener {
    void onProgress(int percent);

    void onComplete(File file);

    void onError(String errorMessage);
}
