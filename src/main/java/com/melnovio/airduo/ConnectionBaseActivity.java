/*
 * Base activity that tracks whether the Wi-Fi daemon service reports a drone connection and
 * exposes that through overridable hooks. It binds the service in onCreate and reads the initial
 * state once the binder arrives. While resumed, it listens for established, changed and lost
 * broadcasts. Every hook runs on the UI thread and keeps the shared connected flag current.
 * Subclasses override the hooks and must call super so the flag stays correct.
 */
package com.melnovio.airduo;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.baidu.mobstat.StatService;
import com.dalrorio.network.DaemonBinder;
import com.dalrorio.network.WiFiDaemonService;

public class ConnectionBaseActivity extends AppCompatActivity {

    private static String TAG = "ConnectionBase";

    /**
     * Written by the service callback and by the three hooks. It lets the receiver drop a repeated
     * "established" or "lost" broadcast.
     */
    protected boolean connected;
    private DaemonBinder daemonBinder;
    private ProgressDialog progressDialog;


    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.dalrorio.broadcast.connection_established".equals(intent.getAction())) {
                // Already connected, so a repeated establish broadcast is ignored and the hook
                // fires at most once per connection.
                if (connected)
                    return;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onConnectionEstablished();
                    }
                });

            } else if ("com.dalrorio.broadcast.connection_changed".equals(intent.getAction())) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onConnectionChanged();
                    }
                });
            }
            else if ("com.dalrorio.broadcast.connection_lost".equals(intent.getAction())) {
                if (!connected)
                    return;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onConnectionLost();
                    }
                });
            }
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast assumes the service returns a DaemonBinder from onBind.
            daemonBinder = (DaemonBinder) service;
            try {
                // If the query throws, connected keeps its previous value.
                connected = daemonBinder.isConnected();
            } catch (RemoteException ignored) {
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // onServiceReady always runs before the initial onConnectionEstablished, so
                    // subclasses can prepare before the first connection callback.
                    onServiceReady();
                    if (connected)
                        onConnectionEstablished();
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            daemonBinder = null;
        }
    };


    /**
     * Subclasses that override must call super, or the flag stops tracking the connection.
     */
    protected void onConnectionEstablished() {
        Log.i(TAG, "onConnectionEstablished");
        connected = true;
    }


    /**
     * Also closes any progress dialog, though nothing in this class ever assigns one.
     */
    protected void onConnectionLost() {
        Log.i(TAG, "onConnectionLost");
        connected = false;
        dismissProgressDialog();
    }



    protected void onConnectionChanged() {
        Log.i(TAG, "onConnectionChanged");
        connected = true;
    }


    protected void onServiceReady() {}

    protected void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The binding lasts from onCreate to onDestroy, while the broadcast receiver is only
        // registered between onResume and onPause.
        bindService(new Intent(this, WiFiDaemonService.class), serviceConnection, BIND_AUTO_CREATE);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(serviceConnection);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Broadcasts sent while paused are missed. The flag then holds its last value until the
        // next broadcast.
        unregisterReceiver(connectionReceiver);
        StatService.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("com.dalrorio.broadcast.connection_established");
        filter.addAction("com.dalrorio.broadcast.connection_lost");
        filter.addAction("com.dalrorio.broadcast.connection_changed");
        registerReceiver(connectionReceiver, filter);
        StatService.onResume(this);
    }
}
