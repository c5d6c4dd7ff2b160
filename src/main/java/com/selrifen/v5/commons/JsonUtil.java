package com.selrifen.v5.commons;

import org.json.JSONObject;

import okhttp3.ResponseBody;
import retrofit2.Response;

public class JsonUtil {

    /**
     * The response body's JSON object, or null when there is no body or it is not a JSON object.
     * The body can be read only once.
     */
    public static JSONObject getResponseData(Response<ResponseBody> response) {
        ResponseBody body = response.body();
        if (body == null) {
            return null;
        }
        try {
            return new JSONObject(body.string());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
