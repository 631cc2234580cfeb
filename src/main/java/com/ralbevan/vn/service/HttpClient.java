/*
 * Sends one HTTP request per call without cookie handling and wraps the outcome in an ApiResponse.
 * A 200 answer gives code 100 with the trimmed body; anything else gives an error code whose
 * message carries the number. request and requestWithUserAgent follow the same steps and differ
 * only in the User-Agent they send and an extra null check on the response stream. Both build
 * parameters with encodeParams and read the body with readStream. Each call overwrites the
 * connection field, so disconnect() reaches only the latest request.
 */
package com.ralbevan.vn.service;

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
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

public class HttpClient {

    /**
     * Connection of the latest request. The finally blocks disconnect it, but only disconnect()
     * sets it to null.
     */
    private HttpURLConnection connection;

    public void disconnect() {
        if(connection != null){
            try {
                connection.disconnect();
            } catch (Exception e){
                e.printStackTrace();
            }
            connection = null;
        }
    }

    /**
     * Codes are 404 for a blank url, 108 for a non-200 status, 101 to 107 by exception type, and
     * 100 for success. For example, a 500 answer gives "(108_500)".
     */
    public ApiResponse request(String url, String method, List<RequestParam> params){
        ApiResponse result =  new ApiResponse();
        if(url == null || url.trim().isEmpty()){
            return new ApiResponse(404, "Vui lòng kiểm tra lại server (404)", null);
        }

        try {
            if (method == null || method.trim().isEmpty()) method = "GET";

            if (method.equalsIgnoreCase("GET") && params != null) {
                // A GET with a non-null list always gets a separator, so an empty list leaves a
                // trailing "?" or "&".
                url += (url.contains("?") ? "&" : "?") + this.encodeParams(params);
            }

            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setDoInput(true);
            // Appending "" turns a null http.agent property into the text "null" instead of
            // passing null.
            connection.setRequestProperty("User-Agent", System.getProperty("http.agent") + "");
            // The connect step and each wait for response data are limited to 20000 ms, so a
            // stalled server ends in an error instead of blocking this thread.
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);


            // if POST then get params parse to query string then set post data to request body
            if (method.equalsIgnoreCase("POST") && params != null) {
                // Parameters go to the body only for POST. For methods other than GET and POST
                // they are not sent at all.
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
            // getResponseCode completes the exchange; a connection failure throws here and becomes
            // 102.
            int respCode = connection.getResponseCode();

            // Only 200 counts as success, so 201 or 204 also return 108 and the body is never
            // read.
            if (respCode != HttpURLConnection.HTTP_OK) {
                return new ApiResponse(108, "Không thể kết nối đến server (108_" + respCode + ")", null);
            }

            InputStream is = connection.getInputStream();
            String respData = this.readStream(new BufferedInputStream(is));
            if (respData != null) {
                respData = respData.trim();
            }

            // respData is "" for an empty body and never null here, because readStream returns
            // null only for a null stream.
            result = new ApiResponse(100, "Success", respData);

        } catch (ProtocolException e){
            e.printStackTrace();
            return new ApiResponse(101, "Không thể kết nối đến server (101)", null);
        } catch (IllegalAccessError e){
            e.printStackTrace();
            // IllegalAccessError is an Error, not an Exception, so it needs its own clause; the
            // catch-all below would miss it.
            return new ApiResponse(107, "Không thể kết nối đến server (107)", null);
        } catch (IllegalStateException e){
            e.printStackTrace();
            return new ApiResponse(106, "Không thể kết nối đến server (106)", null);
        } catch (NullPointerException e){
            e.printStackTrace();
            return new ApiResponse(105, "Không thể kết nối đến server (105)", null);
        } catch (UnsupportedEncodingException e){
            e.printStackTrace();
            return new ApiResponse(104, "Không thể kết nối đến server (104)", null);
        } catch (IOException e){
            e.printStackTrace();
            // Placed after ProtocolException and UnsupportedEncodingException, which extend
            // IOException, so those keep codes 101 and 104.
            return new ApiResponse(102, "Không thể kết nối đến server (102)", null);
        } catch (Exception e){
            e.printStackTrace();
            return new ApiResponse(103, "Không thể kết nối đến server (103)", null);
        } finally {
            // Runs on every path, including the early 108 return, so each call releases its
            // connection.
            if(this.connection != null){
                connection.disconnect();
            }
        }

        return result;
    }

