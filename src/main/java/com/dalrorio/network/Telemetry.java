/*
 * Holds the latest drone telemetry in one shared instance and tells registered listeners, by
 * message ID, which group of values changed. start() launches a dedicated HandlerThread whose
 * looper runs a self-reposting receive task: each pass calls the native udp_receive and forwards
 * any non-negative ID to listeners. Listeners are kept as weak references in a lock-guarded list.
 * destroy() prunes dead listeners and stops the loop only when none remain; the loop then tears
 * down the native side and the thread itself. Setter methods store values and notify on the
 * calling thread, while RSSI updates are posted to the UDP thread.
 */
package com.dalrorio.network;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Telemetry
 * <p/>
 * retrieve specific fields X-MSG-ID
 */
public class Telemetry {
    private static final String TAG = "Telemetry";

    // WiFi message IDs
    public static final int MSG_CHECK_ERROR = 0x00;
    public static final int MSG_WECAM_FLT = 0x01;
    public static final int MSG_WECAM_NAV = 0x02;
    public static final int MSG_ACCEL_ID = 0x03;
    public static final int MSG_MAG_ID = 0x04;
    public static final int MSG_BARO_Z_ID = 0x05;
    public static final int MSG_CALI_DATA = 0x06;
    public static final int MSG_BARO_RAW = 0x07;
    public static final int MSG_SVINFO = 0x08;
    public static final int GPS_FACTORY = 9;
    public static final int STANDARD_BAROMETER_VALUE = 101300;
    public static final int STANDARD_BAROMETER_DIFF = 5000;
    public static final int OPTICAL_RAW = 10;

    public static final int MSG_UPDATE_RESULT = 11;
    public static final int MSG_RC_DATA = 0x0C;
    public static final int MSG_RC_BTN_EVENT = 0x0D;
    public static final int MSG_RC_GPS_INFO = 0x0E;
    public static final int MSG_RC_FACTORY_CLI_INPUTDATA = 0x0F;
    public static final int MSG_RC_FACTORY_CLI_RESULT = 0x10;
    public static final int MSG_RC_FACTORY_BATTERY_INFO = 0x11;
    public static final int MSG_GYRO_ID = 0x12;

    public static final int MSG_CAPTURE_STAT = 0x13;
    public static final int MSG_FLIGHT_STATUS = 0x14;
    public static final int MSG_POWER_OFF = 0x15;
    public static final int MSG_WIFI_RSSI = 0x16;
    public static final int MSG_HEARTBEAT = 0x17;
    public static final int MSG_VERSION_RSP = 0x18;
    public static final int MSG_SN_RSP = 0x1A;
    public static final int MSG_CALIBRATION = 0x19;
    // custom message IDs
    public static final int MSG_ENTER_FACTORY = 0x64;
    public static final int MSG_EXIT_FACTORY = 0x65;
    public static final int MSG_SEND_ENCRYPT = 0x1B;
    public static final int MSG_STATISTICS = 0x1C;
    public static final int MSG_TEMPERTURE_CALIB = 0x1D;
    public static final int MSG_START_DEBUG = 0x1E;

    /**
     * Created lazily by createInstance(); every later call returns this same object, so all
     * callers share one listener list and one receive loop.
     */
    private static Telemetry mInstance;

    public static native boolean isBindDeviceSuppeorted();

    ////////////////////////////////////////////////////////////////////////////////
    // MSG_CHECK_ERROR
    private int mDroneErrStatus;

    // MSG_WECAM_FLT
    private int mCpuTime;
    private int mFlightTime;
    private float mPhi = 0.0f, mTheta = 0.0f, mPsi = 0.0f; // phi, theta and psi flight attitude 飞行姿态

    // MSG_WECAM_NAV
    private float mAltitude; // flight altitude 飞行高度
    private float mDist2Home; // distance to home 飞行距离
    private float mSpeed; // flight speed 飞行速度
    private float mLongitude, mLatitude; // GPS

    private String mAcceleration = "";
    private String mMagnetism = "";
    private String mAttitude = "";

    private String mBarometer = "";

    private String mBaroZ = "";
    private String mGyro = "";

    private int mFix = 0;
    private int mGPSCount = 0;

