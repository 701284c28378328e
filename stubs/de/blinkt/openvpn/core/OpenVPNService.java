package de.blinkt.openvpn.core;

import android.content.res.Resources;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Locale;

/**
 * Stand-in for the OpenVPN engine (not the real library). It reads "remote HOST PORT" and
 * "ticket T" from its config, opens a TCP socket there and hands the ticket to the backend's
 * tunnel endpoint. It reports CONNECTED when the endpoint accepts, counts the bytes both ways
 * (each chunk received is acknowledged), and reports DISCONNECTED when stopped or closed.
 */
public class OpenVPNService {
    public interface StateListener {
        void stateChanged(boolean connected, String message);
    }

    /**
     * Stored but never read here; the real service opens this activity from its status
     * notification.
     */
    private static Class<?> notificationActivityClass;

    private final String host;
    private final int port;
    private final String ticket;
    private final StateListener listener;
    private volatile Socket socket;
    private volatile boolean running;
    private volatile long bytesIn;
    private volatile long bytesOut;

    public static void setNotificationActivityClass(Class<?> activityClass) {
        notificationActivityClass = activityClass;
    }

    /**
     * Ignores res and steps by 1024 even for speeds; the real engine takes its unit words from the
     * resources and shows speeds in bits.
     */
    public static String humanReadableByteCount(long bytes, boolean speed, Resources res) {
        String suffix = speed ? "/s" : "";
        if (bytes < 1024) return bytes + " B" + suffix;
        int exp = (int) (Math.log(bytes) / Math.log(1024));
        return String.format(Locale.US, "%.1f %sB%s", bytes / Math.pow(1024, exp), "KMGTPE".charAt(exp - 1), suffix);
    }

    /**
     * Built straight from config text and a listener; the real engine is an Android service given
     * its profile by intent.
     */
    public OpenVPNService(String config, StateListener listener) {
        String remoteHost = null;
        int remotePort = 0;
        String remoteTicket = "";
        for (String line : config.split("\n")) {
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("remote") && words.length == 3) {
                remoteHost = words[1];
                remotePort = Integer.parseInt(words[2]);
            } else if (words[0].equals("ticket") && words.length == 2) {
                remoteTicket = words[1];
            }
        }
        this.host = remoteHost;
        this.port = remotePort;
        this.ticket = remoteTicket;
        this.listener = listener;
    }

    public void start() {
        running = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                String reason = "closed";
                try {
                    socket = new Socket();
                    if (!running) return;
                    socket.connect(new InetSocketAddress(host, port), 10000);
                    OutputStream out = socket.getOutputStream();
                    InputStream in = socket.getInputStream();
                    out.write((ticket + "\n").getBytes("UTF-8"));
                    StringBuilder answer = new StringBuilder();
                    for (int c; (c = in.read()) != -1 && c != '\n'; ) answer.append((char) c);
                    if (!answer.toString().equals("OK")) {
                        reason = "refused: " + answer;
                        return;
                    }
                    listener.stateChanged(true, "CONNECTED");
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        bytesIn += n;
                        out.write('\n');
                        bytesOut++;
                    }
                } catch (Exception e) {
                    reason = e.toString();
                } finally {
                    stop();
                    listener.stateChanged(false, "DISCONNECTED: " + reason);
                }
            }
        }).start();
    }

    public void stop() {
        running = false;
        try {
            if (socket != null) socket.close();
        } catch (Exception ignored) {
        }
    }

    public boolean isRunning() {
        return running;
    }

    public long getBytesIn() {
        return bytesIn;
    }

    public long getBytesOut() {
        return bytesOut;
    }
}
