/*
 * Sends HTTP POST requests to a server and packs each reply into an Android Bundle. The
 * constructor fixes the base URL for the instance. postForm and postXml append a path to it,
 * encode their payload as a URL-encoded form with toQueryString, and hand off to the static
 * sendRequest. sendRequest opens the connection, writes the body and reads the reply through
 * readStream. Callers read RESPONSE_CODE, CONTENT_TYPE, CONTENT_TYPE_H and CONTENT from the
 * result; the last three are set only on HTTP 200.
 */
package com.almero.app.serviceid.network;

import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.almero.app.serviceid.util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class MdsConnector {
    
    /**
     * The constructor body replaces this initial value in both of its branches, so every
     * constructed instance ends up with the value chosen there.
     */
    public String serverUrl = "http://mds.example";

    public MdsConnector() {
        String baseDir = Environment.getDataDirectory().getAbsolutePath() + "/data/com.almero.app.serviceid";
        // A marker file in the app's own data folder, which only the app (or a developer through
        // run-as) can write, switches to the development server
        File path = new File(baseDir + "/" + "xptmxm12tjqjdyddlqslek");
        if (path != null && path.exists()) {
            serverUrl = "http://t-mds.example:8080";
            Log.i("MDSConnector", "Set to Development Server : " + serverUrl);
        } else {
            // Without the marker file, a JVM system property named mds.server.url is used if set;
            // otherwise the same default as the field initializer applies.
            serverUrl = System.getProperty("mds.server.url", "http://mds.example");
        }
        Logger.info("MDSConnector", "Server is : " + serverUrl);
    }

    /**
     * Returns null only when a non-IO exception occurs. IOExceptions, including
     * MalformedURLException and socket timeouts, propagate after the finally block runs. On any
     * code other than 200 the Bundle holds only RESPONSE_CODE; for example, a 404 gives just
     * RESPONSE_CODE=404.
     */
    public static Bundle sendRequest(String url_str, String content_type, String content) throws IOException {
        Bundle responseBundle = null;

        Logger.info("MDSConnector", "request::url_str : " + url_str);
        Logger.info("MDSConnector", "request::content_type : " + content_type);
        Logger.info("MDSConnector", "request::content length : " + (content != null ? content.length() : 0));

        OutputStream os = null;
        InputStream is = null;
        HttpURLConnection conn = null;
        try {
            Logger.info("MDSConnector", "url_str : " + url_str);
            URL url = new URL(url_str);
            conn = (HttpURLConnection)url.openConnection();
            // Limit the waiting time
            conn.setReadTimeout(20000 /* milliseconds */);
            conn.setConnectTimeout(30000 /* milliseconds */);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setDoOutput(true);
            conn.setDoInput(true);

            conn.setRequestProperty("Accept", "application/xml;q=0.9,*/*;q=0.8");
            // postForm and postXml always pass the form type, so this fallback matters only for
            // direct callers.
            if (content_type == null) {
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            } else {
                conn.setRequestProperty("Content-Type", content_type);
            }

            // With null content no body is written, and getResponseCode below still performs the
            // POST.
            if (content != null) {
                os = conn.getOutputStream();
                os.write(content.getBytes("UTF-8"));
                os.flush();
            }

            // This call performs the request if it has not been sent yet, and blocks up to the
            // timeouts set above.
            int resCode = conn.getResponseCode();

            responseBundle = new Bundle();
            responseBundle.putInt("RESPONSE_CODE", resCode);

            // Only exactly 200 counts as success, so other 2xx codes such as 204 leave CONTENT
            // unset.
            if (resCode == HttpURLConnection.HTTP_OK) {
                String res_content_type = conn.getContentType();
                responseBundle.putString("CONTENT_TYPE", res_content_type);
                // Matching is by substring, so "application/xml; charset=UTF-8" maps to XML. XML
                // is checked before JSON, and a null type falls through to ANY.
                if (res_content_type != null && res_content_type.contains("application/xml")) {
                    responseBundle.putString("CONTENT_TYPE_H", "XML");
                } else if (res_content_type != null && res_content_type.contains("application/json")) {
                    responseBundle.putString("CONTENT_TYPE_H", "JSON");
                } else {
                    responseBundle.putString("CONTENT_TYPE_H", "ANY");
                }
                is = conn.getInputStream();
                responseBundle.putString("CONTENT", readStream(is));
            }
            Logger.info("MDSConnector", "request::responseBundle.RESPONSE_CONTENT_TYPE=" + responseBundle.getString("CONTENT_TYPE"));
            Logger.info("MDSConnector", "request::responseBundle.RESPONSE_CONTENT_TYPE_H=" + responseBundle.getString("CONTENT_TYPE_H"));
            Logger.info("MDSConnector", "request::responseBundle=" + responseBundle.toString());

        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.info("MDSConnector", "request::Exception::" + e.toString());
            return null;
        } finally {
            if (os != null) os.close();
            if (is != null) is.close();
            if (conn != null) conn.disconnect();
        }

        return responseBundle;
    }

    /**
     * Joins key=value pairs with '&' in keySet order. Only values are URL-encoded (UTF-8, via
     * toString), keys go in as-is, and null values are skipped. For example, {xml_data="<a b>"}
     * gives "xml_data=%3Ca+b%3E".
     */
    public static String toQueryString(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        StringBuffer queryBuffer = new StringBuffer();
        try {
            Object value;
            for (String key : bundle.keySet()) {
                value = bundle.get(key);
                if (value != null) {
                    queryBuffer
                            .append(key)
                            .append("=")
                            .append(URLEncoder.encode(value.toString(), "UTF-8"))
                            .append("&");
                }
            }
            // The guard keeps an empty Bundle, or one holding only null values, at "" instead of
            // calling deleteCharAt(-1).
            if (queryBuffer.length() > 0) {
                queryBuffer.deleteCharAt(queryBuffer.length()-1);   // remove last '&'
            }
        } catch (Exception e) {
            return null;
        }
        return queryBuffer.toString();
    }

    /**
     * Decodes as UTF-8 and rejoins lines with '\n', so every line gets a trailing newline:
     * "a\r\nb" becomes "a\nb\n". An empty stream gives "", a read error gives null, and the stream
     * is left open for sendRequest to close.
     */
    public static String readStream(InputStream is) {
        if (is == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        BufferedReader reader;
        String line;
        try {
            reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
        } catch (Exception e) {
            return null;
        }
        return sb.toString();
    }

    /**
     * A null form yields a null query, so the POST is sent with no body.
     */
    public Bundle postForm(String pathURL, Bundle form)  throws IOException {
        String query = toQueryString(form);
        return sendRequest(serverUrl + pathURL, "application/x-www-form-urlencoded", query);
    }

    /**
     * The XML goes out URL-encoded inside the single form field xml_data, not as a raw request
     * body.
     */
    public Bundle postXml(String pathURL, String xml)  throws IOException {
        Bundle form = new Bundle();
        form.putString("xml_data", xml);
        String query = toQueryString(form);
        return sendRequest(serverUrl + pathURL, "application/x-www-form-urlencoded", query);
    }

}