    private int	mStartDebugResult = -1;

    private int mUpdateResult = -1;

    private int mRSSI;

    private String mVersionString;

    private String mSNString;

    private int mOpticalQual = 0,mOpticalX_int = 0,mOpticalY_int = 0,mSonarTimestamp = 0,mOptcialTimestamp = 0, mSonarHeight = 0;
    private float mOpticalX_v = 0.0f,mOpticalY_v = 0.0f;

    private int mEncryptResult = -1;

    public String getSN() {
        return mSNString;
    }

    public String getVersion() {
        return mVersionString;
    }

    private int mPicTaken = 0, mPicTotal = 0;
    private String mStatisticsBundle;
    /**
     * Allocated once and returned by getFlightStatus() as the object itself, not a copy, so
     * callers see later changes to its fields and can also change them.
     */
    private FlightStatus  mFlightStatus = new FlightStatus();
    private float mTempStart, mTempEnd;

    /**
     * Stops the receive loop only when no listener is left: cleared weak references are removed
     * first, and if the list is then empty mRunning drops to false. The loop notices at the start
     * of its next pass and does the teardown on its own thread. Callers remove their own listener
     * before calling this, as WiFiDaemonService does.
     */
    public void destroy() {
        if (mRunning) {
            synchronized (mTelemetryReceiveCallback) {
                // Walking from the back means removing index i never shifts an entry that is still
                // to be visited.
                for (int i = mTelemetryReceiveCallback.size() - 1; i >= 0; i--) {
                    if (mTelemetryReceiveCallback.get(i).get() == null) {
                        mTelemetryReceiveCallback.remove(i);
                    }
                }
            }
            // Checked outside the lock; a listener added between the prune and this check keeps
            // the loop running.
            if (mTelemetryReceiveCallback.size() == 0) {
                mRunning = false;
            }
        }
    }

    /**
     * Receives one call per notification, carrying the ID of the updated group, on whichever
     * thread notified: the UDP thread or the caller of a setter.
     */
    public interface TelemetryListener {
        void onTelemetryEvent(int telemetryMsgId);
    }

    private Handler mUDPHandler;

    private HandlerThread mUDPThread;

    /**
     * Written by start() and destroy() on caller threads and read by the UDP thread on each pass;
     * volatile makes a change visible there without taking a lock.
     */
    private volatile boolean mRunning = false;

    /**
     * Returns the native probe status unchanged; WiFiDaemonService calls this every cycle while no
     * link is up.
     */
    public int probe() {
        return udp_probe_cmd();
    }

    private native int udp_receive();

    private native int udp_probe_cmd();

    private native int udp_deinit();


    /**
     * Does one receive step per run, then reposts itself, so the loop is a chain of posts on the
     * UDP looper. Other work posted there, such as notifyRSSIExternal's task, runs between
     * receives. Listener callbacks run on this thread and delay the next receive.
     */
    private Runnable mDoUdpReceive = new Runnable() {
        @Override
        public void run() {
            if (mRunning) {
                int msg_id = udp_receive();
                Log.v("test", "20191106----msg_id="+msg_id);
                // A negative return is dropped without notifying anyone, and the loop still
                // reposts.
                if (msg_id >= 0) {
                    notifyUser(msg_id);
                }
                if (mUDPHandler != null) {
                    mUDPHandler.post(mDoUdpReceive);
                }
            } else {
                // Holds the same monitor as start(). If start() sets mRunning before this block,
                // the loop continues; if it runs after, it finds mUDPThread null and builds a
                // fresh thread.
                synchronized (Telemetry.this) {
                    // start() came again before this pass: this loop carries on for it
                    if (mRunning) {
                        mUDPHandler.post(mDoUdpReceive);
                        return;
                    }
                    // Runs on the UDP thread, the same thread that made every udp_receive call.
                    udp_deinit();
                    if (mUDPThread != null) {
                        // quit() ends the looper and drops anything still queued on it. Nulling
                        // both fields lets the next start() create new ones.
                        mUDPThread.quit();
                        mUDPThread = null;
                    }
                    mUDPHandler = null;
                }
            }
        }
    };

