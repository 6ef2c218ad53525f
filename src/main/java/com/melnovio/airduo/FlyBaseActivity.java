/*
 * Base screen for flying a device over Wi-Fi. Subclasses supply stick values through getThrottle,
 * getYaw, getPitch, getRoll and isLandKill, and a background thread turns them into control
 * packets about every 60 ms. onCreate resolves the DeviceModel from the Wi-Fi SSID, builds the
 * control sender and camera controller from it, loads sounds and then starts that thread.
 * onConnectionEstablished and onConnectionLost rebuild both senders for the current SSID. The
 * thread and the UI callbacks share flags such as connected, paused, motorState, flightState,
 * modeChangePending and controlActive, which decide whether a pass polls, sends a mode command or
 * sends sticks.
 */
package com.melnovio.airduo;

import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;

import com.melnovio.aeeduo.R;
import com.melnovio.settings.AppSettings;
import com.melnovio.util.AppLog;
import com.melnovio.util.AppUtils;
import com.melnovio.util.DebugLog;
import com.melnovio.util.DebugRecorder;
import com.melnovio.util.SensorHub;
import com.melnovio.util.SoundPlayer;
import com.dalrorio.camera.CameraFactory;
import com.dalrorio.camera.CameraProtocol;
import com.dalrorio.device.DeviceModel;
import com.dalrorio.device.UnknownDevice;
import com.dalrorio.network.Telemetry;
import com.dalrorio.remote.RcControlData;
import com.dalrorio.remote.SendControlData;
import com.tclib.TcLink;

