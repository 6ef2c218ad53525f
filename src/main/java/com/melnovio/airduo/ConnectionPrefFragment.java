/*
 * Gives a PreferenceFragmentCompat the same connection tracking as ConnectionFragment. It uses a
 * receiver for the established, changed and lost broadcasts, a binding to WiFiDaemonService made
 * in onAttach, and hooks that subclasses can override, all posted to a handler. On binding, the
 * flag is taken from the binder, then onServiceReady runs, followed by onConnectionEstablished
 * when the link is already up. Broadcast hooks are gated on the connected flag both when the
 * broadcast is received and when the hook runs. onCreatePreferences adds nothing, leaving
 * preference content to subclasses. Page start and page end are reported to StatService on resume
 * and pause.
 */
package com.melnovio.airduo;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.util.Log;

import com.baidu.mobstat.StatService;
import com.dalrorio.network.DaemonBinder;
import com.dalrorio.network.WiFiDaemonService;

public class ConnectionPrefFragment  extends PreferenceFragmentCompat {
    /**
     * Only the hooks and onServiceConnected write this; a subclass that overrides a hook keeps it
     * current by calling super.
     */
    protected boolean connected;
    private static String logTag = "ConnectionPrefFragment";
    /**
     * Uses the constructing thread's looper; hooks are posted here instead of running inside
     * onReceive or onServiceConnected.
     */
    private Handler handler = new Handler();
    private DaemonBinder service;

    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Runnable notifier = null;
            if ("com.dalrorio.broadcast.connection_established".equals(intent.getAction())) {
                // While connected, a repeated "established" broadcast is ignored, here and when the
                // hook runs, so the hook fires once per connection. "changed" always passes.
                if (connected) return;
                notifier = new Runnable() {
                    @Override
                    public void run() {
                        if (!connected) onConnectionEstablished();
                    }
                };
            } else if ("com.dalrorio.broadcast.connection_changed".equals(intent.getAction())) {
                notifier = new Runnable() {
                    @Override
                    public void run() {
                        onConnectionChanged();
                    }
                };
            } else if ("com.dalrorio.broadcast.connection_lost".equals(intent.getAction())) {
                // Dropped when already disconnected; run checks again because an earlier posted
                // hook may have changed the flag.
                if (!connected) return;
                notifier = new Runnable() {
                    @Override
                    public void run() {
                        if (connected) onConnectionLost();
                    }
                };
            }
            if (notifier != null) {
                handler.post(notifier);
            }
        }

    };

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // A binder of any other type makes this cast throw ClassCastException.
            service = (DaemonBinder)binder;
            try {
                // On RemoteException the flag is left as it was.
                connected = service.isConnected();
            } catch (RemoteException e) {
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // onServiceReady always comes first, so subclasses can prepare for the service
                    // before the initial onConnectionEstablished.
                    onServiceReady();
                    if (connected) {
                        onConnectionEstablished();
                    }
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    protected void onServiceReady()
    {
    }

    protected void onConnectionEstablished()
    {
        connected = true;
        Log.i(logTag, "onConnectionEstablished");
    }

    protected void onConnectionLost()
    {
        connected = false;
        Log.i(logTag, "onConnectionLost");
    }
    protected void onConnectionChanged()
    {
        // Any change counts as connected, so the flag is set to true.
        connected = true;
        Log.i(logTag, "onConnectionChanged");
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        IntentFilter filter = new IntentFilter("com.dalrorio.broadcast.connection_established");
        filter.addAction("com.dalrorio.broadcast.connection_lost");
        filter.addAction("com.dalrorio.broadcast.connection_changed");
        activity.registerReceiver(connectionReceiver, filter);
        // The binding is asynchronous: no hook can fire before onServiceConnected runs or a
        // matching broadcast arrives.
        activity.bindService(new Intent(activity, WiFiDaemonService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleanup happens only while getActivity is non-null; otherwise just an error is logged.
        if (getActivity() != null) {
            getActivity().unregisterReceiver(connectionReceiver);
            getActivity().unbindService(serviceConnection);
        }else {
            Log.e("AlphaDebug", "cannot get activity");
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        StatService.onPageEnd(this.getActivity(), this.getClass().getSimpleName());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reported under the runtime class's simple name, so each subclass gets its own page
        // entry.
        StatService.onPageStart(this.getActivity(), this.getClass().getSimpleName());
    }

}
