// Stand-in for the native VPN tunnel behind xSocksVpnService (a device, not rebuilt here): it
// carries no traffic. open() connects a plain TCP socket to the server's host and port on a
// background thread, trying again each second until it is connected or closed, reports onUp()
// once connected and onDown(reason) when the connection drops. Callbacks run on that background
// thread; none come after close().
package free.unblock.vpnpro.service;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class Tunnel {

    public interface Listener {
        void onUp();

        void onDown(String reason);
    }

    private volatile Socket socket = new Socket();
    private volatile boolean closed;

    public static Tunnel open(final String host, final int port, final int timeoutSeconds, final Listener listener) {
        final Tunnel tunnel = new Tunnel();
        new Thread(new Runnable() {
            @Override
            public void run() {
                tunnel.run(host, port, timeoutSeconds, listener);
            }
        }).start();
        return tunnel;
    }

    private void run(String host, int port, int timeoutSeconds, Listener listener) {
        String reason;
        try {
            while (!connect(host, port, timeoutSeconds)) {
                Thread.sleep(1000);
            }
            if (closed) {
                return;
            }
            listener.onUp();
            InputStream in = socket.getInputStream();
            byte[] buf = new byte[1024];
            while (in.read(buf) != -1) {
                // nothing is carried: wait until the server closes the connection
            }
            reason = "closed by " + host + ":" + port;
        } catch (Exception e) {
            reason = e.toString();
        }
        if (!closed) {
            listener.onDown(reason);
        }
    }

    private boolean connect(String host, int port, int timeoutSeconds) {
        try {
            socket.connect(new InetSocketAddress(host, port), timeoutSeconds * 1000);
            return true;
        } catch (IOException e) {
            socket = new Socket();
            return closed;
        }
    }

    public void close() {
        closed = true;
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
