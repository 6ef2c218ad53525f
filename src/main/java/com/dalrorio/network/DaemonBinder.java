package com.dalrorio.network;

import android.os.Binder;
import android.os.RemoteException;

/**
 * The binder that WiFiDaemonService hands to the screens that bind it.
 */
public abstract class DaemonBinder extends Binder {
    public abstract boolean isConnected() throws RemoteException;
}
