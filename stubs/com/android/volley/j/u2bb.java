// Stand-in for the Volley fork's connection check (not served): it starts itself when constructed
// and GETs every check URL at once over HTTP (HttpURLConnection, connect and read timeout
// timeoutSeconds each). The first URL to answer 2xx makes it deliver connectId as 4 bytes
// (AppUtils.intToByteArray); when every URL has failed it delivers a VolleyError whose getFlag() is
// connectId. Answers come on the main thread; cancel() stops them. isAppInnerVPNSwitch and the two
// unused arguments change nothing here.
package com.android.volley.j;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import free.unblock.vpnpro.utils.AppUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class u2bb extends Request<byte[]> {

    private final AtomicBoolean answered = new AtomicBoolean(false);
    private final AtomicInteger pending;
    private volatile String lastError = "";

    public u2bb(Context context, final int connectId, final int timeoutSeconds, boolean isAppInnerVPNSwitch, int unused,
            List<String> urls, String unused2, final Response.Listener<byte[]> listener,
            final Response.ErrorListener errorListener) {
        pending = new AtomicInteger(urls.size());
        for (final String url : urls) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (answers2xx(url, timeoutSeconds * 1000)) {
                        if (answered.compareAndSet(false, true)) {
                            deliver(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onResponse(AppUtils.intToByteArray(connectId));
                                }
                            });
                        }
                    } else if (pending.decrementAndGet() == 0 && answered.compareAndSet(false, true)) {
                        final String message = "no check URL answered 2xx, last: " + lastError;
                        deliver(new Runnable() {
                            @Override
                            public void run() {
                                errorListener.onErrorResponse(new VolleyError(message, connectId));
                            }
                        });
                    }
                }
            }).start();
        }
    }

    private boolean answers2xx(String url, int timeoutMs) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            int code = conn.getResponseCode();
            if (code >= 200 && code <= 299) {
                return true;
            }
            lastError = url + ": HTTP " + code;
        } catch (Exception e) {
            lastError = url + ": " + e;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return false;
    }
}
