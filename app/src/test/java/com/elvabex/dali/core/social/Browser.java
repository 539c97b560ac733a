package com.elvabex.dali.core.social;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Test helper: GET requests as a browser makes them, keeping the session cookie of the web
 * application, with redirects left to the caller.
 */
public class Browser {

    private String session;
    public int status;
    public String location;
    public String body;

    public Browser get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        if (session != null) {
            connection.setRequestProperty("Cookie", session);
        }
        status = connection.getResponseCode();
        location = connection.getHeaderField("Location");
        String cookie = connection.getHeaderField("Set-Cookie");
        if (cookie != null && cookie.startsWith("JSESSIONID=")) {
            session = cookie.split(";")[0];
        }
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            in.close();
        }
        body = new String(out.toByteArray(), StandardCharsets.UTF_8);
        return this;
    }

    /** Follows redirects from url until a response that is not one, or one to a page of stopAt. */
    public Browser follow(String url, String stopAt) throws IOException {
        get(url);
        while (status / 100 == 3 && !location.startsWith(stopAt)) {
            get(location);
        }
        return this;
    }
}
