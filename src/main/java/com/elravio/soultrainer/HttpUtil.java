/*
 * Sends a form-encoded POST and returns the reply's body as text in a one-entry map. Pairs are
 * joined in the map's iteration order. The connection is disconnected in the finally block,
 * whether the call returns or throws.
 */
package com.elravio.soultrainer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class HttpUtil {

    // Posts the parameters form-encoded (null values left out); "bodyResponse" holds the reply's body
    public static Map<String, String> post(String url, Map<String, String> parameters) throws IOException {
        StringBuilder postData = new StringBuilder();
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            if (entry.getValue() != null) {
                // The ampersand goes before each pair except the first one written, so {a=1,
                // b=null, c=x y} becomes a=1&c=x+y, because URLEncoder turns a space into a plus.
                if (postData.length() > 0) {
                    postData.append("&");
                }
                postData.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                        .append("=")
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        }

        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = conn.getOutputStream();
            out.write(postData.toString().getBytes("UTF-8"));
            out.close();

            // Codes of 400 and above are read from the error stream, since getInputStream throws
            // for them; getErrorStream can be null, which leaves the body empty.
            InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            StringBuilder responseBody = new StringBuilder();
            if (in != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine drops line breaks, so a multi-line reply comes back as one joined
                    // line.
                    responseBody.append(line);
                }
                reader.close();
            }

            Map<String, String> response = new HashMap<>();
            response.put("bodyResponse", responseBody.toString());
            return response;
        } finally {
            conn.disconnect();
        }
    }
}
