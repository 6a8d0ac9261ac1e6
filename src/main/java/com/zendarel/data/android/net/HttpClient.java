/*
 * Sends an HTTP POST with fixed headers and an optional byte body, then parses a 200 response body
 * as UTF-8 JSON. Any other status, an exception or text that is not a JSON object yields null, and
 * the error is logged.
 */
package com.zendarel.data.android.net;

import com.zendarel.data.android.util.IoUtils;
import com.zendarel.data.android.util.Logger;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import org.json.JSONObject;

public class HttpClient {
    public JSONObject post(String url) {
        return postWithBody(null, url);
    }

    public JSONObject postWithBody(byte[] body, String url) {
        HttpURLConnection connection = null;
        JSONObject jsonObject = null;
        String resultStr = null;

        InputStream in = null;
        OutputStream out = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // X-MG-UTC carries the device clock in milliseconds since the epoch at request time.
            connection.setRequestProperty("X-MG-UTC", String.valueOf(System.currentTimeMillis()));
            connection.setRequestProperty("Msg-Type", "envelope/json");
            connection.setRequestProperty("Content-Type", "envelope/json");
            // The body is written exactly as passed and nothing here compresses it, so this header
            // describes whatever bytes the caller supplies.
            connection.setRequestProperty("Content-Encoding", "gzip");
            // Connect and read each time out after 3000 ms; a timeout throws into the catch, and
            // the method returns null.
            connection.setConnectTimeout(3 * 1000);
            connection.setReadTimeout(3 * 1000);
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);

            // A null or empty body, as sent by post, skips the output stream entirely.
            if (body != null && body.length > 0) {
                out = connection.getOutputStream();
                out.write(body);
                out.flush();
            }

            // getResponseCode sends the request and waits for the status line.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                in = connection.getInputStream();
                byte[] respBytes = IoUtils.readStream(in);
                resultStr = new String(respBytes, Charset.forName("utf-8"));

                jsonObject = new JSONObject(resultStr);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(e.getLocalizedMessage());
        } finally {
            // Runs on success and failure alike, so the streams are closed and the connection
            // released whatever the outcome.
            IoUtils.closeQuietly(out);
            IoUtils.closeQuietly(in);
            if (connection != null) {
                connection.disconnect();
            }
        }

        Logger.verbose("http url:" + url);
        // resultStr stays null when the status was not 200 or the request failed before the body
        // was read.
        Logger.verbose("http resultStr: " + resultStr);
        Logger.verbose("http resultJson: " + jsonObject);
        return jsonObject;
    }
}