    /**
     * Same flow and codes as request, plus 109 when the response stream is null.
     */
    public ApiResponse requestWithUserAgent(String url, String method, List<RequestParam> params, String userAgent){
        ApiResponse result =  new ApiResponse();

        if(url == null || url.trim().isEmpty()){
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
            // Only null or "" triggers the fallback; a blank string such as " " is sent as given.
            if(userAgent != null && !userAgent.isEmpty()){
                connection.setRequestProperty("User-Agent", userAgent);
            } else {
                // The fallback comes from the configuration held by AppController, and the
                // parameter is overwritten with it.
                userAgent = AppController.getInstance().getTv24Config().getUserAgent();
                connection.setRequestProperty("User-Agent", userAgent);
            }
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);

            // if POST then get params parse to query string then set post data to request body
            if (method.equalsIgnoreCase("POST") && params != null) {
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
            int respCode = connection.getResponseCode();

            if(respCode != HttpURLConnection.HTTP_OK){
                return new ApiResponse(108, "Không thể kết nối đến server (108_" + respCode + ")", null);
            }

            InputStream is = connection.getInputStream();
            // Checked before wrapping, since the BufferedInputStream built next would not be null
            // even for a null source.
            if(is == null){
                return new ApiResponse(109, "Không thể kết nối đến server (109_" + respCode + ")", null);
            }

            String respData = this.readStream(new BufferedInputStream(is));
            if(respData != null){
                respData = respData.trim();
            }

            result = new ApiResponse(100, "Success", respData);

        } catch (ProtocolException e){
            e.printStackTrace();
            return new ApiResponse(101, "Không thể kết nối đến server (101)", null);
        } catch (IllegalAccessError e){
            e.printStackTrace();
            return new ApiResponse(107, "Không thể kết nối đến server (107)", null);
        } catch (IllegalStateException e){
            e.printStackTrace();
            return new ApiResponse(106, "Không thể kết nối đến server (106)", null);
        } catch (NullPointerException e){
            e.printStackTrace();
            return new ApiResponse(105, "Không thể kết nối đến server (105)", null);
        } catch (UnsupportedEncodingException e){
            e.printStackTrace();
            return new ApiResponse(104, "Không thể kết nối đến server (104)", null);
        } catch (IOException e){
            e.printStackTrace();
            return new ApiResponse(102, "Không thể kết nối đến server (102)", null);
        } catch (Exception e){
            e.printStackTrace();
            return new ApiResponse(103, "Không thể kết nối đến server (103)", null);
        } finally {
            if(this.connection != null){
                connection.disconnect();
            }
        }

        return result;
    }


    /**
     * Pairs are joined with "&" with no leading one: [a="x y", b="1"] gives "a=x+y&b=1".
     */
    private String encodeParams(List<RequestParam> list) throws UnsupportedEncodingException {
        if(list == null) return "";
        StringBuilder form = new StringBuilder();
        boolean first = true;
        for(RequestParam item : list){
            if(first) first = false;
            else form.append("&");
            // A null name or value makes URLEncoder throw NullPointerException, which the request
            // methods map to 105.
            form.append( URLEncoder.encode(item.getName(), "utf-8") );
            form.append("=");
            form.append( URLEncoder.encode(item.getValue(), "utf-8") );
        }
        return form.toString();
    }

    /**
     * Returns the body as lines joined by "\n", dropping the last line break and any empty lines
     * before the first text: "\n\nok\r\n" gives "ok". The stream is closed on every path, and read
     * errors propagate after logging.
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
}
