/*
 * Downloads a URL into a folder with OkHttp, naming the file after the last path segment, and
 * reports progress, failure or the finished file to a DownloadListener. One shared instance holds
 * one OkHttpClient. The download blocks the calling thread, so it must run off the main thread,
 * where Android forbids network calls.
 */
package app.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.download.DownloadListener;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class Downloader {
    private static final Downloader instance = new Downloader();
    private final OkHttpClient client = new OkHttpClient();

    public static Downloader getInstance() {
        return instance;
    }

    public void download(String url, String savePath, DownloadListener listener) {
        if (url == null) {
            listener.onError("no download url");
            return;
        }
        File file = new File(savePath, url.substring(url.lastIndexOf('/') + 1));
        Request request = new Request.Builder().url(url).build();
        // try-with-resources closes the response on every path, releasing the connection.
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                listener.onError("http " + response.code());
                return;
            }
            ResponseBody body = response.body();
            // contentLength is -1 when the server sends no length; then total > 0 fails and no
            // progress is reported.
            long total = body.contentLength(), done = 0;
            // Starting at -1 makes the first chunk always report.
            int percent = -1;
            byte[] buffer = new byte[8192];
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // Reports only when the whole percent changes: for a total of 20000 read in
                    // chunks of 8192, 8192 and 3616 bytes, it reports 40, 81 and 100.
                    if (total > 0 && done * 100 / total != percent) {
                        percent = (int) (done * 100 / total);
                        listener.onProgress(percent);
                    }
                }
            }
        } catch (IOException e) {
            // Connection and stream failures both land here; a partly written file is left in
            // place.
            listener.onError(e.getMessage());
            return;
        }
        // Reached only after every byte is written and both streams are closed.
        listener.onComplete(file);
    }
}
