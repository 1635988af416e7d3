/*
 * Caches one Retrofit ApiService for the current server URL and rebuilds it when the guide.server
 * property changes; synchronized keeps two threads from building or swapping it at once.
 */
package app.core.net.api.client;

import app.child.NetworkConstants;
import app.util.MainThread;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiServiceHolder {
    private static ApiService service;
    private static String serviceUrl;

    /** Built once for the server address of NetworkConstants; calls back on the main thread. */
    public static synchronized ApiService getService() {
        String url = NetworkConstants.getServerUrl();
        // Comparing against serviceUrl means a new address, such as a test's fresh mock server
        // port, yields a new instance instead of reusing the old base URL.
        if (service == null || !url.equals(serviceUrl)) {
            service = new Retrofit.Builder()
                    .baseUrl(url)
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(MainThread::post)
                    .build()
                    .create(ApiService.class);
            serviceUrl = url;
        }
        return service;
    }
}
