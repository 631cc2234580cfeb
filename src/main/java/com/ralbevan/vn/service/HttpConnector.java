/*
 * Sends one HTTP request per call with HttpURLConnection and keeps the cookies each reply sets in
 * a CookieManager owned by the instance, adding them as a Cookie header to later requests whose
 * URL they match. Both public request methods funnel into send, which encodes the form fields,
 * puts them in the query for GET or in the body for POST, and maps the outcome to an ApiResponse:
 * 100 with the trimmed body on status 200, 108 for other statuses, 102 or 103 on exceptions, 404
 * for a blank URL. State shared between calls is the cookie store and the connection field, which
 * send clears in finally.
 */
package com.ralbevan.vn.service;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * A page session: the cookies a page sets are sent back by the following requests of the same
 * instance, so a page can be read and then posted to as the same visitor. Replies use the
 * ApiResponse codes of HttpClient (100 = the page came back).
 */
public class HttpConnector {

    /**
     * Fills from the headers of every reply this instance receives and is read before each
     * request, which is what makes consecutive calls look like one visitor.
     */
    private final CookieManager cookieManager = new CookieManager();
    /**
     * The connection of the request in progress; it is null between calls because send ends with
     * disconnect.
     */
    private HttpURLConnection connection;

    /**
     * Sends without a Referer; a null or blank method means GET.
     */
    public ApiResponse request(String url, String method, List<RequestParam> params, String userAgent) {
        return send(url, method, params, userAgent, null);
    }

    /**
     * Posts the form to the page it came from, naming that page as the Referer.
     */
    public ApiResponse postWithReferer(String url, List<RequestParam> params, String userAgent) {
        return send(url, "POST", params, userAgent, url);
    }

    /**
     * Closes and forgets the current connection; with none open it does nothing.
     */
    public void disconnect() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }

    private ApiResponse send(String url, String method, List<RequestParam> params, String userAgent, String referer) {
        // A blank URL is answered before any connection is made.
        if (url == null || url.trim().isEmpty()) {
            return new ApiResponse(404, "Vui lòng kiểm tra lại server (404)", null);
        }
        try {
            if (method == null || method.trim().isEmpty()) method = "GET";
            String form = encodeParams(params);
            if (method.equalsIgnoreCase("GET") && !form.isEmpty()) {
                url += (url.contains("?") ? "&" : "?") + form;
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method.toUpperCase());
            connection.setConnectTimeout(20000);
            if (userAgent != null && !userAgent.isEmpty()) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            if (referer != null) {
                connection.setRequestProperty("Referer", referer);
            }
            // The manager is not installed as the default cookie handler, so matching cookies are
            // added by hand as name=value joined by "; ", e.g. "sid=1; lang=vi".
            List<HttpCookie> cookies = cookieManager.getCookieStore().get(URI.create(url));
            if (!cookies.isEmpty()) {
                StringBuilder header = new StringBuilder();
                for (HttpCookie cookie : cookies) {
                    header.append(header.length() > 0 ? "; " : "").append(cookie.getName()).append('=').append(cookie.getValue());
                }
                connection.setRequestProperty("Cookie", header.toString());
            }
            if (method.equalsIgnoreCase("POST")) {
                // setDoOutput must come before getOutputStream; the body is the UTF-8 form text,
                // which may be empty.
                connection.setDoOutput(true);
                OutputStream os = connection.getOutputStream();
                os.write(form.getBytes("utf-8"));
                os.close();
            }
            // getResponseCode sends the request and waits for the reply; cookies are stored before
            // the status check, so a non-200 reply still sets them.
            int respCode = connection.getResponseCode();
            cookieManager.put(URI.create(url), connection.getHeaderFields());
            if (respCode != HttpURLConnection.HTTP_OK) {
                return new ApiResponse(108, "Không thể kết nối đến server (108_" + respCode + ")", null);
            }
            // Lines are joined with "\n", so the page's own line endings are not kept, and the
            // result is trimmed.
            StringBuilder body = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                body.append(body.length() > 0 ? "\n" : "").append(line);
            }
            reader.close();
            return new ApiResponse(100, "Success", body.toString().trim());
        } catch (IOException e) {
            e.printStackTrace();
            return new ApiResponse(102, "Không thể kết nối đến server (102)", null);
        } catch (Exception e) {
            e.printStackTrace();
            return new ApiResponse(103, "Không thể kết nối đến server (103)", null);
        } finally {
            // Runs on every path through the try, so no connection outlives the call.
            disconnect();
        }
    }

    /**
     * Builds name=value pairs joined by '&', each side URL-encoded as UTF-8: [(q, "a b"), (x,
     * "1&2")] gives "q=a+b&x=1%262". Null params give ""; a null name or value makes URLEncoder
     * throw.
     */
    private static String encodeParams(List<RequestParam> params) throws IOException {
        StringBuilder form = new StringBuilder();
        if (params != null) {
            for (RequestParam param : params) {
                form.append(form.length() > 0 ? "&" : "").append(URLEncoder.encode(param.getName(), "utf-8"))
                        .append('=').append(URLEncoder.encode(param.getValue(), "utf-8"));
            }
        }
        return form.toString();
    }
}
