/*
 * Sends one HTTP request per call and returns an ApiResponse with code 100 and the trimmed body,
 * or an error code and message. Cookies stored for the target scheme and host go out in a Cookie
 * header. When none are stored yet, the response's Set-Cookie headers fill a new CookieManager
 * that is registered back with AppController. Parameters are form-encoded by encodeParams into the
 * query string for GET or into the body for POST, and readStream turns the response into text.
 */
package com.ralbevan.vn.service;

import android.text.TextUtils;

import com.ralbevan.vn.application.AppController;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * Shares the app-wide CookieManager from AppController, so cookies set by one instance are sent by
 * every later instance to the host that set them.
 */
public class CookieHttpClient {

    private HttpURLConnection connection;
    /**
     * Starts as the app-wide manager and may be null. It is replaced by a new manager whenever a
     * response arrives while no cookie is stored.
     */
    private CookieManager cookieManager;

    public CookieHttpClient(){
        cookieManager = AppController.getInstance().getCookieManager();
    }

    public void disconnect() {
        if (connection != null) {
            try {
                connection.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Cleared so that a second call does nothing.
            connection = null;
        }
    }


    /**
     * Returns 404 for a null or blank url, and 101 to 107 by the kind of failure. The HTTP status
     * is never checked, so an error status only shows up when getInputStream throws, giving 102.
     */
    public ApiResponse requestWithCookies(String url, String method, List<RequestParam> params, String userAgent) {
        ApiResponse result = new ApiResponse();

        if (url == null || url.trim().isEmpty()) {
            return new ApiResponse(404, "Vui lòng kiểm tra lại server (404)", null);
        }

        try {
            if (method == null || method.trim().isEmpty()) method = "GET";

            if (method.equalsIgnoreCase("GET") && params != null) {
                url += (url.contains("?") ? "&" : "?") + this.encodeParams(params);
            }

            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoInput(true);
            connection.setRequestMethod(method);
            // A null or blank userAgent falls back to the platform's http.agent system property.
            if(userAgent != null && !userAgent.trim().isEmpty()){
                connection.setRequestProperty("User-Agent", userAgent);
            } else {
                connection.setRequestProperty("User-Agent", System.getProperty("http.agent"));
            }

            // Joins the stored cookies of the requested host with ";" into one Cookie header, so
            // cookies go only to the host that set them.
            if(cookieManager != null && cookieManager.getCookieStore().get(hostUri()).size() > 0){
                // Plain cookies print as name=value, so stored cookies a=1 and b=2 give the header
                // "a=1;b=2".
                connection.setRequestProperty("Cookie", TextUtils.join(";",  cookieManager.getCookieStore().get(hostUri())));
            }

            // Only the connect step is bounded, at 20000 ms; no read timeout is set here.
            connection.setConnectTimeout(20000);

            // if POST then get params parse to query string then set post data to request body
            if (method.equalsIgnoreCase("POST") && params != null) {
                // The body must be written before connect(), and closing the writer flushes the
                // encoded form.
                connection.setDoOutput(true);
                OutputStream os = connection.getOutputStream();
                if (os != null) {
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "utf-8"));
                    writer.write(encodeParams(params));
                    writer.close();
                    os.close();
                }
            }

            connection.connect();

            // Store the session cookies from the first response only
            if(cookieManager == null || cookieManager.getCookieStore().getCookies().size() == 0){
                // The field is replaced even when no Set-Cookie header arrives, but AppController
                // receives the new manager only when one was found.
                cookieManager = new CookieManager();
                List<String> cookies = null;
                // Header names are case-insensitive: servers may send Set-cookie.
                for (java.util.Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                    // The constant is the receiver because the status line sits under a null key.
                    // If several keys differ only in case, the last one iterated wins.
                    if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                        cookies = header.getValue();
                    }
                }
                if (cookies != null) {
                    for (String cookieHeader : cookies) {
                        // Only the first cookie parsed from each header line is kept, bound to
                        // the host that answered.
                        cookieManager.getCookieStore().add(hostUri(), HttpCookie.parse(cookieHeader).get(0));
                    }
                    AppController.getInstance().setCookieManager(cookieManager);
                }
            }

            InputStream is = new BufferedInputStream(connection.getInputStream());
            String respData = this.readStream(is);
            if (respData != null) {
                respData = respData.trim();
            }

            result = new ApiResponse(100, "Success", respData);

        } catch (ProtocolException e) {
            e.printStackTrace();
            return new ApiResponse(101, "Không thể kết nối đến server (101)", null);
        } catch (IllegalAccessError e) {
            e.printStackTrace();
            return new ApiResponse(107, "Không thể kết nối đến server (107)", null);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return new ApiResponse(106, "Không thể kết nối đến server (106)", null);
        } catch (NullPointerException e) {
            e.printStackTrace();
            // A null parameter name or value makes URLEncoder throw here, giving 105.
            return new ApiResponse(105, "Không thể kết nối đến server (105)", null);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return new ApiResponse(104, "Không thể kết nối đến server (104)", null);
        } catch (IOException e) {
            e.printStackTrace();
            // Its subclasses ProtocolException and UnsupportedEncodingException are caught first
            // so they keep their own codes. Malformed URLs and failed connects or reads land here.
            return new ApiResponse(102, "Không thể kết nối đến server (102)", null);
        } catch (Exception e) {
            e.printStackTrace();
            return new ApiResponse(103, "Không thể kết nối đến server (103)", null);
        } finally {
            // The field still points at the closed connection afterwards.
            if (this.connection != null) {
                connection.disconnect();
            }
        }

        return result;
    }


    /**
     * Joins UTF-8 form-encoded name=value pairs with "&": [q="a b&c", n="1"] gives
     * "q=a+b%26c&n=1". A null or empty list gives an empty string.
     */
    private String encodeParams(List<RequestParam> list) throws UnsupportedEncodingException {
        if(list == null) return "";
        StringBuilder form = new StringBuilder();
        boolean first = true;
        for(RequestParam item : list){
            if(first) first = false;
            else form.append("&");
            form.append( URLEncoder.encode(item.getName(), "utf-8") );
            form.append("=");
            form.append( URLEncoder.encode(item.getValue(), "utf-8") );
        }
        return form.toString();
    }

    /**
     * Rejoins lines with "\n", so "\r\n" becomes "\n", the last line break is dropped, and leading
     * empty lines vanish because the separator is added only once text exists: "\n\nab\r\ncd\n"
     * gives "ab\ncd". Read errors are logged and rethrown after the stream is closed.
     */
    private String readStream(InputStream is) throws IOException {
        if(is == null){ return null; }

        StringBuilder sb = new StringBuilder();
        BufferedReader reader = null;
        try
        {
            reader = new BufferedReader(new InputStreamReader(is, "utf-8"), 8);
            String line;
            while ((line = reader.readLine()) != null) {
                if(sb.length() > 0){
                    sb.append("\n");
                }
                sb.append(line);
            }
        }
        catch (UnsupportedEncodingException e) { e.printStackTrace(); }
        catch (IOException e) { e.printStackTrace(); throw e; }
        finally
        {
            try {
                is.close();
            } catch (IOException e) { e.printStackTrace(); }
        }
        return sb.toString();
    }

    /**
     * The scheme and host of the connection's URL (after any redirect), which the cookie store
     * keys cookies by.
     */
    private URI hostUri() throws URISyntaxException {
        return new URI(connection.getURL().getProtocol(), connection.getURL().getHost(), null, null);
    }
}
