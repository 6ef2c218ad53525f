/*
 * Runs as an Android service that tracks whether the drone link is alive and broadcasts changes.
 * On creation it starts the shared Telemetry loop, registers itself as a listener, and begins a
 * probe cycle every 3 seconds. Each cycle probes only while the device model is not UnknownDevice,
 * Wi-Fi reports an IP and no link is up. Any telemetry event marks the link established and
 * restarts a 5-second timer; if that timer fires, a connection-lost broadcast follows.
 */
package com.dalrorio.network;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.dalrorio.device.DeviceModel;
import com.dalrorio.device.UnknownDevice;

public class WiFiDaemonService extends Service implements Telemetry.TelemetryListener {
    private volatile boolean connected = false;
    private Telemetry telemetry = Telemetry.createInstance();
    private Handler handler = new Handler();

    /**
     * Broadcasts only on a true-to-false change, so repeated timeouts send one lost broadcast.
     */
    private Runnable connectionLostTask = new Runnable() {
        @Override
        public void run() {
            if (connected) {
                connected = false;
                sendBroadcast(new Intent("com.dalrorio.broadcast.connection_lost"));
            }
        }
    };

    /**
     * Removing before posting keeps at most one pending check. For example, events at 0 s and 3 s
     * move the timeout from 5 s to 8 s.
     */
    private void scheduleConnectionLostCheck() {
        handler.removeCallbacks(connectionLostTask);
        handler.postDelayed(connectionLostTask, 5000);
    }

    private Runnable probeTask = new Runnable() {
        @Override
        public void run() {
            DeviceModel deviceModel = DeviceModel.fromContext(WiFiDaemonService.this);
            if (!(deviceModel instanceof UnknownDevice)) {
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // check current state
                WifiInfo wifiConnectInfo = wifiManager.getConnectionInfo();
                if (!connected && wifiConnectInfo != null && wifiConnectInfo.getIpAddress() != 0) {
                    Log.i("WiFiDaemonService", "probing device :" + connected);
                    int rc = telemetry.probe();
                    Log.i("WiFiDaemonService", "probing device ierr  :" + rc);
                }
            }
            Log.v("WiFiDaemonService", "probe cycle");
            // Reposts itself unconditionally, so the cycle runs until onDestroy removes it.
            handler.postDelayed(this, 3000);
        }
    };


    @Override
    public void onTelemetryEvent(int telemetryMsgID) {
        if (telemetryMsgID >= 0) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!connected) {
                        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        // check current state
                        WifiInfo wifiConnectInfo = wifiManager.getConnectionInfo();
                        if (wifiConnectInfo != null && wifiConnectInfo.getIpAddress() != 0) {
                            connected = true;
                            sendBroadcast(new Intent("com.dalrorio.broadcast.connection_established"));
                        }
                    }
                    scheduleConnectionLostCheck();
                }
            });
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // isConnected reads the volatile flag, so callers on other threads see the latest value.
        return new DaemonBinder() {
            @Override
            public boolean isConnected() {
                return connected;
            }
        };
    }

    @Override
    public void onCreate() {
        super.onCreate();
        telemetry.start();
        telemetry.addTelemetryCallback(this);
        handler.post(probeTask);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending checks are cancelled first. destroy() then stops the shared loop only if this
        // was its last listener.
        handler.removeCallbacks(connectionLostTask);
        handler.removeCallbacks(probeTask);

        telemetry.removeTelemetryCallback(this);
        telemetry.destroy();
    }


}