    /**
     * Does nothing while already running. mUDPHandler exists only after this call. A loop that
     * destroy() stopped but that has not torn down yet runs on instead of a new one.
     */
    public synchronized void start() {
        if (!mRunning) {
            mRunning = true;
            if (mUDPThread != null) {
                return;
            }
            mUDPThread = new HandlerThread("UDPClient");
            mUDPThread.start();

            // Binding the handler to the new thread's looper makes mDoUdpReceive, and everything
            // posted later, run on that thread.
            mUDPHandler = new Handler(mUDPThread.getLooper());
            mUDPHandler.post(mDoUdpReceive);
        }
    }

    private Telemetry() {
        initData();
    }

    public static Telemetry createInstance() {
        if (null == mInstance) {
            mInstance = new Telemetry();
        }
        return mInstance;
    }

    /**
     * Zeroes only these six fields; the others keep their declared initial values.
     */
    private void initData() {
        mDroneErrStatus = 0;
        mAltitude = 0;
        mDist2Home = 0;
        mSpeed = 0;
        mCpuTime = 0;
        mFlightTime = 0;
    }

    /**
     * Listeners are held weakly, so registering one does not keep it alive. destroy() prunes cleared
     * references before its size check.
     */
    private final ArrayList<WeakReference<TelemetryListener> > mTelemetryReceiveCallback =
                                                    new ArrayList<WeakReference<TelemetryListener> >();

    /**
     * Duplicates are found with equals() against referents that are still alive, and an equal
     * listener is ignored with a warning. Cleared references are not pruned here; only destroy()
     * removes them.
     */
    public void addTelemetryCallback(TelemetryListener listener) {
        synchronized (mTelemetryReceiveCallback) {
            for (WeakReference<TelemetryListener> weakReference: mTelemetryReceiveCallback) {
                TelemetryListener storedCallback = weakReference.get();
                if (storedCallback != null && storedCallback.equals(listener)) {
                    Log.w(TAG, "same callback registered, ignored");
                    return;
                }
            }
            mTelemetryReceiveCallback.add(new WeakReference<TelemetryListener>(listener));
        }
    }

    /**
     * Removes the first entry whose live referent equals the listener. If it was never added or
     * was already collected, only a warning is logged. The loop keeps running even when the list
     * becomes empty.
     */
    public void removeTelemetryCallback(TelemetryListener listener) {
        synchronized (mTelemetryReceiveCallback) {
            WeakReference<TelemetryListener> target = null;
            for (WeakReference<TelemetryListener> weakReference: mTelemetryReceiveCallback) {
                TelemetryListener storedCallback = weakReference.get();
                if (storedCallback != null && storedCallback.equals(listener)) {
                    target = weakReference;
                    break;
                }
            }
            if (target != null) {
                mTelemetryReceiveCallback.remove(target);
            } else {
                Log.w(TAG, "callback not exists");
            }
        }
    }

    /**
     * Calls every live listener while holding the list lock, so add and remove calls from other
     * threads wait until all callbacks return. A listener that adds or removes a callback from
     * inside onTelemetryEvent changes the list during this iteration, and ArrayList's iterator
     * answers that with ConcurrentModificationException.
     */
    private void notifyUser(final int telemetryMsgID) {
        synchronized (mTelemetryReceiveCallback) {
            for (WeakReference<TelemetryListener> weakReference: mTelemetryReceiveCallback) {
                TelemetryListener storedCallback = weakReference.get();
                if (storedCallback != null) {
                    storedCallback.onTelemetryEvent(telemetryMsgID);
                }
            }
        }
    }

    /**
     * Adds the listener through addTelemetryCallback; earlier listeners stay registered.
     */
    public void setmTelemetryReceiveCallback(TelemetryListener listener) {
        addTelemetryCallback(listener);
    }

    public int getDroneErrStatus() {
        return mDroneErrStatus;
    }

    /**
     * Notifies synchronously on the caller's thread before returning.
     */
    public void setMsgCheckError(int status) {
        mDroneErrStatus = status;
        notifyUser(MSG_CHECK_ERROR);
    }


    public int getCpuTime() {
        return mCpuTime;
    }

    public int getFlightTime() {
        return mFlightTime;
    }