public abstract class FlyBaseActivity extends ConnectionBaseActivity
        implements CameraProtocol.Command, Telemetry.TelemetryListener {

    /**
     * Each pass reads the sticks, and then, while connected, does one of three things: it polls
     * with queryInfo, sends one pending mode command, or sends scaled stick data. Only passes that
     * reach the end sleep 60 ms. A polling pass waits 200 ms instead. A mode-command pass loops
     * straight back with no sleep.
     */
    private class ControlThread extends Thread {
        private float throttle;
        private float yaw;
        private float pitch;
        private float roll;

        /**
         * Volatile so that stopControlThread, running on another thread, is seen here. The loop
         * ends at its next check, after at most the sleep already in progress.
         */
        volatile boolean running = true;
        private RcControlData rcData = new RcControlData();

        ControlThread() {
            setName("Control Thread");
        }

        @Override
        public void run() {
            while (this.running) {
                if (paused) {
                    // While paused, rcData gets zeros here instead of the subclass getters.
                    roll = this.yaw = this.pitch = this.throttle = 0;
                } else {
                    this.throttle = getThrottle();
                    this.yaw = getYaw();
                    this.pitch = getPitch();
                    roll = getRoll();
                }
                if (connected) {
                    // Until the remote link and then telemetry report ready, queryInfo(0) is
                    // repeated every 200 ms and nothing else is sent. An interrupt during the wait
                    // is only printed, so the loop keeps going.
                    if (!rcConnected) {
                        controlSender.queryInfo(0);
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                        continue;
                    } else if (!telemetryReady) {
                        controlSender.queryInfo(0);
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                        continue;
                    } else {
                        SendControlData control;
                        int i;
                        // A pending mode goes out once as a single command: mode 0 sends 10, 1
                        // sends 3, 2 sends 4, 3 sends 7, and 4 sends 12. Any other value,
                        // including the starting -1 of pendingModeValue, sends nothing, but the
                        // flag is still cleared.
                        if (modeChangePending) {
                            if (getPendingMode() == 0) {
                                control = controlSender;
                                i = 10;
                                control.sendCommand(i);
                            }else if (getPendingMode() == 1) {
                                controlSender.sendCommand(3);
                                String msg="20191209----SetFlyMode=3";
                                AppLog.debug("test",msg);
                            } else if (getPendingMode() == 2) {
                                controlSender.sendCommand(4);
                                String msg="20191209----SetFlyMode=4";
                                AppLog.debug("test",msg);
                            }else if(getPendingMode() == 3){
                                control = controlSender;
                                i = 7;
                                control.sendCommand(i);
                            } else if (getPendingMode() == 4) {
                                control = controlSender;
                                i = 12;
                                control.sendCommand(i);
                            }
                            modeChangePending = false;
                            continue;
                        } else {
                            // Whenever motorState differs from lastMotorState, its value at the
                            // last change, controlActive is turned off and stick sending stops
                            // until something sets it again.
                            if (lastMotorState != motorState) {
                                controlActive = false;
                                lastMotorState = motorState;
                            }
                            if (controlActive) {
                                rcData.update(this.throttle, this.yaw, this.pitch, roll);
                                // tolerant turns on for flight states 100 or 101 only when the
                                // device reports an SD card. It turns off for 102 or 103 and keeps
                                // its previous value for any other state.
                                if (device.isSdCardPresent() && (flightState == 100 || flightState == 101)) {
                                    tolerant = true;
                                }
                                if (flightState == 102 || flightState == 103) {
                                    tolerant = false;
                                }
                                boolean landKill = isLandKill();
                                int mLastFlyState = flightState;
                                // Sticks go out only while the recorded motor state is 1. The
                                // getters are read again here, and each float is multiplied by
                                // 1000 and cut toward zero: a throttle of 0.5 becomes 500, and a
                                // roll of -0.2567 becomes -256. The argument order is roll, pitch,
                                // yaw, throttle.
                                if (lastMotorState == 1) {
                                    throttle = getThrottle();
                                    yaw = getYaw();
                                    pitch = getPitch();
                                    roll = getRoll();
                                    int igas = (int) (throttle * 1000);
                                    int iroll = (int) (roll * 1000);
                                    int ipitch = (int) (pitch * 1000);
                                    int iyaw = (int) (yaw * 1000);
                                    controlSender.sendStickData(iroll, ipitch, iyaw, igas);
                                    String msg = "20191120  iroll=" + iroll + ",ipitch=" + ipitch + "iyaw=" + iyaw + "igas=" + igas;
                                    AppLog.debug("test", msg);
                                }
                                // The logged values come from rcData, filled at the top of this
                                // branch. Nothing is written unless the data logger runs.
                                logRcData(rcData);
                            }
                        }
                    }

                }
                // Interrupts here are ignored, so only clearing running ends the loop.
                try {
                    Thread.sleep(60);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    protected static final long[] alertPattern = {0, 300, 1000, 300, 1000, 300, 1000};
    protected static final long[] alertPatternLong = {0, 200, 200, 200, 200, 200, 600, 800, 500, 800, 500, 800, 1000};
    protected AppSettings deviceConfig;
    protected DeviceModel device;
    protected CameraFactory.CameraController rcSender;
    private DebugRecorder rcLogger;
    protected boolean paused;
    protected boolean recording;
    private SendControlData controlSender;
    private SensorHub sensorHub;
    private SoundPool soundPool;
    private SoundPlayer soundPlayer;
    private ControlThread controlThread;
    private int recordSeconds;
    protected int cameraClickSound;
    protected int videoRecordSound;
    protected int lowBatSound;
    protected int criticalBatSound;
    protected int rcWeakSound;
    protected int cameraFocusSound;
    protected int delayHintSound;
    protected Chronometer debugFlightTime;
    private final int controlPeriod = 60;
    private final int maxValue = 688;
    /**
     * Read by the control thread to set tolerant. It is volatile so that writes from other threads
     * are seen there.
     */
    protected volatile int flightState = 100;
    protected int readyState = 200;
    private long lastActionTime = 0;
    private int pendingMode = 0;
    private int pendingLandKill = 0;
    private int pendingRequest = 0;
    /**
     * Asks the control thread to send the mode from getPendingMode once. The thread clears it
     * after that pass.
     */
    protected boolean modeChangePending = false;
    protected int lastCommand = 0;
    protected boolean rcConnected = false;
    protected boolean telemetryReady = false;
    /**
     * Motor state as of the control thread's last check. Any change of motorState clears
     * controlActive.
     */
    private int lastMotorState = 0;
    private int pendingModeValue = -1;
    private TcLink tcLink = null;
    private boolean pendingInit = false;
    protected boolean showPreviewPending = false;
    protected boolean cameraEnabled = false;
    protected int cameraMode = 0;
    protected int motorOnState = 1;
    protected int motorState;
    protected boolean tolerant;
    protected int flightMode = 0;
    /**
     * Gates stick sending in the control thread. It is cleared on connection loss and on each
     * motorState change.
     */
    protected volatile boolean controlActive = false;
    private boolean telemetryEnabled = true;
    private Telemetry telemetry = Telemetry.createInstance();
    protected Handler handler = new Handler();
    protected int pendingSeq = -1;
    protected long lastTimestamp = -1;
    protected long lastReportTime = -1;
    protected boolean stopped = false;
    protected int retryCount = 0;
    private long lastReportTimeValue = 0;
    /**
     * Posts itself again every second for as long as the handler runs, whether or not a recording
     * is active. removeCallbacks keeps only one copy queued. Recording stops when the count
     * reaches 895 s, which is 14 min 55 s. A tick without a recording sets the count back to 0.
     */
    private Runnable secondTicker = new Runnable() {
        @Override
        public void run() {
            if (recording) {
                recordSeconds++;
                onSecondTick(true, recordSeconds);
                if (recordSeconds >= 895) {
                    stopRecording();
                }
            } else {
                recordSeconds = 0;
            }
            handler.removeCallbacks(secondTicker);
            handler.postDelayed(secondTicker, 1000);
        }
    };

    /**
     * Queries camera storage every 5 s while recording and connected. Once either is false it
     * stops posting itself, so it runs again only if posted anew. The null check covers the time
     * after onDestroy releases rcSender.
     */
    private Runnable previewRefresher = new Runnable() {
        @Override
        public void run() {
            if (recording && connected) {
                if (rcSender != null) {
                    rcSender.getStorage(FlyBaseActivity.this);
                }
                handler.postDelayed(previewRefresher, 5000);
            }
        }
    };

    /**
     * When run, it sets cameraEnabled so camera actions may go ahead, and logs the moment.
     */
    private Runnable cameraAllowedRunnable = new Runnable() {
        @Override
        public void run() {
            Log.i("FlyBaseActivity", "camera operation allowed");
            cameraEnabled = true;
        }
    };

    /**
     * True only while a recorder exists and reports running. logRcData and onDestroy both check
     * it.
     */
    public boolean isDataLoggerActive() {
        return rcLogger != null && rcLogger.isRunning();
    }

    /**
     * Read on the control thread. Each value is multiplied by 1000 before sending, so the range
     * returned here decides the range that is sent.
     */
    protected abstract float getThrottle();

    protected abstract float getYaw();

    protected abstract float getPitch();

    protected abstract float getRoll();

    /**
     * Its value goes into each rc_data log line.
     */
    protected abstract boolean isLandKill();

    /**
     * Called from onCreate after super.onCreate and before the debug_flight_time lookup. That view
     * is found only if the layout set here contains it.
     */
    protected abstract void initLayout();

    /**
     * The mode the control thread sends when modeChangePending is set. The default of -1 matches
     * none of the thread's branches.
     */
    protected int getPendingMode() {
        return pendingModeValue;
    }

    /**
     * Leaving is blocked with a toast while a recording runs or the motor is on, in both cases
     * only while connected. Otherwise the activity finishes. Recording is checked first, so when
     * both are true the recording message shows.
     */
    @Override
    public void onBackPressed() {
        int messageId;
        if (recording && connected) {
            // recording: warn instead of leaving
            messageId = R.string.rc_exit_recording;
        } else if (motorState == motorOnState && connected) {
            // motor on: warn instead of leaving
            messageId = R.string.rc_exit_motor_on;
        } else {
            finish();
            return;
        }

        // alert
        AppUtils.showToast(this, messageId, 2);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // keep the screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // fullscreen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        this.deviceConfig = AppSettings.getInstance(this);
        initLayout();


        debugFlightTime = (Chronometer) findViewById(R.id.debug_flight_time);
        // The flight-time chronometer stays visible only in debug mode. The null check covers
        // layouts without it.
        if (!deviceConfig.isDebugMode() && debugFlightTime != null) {
            debugFlightTime.setVisibility(View.GONE);
        }

        // resolve the connected device from the Wi-Fi SSID
        DeviceModel newDevice = DeviceModel.fromSsid(
                AppUtils.getWifiInfo(FlyBaseActivity.this).getSSID());
        if (newDevice instanceof UnknownDevice) {
            AppUtils.showToast(this, R.string.device_not_connected, 2);
            finish();
        }
        // Order matters: both senders are built from device, and the control thread starts last so
        // that controlSender exists before its first pass.
        this.device = newDevice;
        this.sensorHub = new SensorHub(this);
        initControlSender();
        initSounds();

        initRcSender();
        startControlThread();


    }

    /**
     * Takes the control sender from the current device and initializes it. refreshDevice also
     * calls this on connection changes, which replaces the sender the thread uses.
     */
    private void initControlSender() {
        this.controlSender = this.device.getControlData();
        this.controlSender.initialize("app=airselfie2");
        DebugLog.log("rc-sender :" + this.controlSender.toString());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The thread is joined before controlSender.deinit, so no pass can send through a released
        // sender.
        stopControlThread();
        this.controlSender.deinit();
        releaseSounds();
        if (rcSender != null) {
            rcSender.release();
            rcSender = null;
        }
        sensorHub.cancel();
        if (isDataLoggerActive()) {
            stopDataLogger();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Setting paused makes the control thread take zeros instead of the getters until
        // onResume. Telemetry and preview stop along with the screen.
        this.paused = true;
        this.sensorHub.pause();
        this.soundPlayer.pause();
        stopTelemetry();
        stopPreview();
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.paused = false;
        // Telemetry is started again and its callback re-registered, because onPause removed the
        // callback and destroyed the telemetry. A preview still wanted is shown again.
        startTelemetry();
        this.sensorHub.resume();
        this.soundPlayer.resume();
        if (showPreviewPending) {
            showPreview();
        }
    }

    /**
     * Asks the camera controller to stop, with this activity as the callback. secondTicker also
     * calls this at 895 s. It does nothing once rcSender is null.
     */
    public void stopRecording() {

        if (rcSender != null) {
            this.rcSender.stopRecording(this);
        }

    }

    /**
     * Clears running and waits for the thread to end its current sleep. The field is reset so that
     * startControlThread can create a new thread.
     */
    private void stopControlThread() {
        if (this.controlThread != null) {
            this.controlThread.running = false;
            try {
                this.controlThread.join();
            } catch (InterruptedException e) {
                Log.e("FlyBaseActivity", "mControlThread:" + e.getMessage());
            }
            this.controlThread = null;
        }
    }

    /**
     * Called each second during a recording with the elapsed seconds, for subclasses to override.
     */
    protected void onSecondTick(boolean recording, int seconds) {
        // do nothing
    }

    /**
     * Each sound id is kept in a field for later playback, loaded with priority 1. Subclasses may
     * override this to load into the same pool.
     */
    protected void loadSounds(SoundPool sp) {
        cameraClickSound = sp.load(this, R.raw.camera_click, 1);
        videoRecordSound = sp.load(this, R.raw.video_record, 1);
        lowBatSound = sp.load(this, R.raw.lowbat, 1);
        criticalBatSound = sp.load(this, R.raw.cribat, 1);
        rcWeakSound = sp.load(this, R.raw.rcweak, 1);
        cameraFocusSound = sp.load(this, R.raw.camera_focus, 1);
        delayHintSound = sp.load(this, R.raw.delay_hint, 1);
    }

    private void initSounds() {
        // At most 3 streams play at once.
        soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
        loadSounds(soundPool);
        soundPlayer = new SoundPlayer(soundPool);
    }

    private void releaseSounds() {
        soundPool.release();
        soundPool = null;
        soundPlayer.stop();
        soundPlayer = null;
    }

    /**
     * Writes one rc_data entry per control pass while the logger runs. Null data writes nothing.
     */
    protected void logRcData(RcControlData data) {
        if (!isDataLoggerActive()) {
            return;
        }

        if (data != null) {
            String rcDataMessage = "[thr: " + data.throttle + ", ali: " + data.aileron
                    + ", ele: " + data.elevator + ", yaw: " + data.yaw + "], mode: " + this.flightMode
                    + ", kill: " + this.motorState + ", tol: " + this.tolerant
                    + ", carefree: false, followme: false, landkill: " + this.isLandKill();
            rcLogger.write("rc_data", rcDataMessage);
        }

    }

    protected void onFlightReady() {
        // hook for subclasses
    }

    protected void stopSecondTicker() {
        handler.removeCallbacks(secondTicker);
    }

    /**
     * Runs only when connected, not paused and a camera controller exists. It then sends six
     * queries, passing this activity, which implements CameraProtocol.Command, as the receiver.
     */
    private void registerRcListeners() {
        if (connected) {
            if (paused || rcSender == null) {
                return;
            }
            this.rcSender.getMode(this);
            this.rcSender.getRecordTime(this);
            this.rcSender.takePhoto(this);
            this.rcSender.getRecordState(this);
            this.rcSender.getBattery(this);
            this.rcSender.getStorage(this);
        }
    }

    private void initRcSender() {
        this.rcSender = this.device.getCameraController();
        this.rcSender.setupWithAddress(this, "rssi");
        DebugLog.log("rc-sender :" + this.rcSender.toString());
    }

    /**
     * Senders are rebuilt for the current SSID first, so the queries and the subclass hook use the
     * new device.
     */
    @Override
    protected void onConnectionEstablished() {
        super.onConnectionEstablished();
        refreshDevice();
        registerRcListeners();
        onFlightReady();
    }

    @Override
    protected void onConnectionLost() {
        super.onConnectionLost();

        // hide preview if it is visible
        showPreviewPending = false;
        // Stick sending stops here until controlActive is set again.
        controlActive = false;
        stopPreview();
        stopSecondTicker();

        // re-create the senders for the current device
        refreshDevice();
    }

    /**
     * Looks up the device by the current SSID again and replaces both the control sender and the
     * camera controller.
     */
    private void refreshDevice() {
        DeviceModel d = DeviceModel.fromSsid(
                AppUtils.getWifiInfo(this).getSSID());
        DebugLog.log("device changed :" + d.toString());
        // refresh devices
        this.device = d;
        initControlSender();
        initRcSender();
    }

    private void showPreview() {
        DebugLog.log("showPreview");
        if (this.connected) {


        }
    }

    private void stopPreview() {


    }

    private void startTelemetry() {
        telemetry.start();
        telemetry.setmTelemetryReceiveCallback(this);
    }

    private void stopTelemetry() {
        if (telemetry != null) {
            telemetry.removeTelemetryCallback(this);
            telemetry.destroy();
        }
    }

    /**
     * Starts a thread only if none exists, so repeated calls never run two control loops.
     */
    private void startControlThread() {
        if (this.controlThread == null) {
            this.controlThread = new ControlThread();
            this.controlThread.running = true;
            this.controlThread.start();
        }
    }

    @Override
    protected void onConnectionChanged() {
        Log.w("FlyBaseActivity", "device changed in flying UI");
        // the connected device is changed, just like we disconnected
        onConnectionLost();
    }

    /**
     * Stops and drops the recorder. With no recorder, it does nothing.
     */
    public void stopDataLogger() {


        if (rcLogger != null) {
            rcLogger.stop();
            rcLogger = null;
        }
    }
}
