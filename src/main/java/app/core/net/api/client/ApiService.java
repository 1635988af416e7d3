/*
 * Declares the single Retrofit call: a POST to downloadInfo, relative to the base URL, carrying an
 * Authorization header and a prebuilt request body.
 */
package app.core.net.api.client;

import com.teltevex.guide.bean.DownloadInfoRspBean;

import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface ApiService {
    @POST("downloadInfo")
    Call<DownloadInfoRspBean> getDownloadInfo(@Header("Authorization") String bearerToken, @Body RequestBody body);
}
