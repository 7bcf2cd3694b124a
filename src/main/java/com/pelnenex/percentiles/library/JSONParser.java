/*
 * Builds a form body from name/value pairs, posts it to the server URL plus the controller name,
 * and returns the parsed reply. Every failure reaches the caller as IOException.
 */
package com.pelnenex.percentiles.library;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Posts the params form-encoded to the server URL of a controller and parses the JSON array it
 * answers. The base URL is the "server_url" entry of config.properties.
 */
public class JSONParser {

    public JSONArray getJSONFromUrl(String controller, List<NameValuePair> params) throws IOException {

        StringBuilder body = new StringBuilder();
        for (NameValuePair param : params) {
            // Pairs are joined with '&', each name and value is URL-encoded, and a null value is
            // sent as empty; for example ("a","x y") and ("b",null) give a=x+y&b=.
            if (body.length() > 0)
                body.append('&');
            body.append(URLEncoder.encode(param.getName(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(CommonHLS.getPropertiesValue("server_url") + controller).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream os = connection.getOutputStream();
            os.write(body.toString().getBytes("UTF-8"));
            os.close();

            // For an HTTP error status of 400 or above, HttpURLConnection throws IOException here,
            // so only a successful reply is read and parsed.
            InputStream is = connection.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            while ((len = is.read(buf)) != -1)
                reply.write(buf, 0, len);
            is.close();
            return new JSONArray(reply.toString("UTF-8"));
        } catch (JSONException e) {
            // Wrapping the parse error keeps a single checked exception type for callers. The
            // disconnect in finally releases the connection on every path.
            throw new IOException(e);
        } finally {
            connection.disconnect();
        }
    }
}
