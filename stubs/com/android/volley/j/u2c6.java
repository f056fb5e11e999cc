// Stand-in for the Volley fork's JSON request (not served): it sends itself when constructed. On a
// background thread it sends the JSON body to baseUrl + path over HTTP (HttpURLConnection), parses
// the JSON reply and delivers it, or a VolleyError (flag 0) on any failure or non-2xx status, on
// the main thread.
package com.android.volley.j;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class u2c6 extends Request<JSONObject> {

    private static final int TIMEOUT_MS = 10000;

    public u2c6(Context context, final int method, final String baseUrl, final String path, final JSONObject body,
            final Response.Listener<JSONObject> listener, final Response.ErrorListener errorListener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final JSONObject reply = new JSONObject(send(method, baseUrl + path, body));
                    deliver(new Runnable() {
                        @Override
                        public void run() {
                            listener.onResponse(reply);
                        }
                    });
                } catch (final Exception e) {
                    deliver(new Runnable() {
                        @Override
                        public void run() {
                            errorListener.onErrorResponse(new VolleyError(e.toString(), 0));
                        }
                    });
                }
            }
        }).start();
    }

    private static String send(int method, String url, JSONObject body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            if (method == Method.POST) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = conn.getOutputStream();
                out.write(body.toString().getBytes("UTF-8"));
                out.close();
            }
            int code = conn.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " from " + url);
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                reply.write(buf, 0, n);
            }
            in.close();
            return reply.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }
}
