package com.ralbevan.vn.service.network;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbevan.vn.application.AppController;
import com.ralbevan.vn.callback.JsonResponseListener;
import com.ralbevan.vn.model.DeviceProfile;
import com.ralbevan.vn.util.AppUtils;
import com.ralbevan.vn.util.SessionData;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ChannelApi {
    /**
     * Used when neither the profile nor the decrypted value supplies an auth URL.
     */
    public static final String FALLBACK_AUTH_URL = AppUtils.base64Decode("aHR0cHM6Ly9hYWEtc3RhZ2Uuc2N0di52bi9hcGlvdHQvc2ltcGxlX2F1dGhlbg==");
    public static final String API_BASE_URL = AppUtils.base64Decode("aHR0cHM6Ly9hcGktc3RhZ2Uuc2N0di52bi9vdHQv");
    private Context context;

    public ChannelApi(Context context) {
        this.context = context;
    }

    private String getMacAddress() {
        String macAddress = "ERROR-MAC";
        try {
            WifiManager wifiMan =
                    (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiMan.getConnectionInfo();
            macAddress = wifiInfo.getMacAddress();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return macAddress;
    }

    public void requestAuth(final JsonResponseListener listener) {
        AppController appCtrl = AppController.getInstance();
        SessionData sessionData = appCtrl.getPreferences();

        DeviceProfile deviceProfile = sessionData.getDeviceProfile();
        String platform = deviceProfile.getVersion() != null ? deviceProfile.getVersion() : "17";
        String token = deviceProfile.getToken() != null ? deviceProfile.getToken() : "VlRsZFJTc1NaRkpUUjFOYVJuQlVVbXhPVUZaclNsTlZSbEYzVUZFOVBRPT0=";
        // The decrypted value takes priority; the profile URL or this fallback is used only when
        // it is null or blank.
        String fallbackAuth = deviceProfile.getAuthUrl() != null ? deviceProfile.getAuthUrl() : FALLBACK_AUTH_URL;

        AesDecryptor aesDecryptor = new AesDecryptor();
        String authApi = aesDecryptor.decrypt();
        if (authApi == null || authApi.trim().isEmpty()) {
            authApi = fallbackAuth;
        } else {
            // The decrypted value is treated as a base URL, so it must end with a separator before
            // the path is appended.
            authApi = authApi.trim() + "simple_authen";
        }

        String macDevice = deviceProfile.getMacType() != null ? deviceProfile.getMacType() : "2";
        // Type "1" sends a fixed placeholder, "2" (also a missing type, as in the built-in
        // profile) reads the Wi-Fi MAC, and any other value is sent through as given.
        switch (macDevice) {
            case "1":
                macDevice = "ERROR-MAC";
                break;
            case "2":
                macDevice = getMacAddress();
                break;
            default:
                break;
        }

        Map<String, String> postParams = new HashMap<>();
        postParams.put("device_model", deviceProfile.getDeviceModel());
        postParams.put("manufacturer_id", deviceProfile.getManufacturerId());
        postParams.put("type_id", "2");
        // The concatenation with "" keeps the value a String even if the version changes type.
        postParams.put("version", "" + platform);
        postParams.put("gcm", "");
        postParams.put("mac_device", macDevice);

        // The token goes in the query string unencoded, so it must already be URL-safe.
        String targetUrl = authApi + "?tok=" + token + "&cli=1&lang=vi";

        ParamJsonRequest jsonReq = new ParamJsonRequest(Request.Method.POST, targetUrl, postParams, 0, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleResponse(response);
            }

            public void handleResponse(JSONObject response) {
                listener.onJsonResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onErrorResponse(error);
            }
        });
        RequestManager.getInstance(context).addToRequestQueue(jsonReq);
    }

    public void requestChannelPlay(String cateId, String channelId, final JsonResponseListener listener) {
        AppController appCtrl = AppController.getInstance();
        SessionData sessionData = appCtrl.getPreferences();

        DeviceProfile deviceProfile = sessionData.getDeviceProfile();
        String token = deviceProfile.getToken() != null ? deviceProfile.getToken() : "VlRsZFJTc1NaRkpUUjFOYVJuQlVVbXhPVUZaclNsTlZSbEYzVUZFOVBRPT0=";

        // A null or blank base URL from the profile falls back to the built-in one. The value must
        // end with "/" because a path segment is appended directly.
        String authApi = (deviceProfile.getApiUrl() == null || deviceProfile.getApiUrl().trim().isEmpty())
                ? API_BASE_URL : deviceProfile.getApiUrl();

        Map<String, String> postParams = new HashMap<>();
        postParams.put("manufacturer_id", deviceProfile.getManufacturerId());
        postParams.put("cate_id", "" + cateId);
        // Optional ids are left out of the body entirely rather than sent as "null".
        if (deviceProfile.getDeviceId() != null) {
            postParams.put("device_id", "" + deviceProfile.getDeviceId());
        }
        // A null product id is sent as the literal text "null".
        postParams.put("product_id", "" + deviceProfile.getProductId());
        postParams.put("channel_id", "" + channelId);
        if (deviceProfile.getMemberId() != null) {
            postParams.put("member_id", "" + deviceProfile.getMemberId());
        }
        postParams.put("lang", "vi");

        String targetUrl = authApi + "channel_play" + "?tok=" + token + "&cli=1&lang=vi";

        ParamJsonRequest jsonReq = new ParamJsonRequest(Request.Method.POST, targetUrl, postParams, 0, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleResponse(response);
            }

            public void handleResponse(JSONObject response) {
                listener.onJsonResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onErrorResponse(error);
            }
        });
        RequestManager.getInstance(context).addToRequestQueue(jsonReq);
    }
}
