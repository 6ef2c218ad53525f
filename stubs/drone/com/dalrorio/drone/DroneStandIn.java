// Stand-in for the drone's UDP link (a plain stand-in for tests and the start, on loopback; not a rebuilt device).
package com.dalrorio.drone;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.dalrorio.camera.CameraClient;

/**
 * Answers the text datagrams of stubs/jni/link.c on a free port of 127.0.0.1, which start() sets as
 * the app's setting CameraClient.linkPort: PROBE gets the flight status
 * and the RSSI, INIT the version and serial number, FILL commands change the flight status. Once a
 * client is known it gets the status every second, unless the drone is silent.
 */
public class DroneStandIn {
    private volatile int flight = 0;
    private final int battery = 87;
    private final int rssi = -45;
    private final String version = "1.0.3";
    private final String serial = "SN0001";

    private final List<String> messages = new ArrayList<String>();
    private final int[] sticks = new int[4];
    private volatile SocketAddress client;
    private volatile boolean silent;
    private volatile boolean running;
    private DatagramSocket socket;
    private Thread thread;

    public DroneStandIn() {
    }

    public void start() throws IOException {
        socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
        CameraClient.linkPort = socket.getLocalPort();
        socket.setSoTimeout(100);
        running = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                loop();
            }
        }, "DroneStandIn");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        running = false;
        if (socket != null) {
            socket.close();
        }
        if (thread != null) {
            try {
                thread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            thread = null;
        }
    }

    private void loop() {
        byte[] buf = new byte[1500];
        long nextStatus = System.currentTimeMillis() + 1000;
        while (running) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                socket.receive(packet);
                String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII);
                handle(text.trim(), packet.getSocketAddress());
            } catch (SocketTimeoutException e) {
                // time for the status below
            } catch (IOException e) {
                return; // closed by stop()
            }
            if (System.currentTimeMillis() >= nextStatus) {
                nextStatus = System.currentTimeMillis() + 1000;
                if (client != null) {
                    send(status());
                }
            }
        }
    }

    private void handle(String text, SocketAddress from) {
        String[] words = text.split(" ");
        if (words[0].equals("PROBE")) {
            client = from;
            send(status());
            send("22 mRSSI=" + rssi);
        } else if (words[0].equals("INIT")) {
            client = from;
            send("24 mVersionString=" + version);
            send("26 mSNString=" + serial);
        } else if (words[0].equals("FILL") && words.length >= 12) {
            fill(words);
        }
        synchronized (messages) {
            messages.add(text);
            messages.notifyAll();
        }
    }

    private void fill(String[] words) {
        int[] p = new int[12];
        try {
            for (int i = 1; i < 12; i++) {
                p[i] = Integer.parseInt(words[i]);
            }
        } catch (NumberFormatException e) {
            return;
        }
        if (p[1] == 3) {
            int command = p[10];
            if (command == 3 || command == 11) {
                flight = 2;
            } else if (command == 4 || command == 13 || command == 10) {
                flight = 0;
            }
            send(status());
        } else if (p[1] == 0) {
            synchronized (sticks) {
                System.arraycopy(p, 2, sticks, 0, 4);
            }
        }
    }

    private String status() {
        return "20 flight=" + flight + " battery=" + battery + " batt_cap=" + battery;
    }

    /** Sends a raw datagram to the client, if one is known and the drone is not silent. */
    public void send(String datagram) {
        SocketAddress to = client;
        if (to == null || silent) {
            return;
        }
        byte[] data = datagram.getBytes(StandardCharsets.US_ASCII);
        try {
            socket.send(new DatagramPacket(data, data.length, to));
        } catch (IOException e) {
            // stopped or unreachable: a lost datagram, as on the air
        }
    }

    /** Waits until a received datagram starts with prefix. */
    public boolean awaitMessage(String prefix, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (messages) {
            while (true) {
                for (String m : messages) {
                    if (m.startsWith(prefix)) {
                        return true;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                messages.wait(left);
            }
        }
    }

    /** Yaw, throttle, pitch and roll of the last stick datagram. */
    public int[] lastSticks() {
        synchronized (sticks) {
            return sticks.clone();
        }
    }

    public int getFlight() {
        return flight;
    }

    /** Sets the flight value of the next statuses, as the drone's own flight controller would. */
    public void setFlight(int flight) {
        this.flight = flight;
        send(status());
    }

    /** A silent drone sends nothing, as when the connection is lost. */
    public void setSilent(boolean silent) {
        this.silent = silent;
    }
}