    public float getPhi() {
        return mPhi;
    }

    public float getTheta() {
        return mTheta;
    }

    public float getPsi() {
        return mPsi;
    }

    /**
     * All five values are written before the single MSG_WECAM_FLT notification, so listeners read
     * the whole update in one pass.
     */
    public void setMsgFlt( int cpuTime, int flightTime, float phi, float theta, float psi) {
        mCpuTime = cpuTime;
        mFlightTime = flightTime;
        mPhi = phi;
        mTheta = theta;
        mPsi = psi;
        notifyUser(MSG_WECAM_FLT);
    }

    public float getFlightAltitude() {
        return mAltitude;
    }

    public float getFlightDist2Home() {
        return mDist2Home;
    }

    public float getFlightSpeed() {
        return mSpeed;
    }

    public float getLatitude() {
        return mLatitude;
    }

    public float getLongitude() {
        return mLongitude;
    }

    /**
     * Same pattern as setMsgFlt: the five navigation fields are written first, then one
     * MSG_WECAM_NAV notification is sent.
     */
    public void setMsgNav( float altitude, float dist2Home, float speed, float longitude, float latitude) {
        mAltitude = altitude;
        mDist2Home = dist2Home;
        mSpeed = speed;
        mLongitude = longitude;
        mLatitude = latitude;
        notifyUser(MSG_WECAM_NAV);
    }

    public String getAcceleration() {
        return mAcceleration;
    }

    public String getMagnetism() {
        return mMagnetism;
    }

    public String getAttitude() {
        return mAttitude;
    }

    public String getBarometer() {
        return mBarometer;
    }

    public String getBaroZ() {
        return mBaroZ;
    }

    public String getGyro() {
        return mGyro;
    }

    public int getFix() {
        return mFix;
    }

    public int getGPSCount() {
        return mGPSCount;
    }

    public int getEncryptResult() {
        return mEncryptResult;
    }

    /**
     * Restores the initial -1.
     */
    public void resetEncryptResult() {
        mEncryptResult = -1;
    }

    public int getStartDebugResult()
    {
        return mStartDebugResult;
    }

    public int getmUpdateResult() {
        return mUpdateResult;
    }

    /**
     * Restores the initial -1, like resetEncryptResult.
     */
    public void resetmUpdateResult(){
        mUpdateResult = -1;
    }

    public int getRSSI() {
        return mRSSI;
    }

    /**
     * Listeners are notified on the UDP thread, not the caller's thread. While no receive loop
     * runs, the value is only stored.
     */
    public void notifyRSSIExternal(int rssi) {
        mRSSI = rssi;
        // Reading the field once means the null check and the post use the same handler even if
        // the loop tears down meanwhile. If teardown quits the looper first, the queued
        // notification is dropped.
        Handler handler = mUDPHandler;
        if (handler != null) handler.post(new Runnable() {
            @Override
            public void run() {
                notifyUser(MSG_WIFI_RSSI);
            }
        });
    }


    public int getmOpticalQual() {
        return mOpticalQual;
    }
    public int getmOpticalX_int() {
        return mOpticalX_int;
    }

    public int getmOpticalY_int() {
        return mOpticalY_int;
    }

    public float getmOpticalX_v() {
        return mOpticalX_v;
    }

    public float getmOpticalY_v() {
        return mOpticalY_v;
    }

    public int getmOptcialTimestamp() {
        return mOptcialTimestamp;
    }

    public int getmSonarHeight() {
        return mSonarHeight;
    }

    public int getmSonarTimestamp() {
        return mSonarTimestamp;
    }
    public int getmPicTaken(){
        return mPicTaken;
    }
    public int getmPicTotal(){
        return mPicTotal;
    }
    public String getStatisticsBundle(){
        return mStatisticsBundle;
    }

    public FlightStatus getFlightStatus() {
        return mFlightStatus;
    }

    /**
     * Builds a new object from the two stored temperatures on each call, unlike getFlightStatus,
     * which returns the shared one.
     */
    public TempertureCalibStatus getTempertureCalibStatus() {
        return new TempertureCalibStatus(mTempStart, mTempEnd);
    }
}
