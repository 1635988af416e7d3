/*
 * Serializes any object to a UTF-8 JSON request body with Gson, which by default omits null
 * fields.
 */
package app.util;

import com.google.gson.Gson;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class JsonBodyUtils {
    public static RequestBody toRequestBody(Object object) {
        return RequestBody.create(new Gson().toJson(object), MediaType.get("application/json; charset=utf-8"));
    }
}
