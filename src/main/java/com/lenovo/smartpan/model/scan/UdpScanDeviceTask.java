package com.lenovo.smartpan.model.scan;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Finds devices on the LAN by UDP.
 * <p>
 * Protocol: the phone sends the probe datagram {@code {"cmd":"scan"}} (UTF-8 JSON) to the target
 * address and port once a second while the scan runs. Each device answers with one datagram to the
 * probe's source address and port:
 * <pre>{"sn":"LSB...","mac":"AA:BB:CC:DD:EE:FF","ip":"192.168.1.20"}</pre>
 * "ip" is optional; without it the reply's source address is used. Other datagrams and replies
 * without "sn" are ignored, and each serial is reported once per scan.
 * <p>
 * Settings (JVM system properties): {@code smartpan.scan.host} target address, default the
 * broadcast address 255.255.255.255 (a unicast address such as 127.0.0.1 also works);
 * {@code smartpan.scan.port} target port, default {@value #DEFAULT_PORT};
 * {@code smartpan.scan.time} length of the scan in ms, default {@value #DEFAULT_SCAN_TIME}.
 * <p>
 * Callbacks (main thread): onScanStart before the scan, onScanning(mac, ip, sn) per device found (the
 * order BindDeviceActivity reads), onScanOver(list of serials, timerFinished, stopped) at the end,
 * where stopped is true after {@link #stopScan()}.
 */
public class UdpScanDeviceTask extends AsyncTask<Void, String[], ArrayList<String>> {
    private static final String TAG = UdpScanDeviceTask.class.getSimpleName();
    public static final String DEFAULT_HOST = "255.255.255.255";
    public static final int DEFAULT_PORT = 7788;
    public static final long DEFAULT_SCAN_TIME = 5000;
    private static final int PROBE_INTERVAL = 1000;
    private static final byte[] PROBE = "{\"cmd\":\"scan\"}".getBytes(StandardCharsets.UTF_8);

    private final OnScanDeviceListener listener;
    private volatile boolean isStopped = false;
    private volatile DatagramSocket socket;

    public UdpScanDeviceTask(OnScanDeviceListener listener) {
        this.listener = listener;
    }

    /**
     * Ends the scan early; onScanOver is still called, with stopped = true.
     */
    public void stopScan() {
        isStopped = true;
        DatagramSocket s = socket;
        if (s != null) {
            s.close();
        }
    }

    @Override
    protected void onPreExecute() {
        if (listener != null) {
            listener.onScanStart();
        }
    }

    @Override
    protected ArrayList<String> doInBackground(Void... voids) {
        Set<String> found = new LinkedHashSet<>();
        String host = System.getProperty("smartpan.scan.host", DEFAULT_HOST);
        int port = getIntProperty("smartpan.scan.port", DEFAULT_PORT);
        long scanTime = getIntProperty("smartpan.scan.time", (int) DEFAULT_SCAN_TIME);
        try {
            socket = new DatagramSocket();
            socket.setBroadcast(true);
            InetAddress target = InetAddress.getByName(host);
            long end = System.currentTimeMillis() + scanTime;
            long nextProbe = 0;
            byte[] buffer = new byte[2048];
            while (!isStopped) {
                long now = System.currentTimeMillis();
                if (now >= end) {
                    break;
                }
                if (now >= nextProbe) {
                    socket.send(new DatagramPacket(PROBE, PROBE.length, target, port));
                    nextProbe = now + PROBE_INTERVAL;
                }
                socket.setSoTimeout((int) Math.max(1, Math.min(nextProbe, end) - now));
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                String[] device = parseReply(packet);
                if (device != null && found.add(device[2])) {
                    publishProgress(device);
                }
            }
        } catch (SocketException e) {
            if (!isStopped) {
                Log.e(TAG, "scan socket error", e);
            }
        } catch (IOException e) {
            Log.e(TAG, "scan failed", e);
        } finally {
            DatagramSocket s = socket;
            if (s != null) {
                s.close();
            }
        }
        return new ArrayList<>(found);
    }

    /**
     * @return {mac, ip, sn}, or null when the datagram is not a device reply
     */
    private String[] parseReply(DatagramPacket packet) {
        String text = new String(packet.getData(), packet.getOffset(), packet.getLength(), StandardCharsets.UTF_8).trim();
        try {
            JSONObject json = new JSONObject(text);
            String sn = json.optString("sn", "");
            if (TextUtils.isEmpty(sn)) {
                return null;
            }
            String ip = json.optString("ip", "");
            if (TextUtils.isEmpty(ip)) {
                ip = packet.getAddress().getHostAddress();
            }
            return new String[]{json.optString("mac", ""), ip, sn};
        } catch (JSONException e) {
            return null;
        }
    }

    private static int getIntProperty(String key, int def) {
        String value = System.getProperty(key);
        if (TextUtils.isEmpty(value)) {
            return def;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    @Override
    protected void onProgressUpdate(String[]... values) {
        if (listener != null && !isStopped) {
            for (String[] device : values) {
                listener.onScanning(device[0], device[1], device[2]);
            }
        }
    }

    @Override
    protected void onPostExecute(ArrayList<String> snList) {
        if (listener != null) {
            listener.onScanOver(snList, !isStopped, isStopped);
        }
    }
}
