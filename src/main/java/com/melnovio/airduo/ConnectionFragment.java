/*
 * Tracks whether the drone link is up for a support Fragment, and turns the daemon's broadcasts
 * and its service binding into hooks that subclasses can override. onAttach registers a receiver
 * for three connection actions and binds WiFiDaemonService. When the binding arrives, the
 * connected flag is taken from the binder, then onServiceReady is posted to the handler, followed
 * by onConnectionEstablished if the link is already up. Each broadcast is filtered by the
 * connected flag, and its hook is posted the same way, so hooks run later on the handler's thread
 * rather than inside the callback. The base hooks keep the flag current, so an override should
 * call super or the flag stops tracking the link. onResume and onPause report page start and page
 * end to StatService.
 */
package com.melnovio.airduo;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.baidu.mobstat.StatService;
import com.dalrorio.network.DaemonBinder;
import com.dalrorio.network.WiFiDaemonService;

public class ConnectionFragment extends Fragment {

    /**
     * Read by the receiver's guards and by subclasses; written only by the hooks below and by
     * onServiceConnected.
     */
    protected boolean connected;
    private static String logTag = "ConnectionFragment";
    /**
     * Bound to the looper of the thread that constructs the fragment, so every hook posted here
     * runs on that thread.
     */
    private Handler handler = new Handler();
    private DaemonBinder service;

    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Runnable notifier = null;
            if ("com.dalrorio.broadcast.connection_established".equals(intent.getAction())) {
                // A repeated "established" broadcast is dropped while connected, here and when the
                // hook runs, so onConnectionEstablished fires once per connection. "changed" is
                // always delivered.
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
                // A "lost" broadcast is dropped while already disconnected; run checks again
                // because an earlier posted hook may have cleared the flag first.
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
            service = (DaemonBinder)binder;
            try {
                // Taking the flag from the binder means a later "established" broadcast for the
                // same link is dropped, and the posted block below reports the link instead. On
                // RemoteException the flag keeps its previous value.
                connected = service.isConnected();
            } catch (RemoteException e) {
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // onServiceReady always runs before the initial onConnectionEstablished, so a
                    // subclass can prepare for the service before it handles the link.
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

    /**
     * The base hooks only update the flag and log.
     */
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
        // Any change is treated as still connected.
        connected = true;
        Log.i(logTag, "onConnectionChanged");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        IntentFilter filter = new IntentFilter("com.dalrorio.broadcast.connection_established");
        filter.addAction("com.dalrorio.broadcast.connection_lost");
        filter.addAction("com.dalrorio.broadcast.connection_changed");
        activity.registerReceiver(connectionReceiver, filter);
        // BIND_AUTO_CREATE starts the service if it is not running; onServiceConnected arrives
        // asynchronously, after onAttach returns.
        activity.bindService(new Intent(activity, WiFiDaemonService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Unregistering and unbinding happen only if an activity is still reachable here;
        // otherwise only an error is logged.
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
        // The page name is the runtime class's simple name, so a subclass such as DeviceFragment
        // is reported under its own name.
        StatService.onPageStart(this.getActivity(), this.getClass().getSimpleName());
    }


}
