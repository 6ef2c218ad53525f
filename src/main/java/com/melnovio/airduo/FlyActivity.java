/*
 * Base screen for flying: it merges a telemetry feed, a camera command channel, a face-tracking
 * video preview and a background loop that sends stick values. Telemetry events enter through
 * onTelemetryEvent, which decodes them and posts work to the UI thread. There, bits in stateFlags
 * latch status and error bits, so each one produces a single on...Changed(true) or (false) hook
 * call for subclasses. Camera replies arrive in onCommandResult, which updates recording, mode and
 * storage state. trackFace turns the face rectangle into offsets and direction codes, and
 * ControlThread reads them to add yaw or throttle while the user's sticks are centred.
 */
package com.melnovio.airduo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.FrameLayout;

import com.melnovio.aeeduo.R;
import com.melnovio.settings.AppSettings;
import com.melnovio.util.AppLog;
import com.melnovio.util.AppUtils;
import com.melnovio.util.DebugLog;
import com.melnovio.util.DebugRecorder;
import com.melnovio.util.SensorHub;
import com.melnovio.util.SoundPlayer;
import com.melnovio.widget.VideoOverlayView;
import com.dalrorio.camera.CameraFactory;
import com.dalrorio.camera.CameraProtocol;
import com.dalrorio.camera.CameraClient.TimeRange;
import com.dalrorio.device.DeviceModel;
import com.dalrorio.device.UnknownDevice;
import com.dalrorio.network.AEElink;
import com.dalrorio.network.FlightStatus;
import com.dalrorio.network.Telemetry;
import com.dalrorio.remote.RcControlData;
import com.dalrorio.remote.SendControlData;
import com.tclib.TcLink;

public abstract class FlyActivity extends ConnectionBaseActivity implements CameraProtocol.Command, Telemetry.TelemetryListener {
    private static String unsetIp = "0.0.0";
    /**
     * Passed to TcLink only in onCreate. startPreview builds its TcLink without it.
     */
    public static String streamUrl = "rtsp://192.168.100.1:7070/H264VideoSMS";
    public Context appContext;
    public Bitmap snapshot;
    /**
     * Sleep per ControlThread pass. Heartbeats go out every third counted pass, so about every 180
     * ms plus the work time.
     */
    private final int loopIntervalMs = 60;
    /**
     * After a capture reply (command 1), cameraAllowed stays false until cameraReadyTask runs this
     * many milliseconds later.
     */
    private final int cameraDelayMs = 388;
    protected AppSettings config;
    protected DeviceModel device;
    protected CameraFactory.CameraController deviceLink;
    /**
     * Shared with the control thread. Values 100..103 change only through the transitions in
     * onTakingOffChanged and onLandingChanged, plus direct moves to 102.
     */
    protected volatile int flightStage = 100;
    /**
     * Set and cleared only by command replies 3, 4 and 5. It gates the second ticker, the storage
     * poll, back-press exit and the low-storage stop.
     */
    protected boolean recording;
    protected boolean paused;
    protected int motorState;
    protected boolean tolerance;
    /**
     * 200 at start, 201 once a status reports flight 2, and 202 after onFlightStart. Within this
     * class it never drops back below 202.
     */
    protected int flightPhase = 200;
    protected int currentMode;
    protected int flightCode;
    /**
     * elapsedRealtime at the last stopTimer. startTimer uses it to shift the chronometer base past
     * the paused span.
     */
    private long pauseTime = 0;
    /**
     * Bitmask of latches, one bit per reported condition. A hook fires only when the incoming bit
     * differs from the latch, and the latch is then updated. Repeated identical statuses therefore
     * stay silent.
     */
    private int stateFlags = 0;
    protected int soundCameraClick;
    protected int soundRecord;
    protected int soundLowBat;
    protected int soundCriBat;
    protected int soundRcWeak;
    protected int soundFocus;
    protected int soundDelayHint;
    private int pendingCount = 0;
    /**
     * Written by setTargetMode on the UI side and consumed by ControlThread, which sends one
     * command and clears it.
     */
    protected boolean actionPending = false;
    private int spareCount = 0;
    protected int baseLevel = 0;
    /**
     * Until the first flight status arrives, ControlThread only calls queryInfo(0) every 200 ms
     * and sends no stick data.
     */
    protected boolean statusReceived = false;
    protected boolean ready = false;
    protected Chronometer flightTimer;
    protected boolean headTurned;
    private int flightMode = 0;
    /**
     * -1 until setTargetMode runs. ControlThread maps 0 to 4 onto commands, and any other value
     * sends nothing while still clearing actionPending.
     */
    private int pendingTarget = -1;
    private boolean cameraSwitching = false;
    private SendControlData rcSender;
    private TcLink previewView = null;
    private FrameLayout previewContainer;
    private VideoOverlayView overlayView;
    private SoundPool soundPool;
    private SoundPlayer soundPlayer;
    private DebugRecorder logger;
    private SensorHub vibrator;
    private boolean timerRunning;
    private int pendingValue;
    private int lastTof = 0;
    protected int remoteRecord = 0;
    private int lastRemoteRecord = 0;
    private int spareIndex = 0;
    private boolean enabled = false;
    private int unusedValue = 0;
    private int statusMode = 0;
    private int headForward = 0;
    private int errorId = 0;
    private int errorFlag = 0;
    private int alertFlag = 0;
    /**
     * Horizontal face offset as 0 to 100 percent of half the image width. trackFace writes it and
     * ControlThread scales yaw by it.
     */
    private int leftRightPct = 0;
    private int upDownPct = 0;
    private int horizontalPos = 0;
    /**
     * Half-width in image pixels of the horizontal band around the image centre where the face
     * counts as centred.
     */
    private int horizontalDeadZone = 100;
    /**
     * Half-height in pixels of the band placed around the face centre. The face counts as
     * vertically centred while the screen middle falls inside this band.
     */
    private int verticalDeadZone = 150;
    private int verticalPos = 0;
    private int lastLeftRight = 0;
    private int lastUpDown = 0;
    private int lastPos = 0;
    /**
     * 999 marks "no baseline yet". The first classifyVertical or classifyHorizontal call stores
     * the sample and returns 0.
     */
    private int lastVerticalDir = 999;
    private int lastHorizontalDir = 999;
    private final int deadStep = 10;
    private int horizontalDir = 0;
    private int verticalDir = 0;
    /**
     * Holds the string from the last command 8 reply. If it equals unsetIp, a TCP error toast is
     * shown.
     */
    private String lastTcpAddress = unsetIp;
    /**
     * Weak-signal warning state for handleRssi. warnStartMs is when the current warning was
     * raised.
     */
    private boolean warnActive = false;
    private long warnStartMs = 0;
    /**
     * Ring of the last 10 distinct horizontal positions. A slot holding 0 counts as empty in
     * isHorizontalUnstable.
     */
    private int[] history = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private int[] spareHistory = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private int historyIndex = 0;
    private int unusedU = 0;
    private int lastHorizontal = 0;
    private int unusedW = 0;
    private final int limit = 5;
    protected boolean cameraReady = false;
    protected boolean cameraAllowed = false;
    /**
     * motorState takes one of these two values. ControlThread compares the raw flight value from
     * telemetry against it.
     */
    protected int motorOff = 0;
    protected int motorOn = 1;
    protected int unusedQ = 0;
    protected int rcMode = 0;
    /**
     * Cleared by connection loss and by ControlThread when flightMode and motorState disagree. The
     * next flight status then decides motorState again.
     */
    protected volatile boolean statusLoaded = false;
    protected static final long[] shortBeepPattern = new long[]{0, 300, 1000, 300, 1000, 300, 1000};
    protected static final long[] longBeepPattern = new long[]{0, 200, 200, 200, 200, 200, 600, 800, 500, 800, 500, 800, 1000};
    /**
     * True until the first valid storage reply, which also sets cameraAllowed.
     */
    private boolean firstSdCheck = true;
    private ControlThread mControlThread;
    /**
     * Created once with the activity. startTelemetry and stopTelemetry run on every resume and
     * pause against this same instance.
     */
    private Telemetry mTelemetry = Telemetry.createInstance();
    private AEElink heartbeatLink;

    protected Handler handler = new Handler();
    protected int previousFlight = -1;
    protected long freeSpace = -1;
    protected long totalSpace = -1;
    protected boolean recordFlag = false;
    protected int toggle = 0;

    private long unusedTime = 0;
    private int recordSeconds;
    private boolean overlayHidden = false;
    /**
     * Once posted, it reposts itself every second until removed. It counts only while recording,
     * and at 895 counts it asks the camera to stop. The stop reply (command 4) removes it and
     * resets the count.
     */
    private Runnable recordTicker = new Runnable() {
        @Override
        public void run() {
            if (recording) {
                recordSeconds++;
                onRecordSeconds(true, recordSeconds);
                if (recordSeconds >= 895) {
                    stopRecording();
                }
            }
            // Removing before reposting keeps at most one pending copy, even when command replies
            // have already posted it.
            handler.removeCallbacks(recordTicker);
            handler.postDelayed(recordTicker, 1000);
        }
    };
    /**
     * Polls storage every 5 s while recording and connected. The reply reaches handleFreeSpace,
     * which can stop recording when space runs low. Once either condition is false, it stops
     * rescheduling itself.
     */
    private Runnable snapshotTask = new Runnable() {
        @Override
        public void run() {
            if (recording && connected) {
                if (deviceLink != null) {
                    deviceLink.getStorage(FlyActivity.this);
                }
                handler.postDelayed(snapshotTask, 5000);
            }
        }
    };
    private Runnable cameraReadyTask = new Runnable() {
        @Override
        public void run() {
            Log.i("FlyActivity", "camera operation allowed");
            cameraAllowed = true;
        }
    };

    /**
     * Zeroing every slot makes isHorizontalUnstable treat the ring as empty, so it returns false
     * until 10 new distinct positions arrive.
     */
    private void clearHistory() {
        for (int i = 0; i < this.history.length; i = i + 1) {
            this.history[i] = 0;
        }
    }
    /**
     * Writes the whole ring to the debug log. trackFace calls it when the write index reaches 9.
     */
    private void logHistory() {
        String temp = "";
        for (int t = 0; t < history.length; t = t + 1) {
            temp += "aryHor[" + t + "]=" + history[t];
        }
        temp += "\n";
        AppLog.debug("test", "2020082433----" + temp);
    }
    private void clearBuffer() {
        for (int i = 0; i < this.spareHistory.length; i = i + 1) {
            this.spareHistory[i] = 0;
        }
    }

    /**
     * The callback is registered after start, so onTelemetryEvent receives only events delivered
     * from then on.
     */
    private void startTelemetry() {
        mTelemetry.start();
        mTelemetry.setmTelemetryReceiveCallback(this);
    }

    private void stopTelemetry() {
        if (mTelemetry != null) {
            mTelemetry.removeTelemetryCallback(this);
            mTelemetry.destroy();
        }
    }

    /**
     * Only one loop runs at a time. A second call while the thread exists does nothing.
     */
    private void startControlThread() {
        if (mControlThread == null) {
            mControlThread = new ControlThread();
            mControlThread.running = true;
            mControlThread.start();
        }
    }

    /**
     * Blocks the caller until the loop sees running false. That takes at most one pass: a 60 ms or
     * 200 ms sleep plus the work.
     */
    private void stopControlThread() {
        if (mControlThread != null) {
            mControlThread.running = false;
            try {
                mControlThread.join();
            } catch (InterruptedException e) {
                Log.e("FlyActivity", "mControlThread:" + e.getMessage());
            }
            mControlThread = null;
        }
    }

    /**
     * The sender comes from the current device model, so refreshDevice must call this again after
     * the model changes.
     */
    private void initRcSender() {
        rcSender = device.getControlData();
        rcSender.initialize("app=airselfie2");
        DebugLog.log("rc-sender :" + rcSender.toString());
    }

    /**
     * The getVersion request is answered later through onCommandResult.
     */
    private void initDeviceLink() {
        deviceLink = device.getCameraController();
        deviceLink.setupWithAddress(this, "rssi");
        DebugLog.log("rc-sender :" + deviceLink.toString());
        deviceLink.getVersion(this);
    }

    private void logShowPreview() {
        DebugLog.log("showPreview");
        boolean isConnected = connected;
    }

    /**
     * Stops the stream but keeps the view in place. pausePreview is the method that detaches it.
     */
    private void releasePreview() {
        if (previewView != null) {
            previewView.stopStream();
        }
    }

    private void initSounds() {
        // SoundPool with at most 3 simultaneous streams on stream type 3 (STREAM_MUSIC).
        // loadSounds fills the id fields.
        soundPool = new SoundPool(3, 3, 0);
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
     * Skipped while disconnected or paused. Otherwise it issues a batch of camera requests whose
     * replies come back through onCommandResult and fill mode, record time, recording state,
     * battery and storage.
     */
    private void registerLinkCallbacks() {
        if (!connected) {
            return;
        }
        if (paused) {
            return;
        }
        if (deviceLink != null) {
            deviceLink.getMode(this);
            deviceLink.getRecordTime(this);
            deviceLink.takePhoto(this);
            deviceLink.getRecordState(this);
            deviceLink.getBattery(this);
            deviceLink.getStorage(this);
        }
    }

    /**
     * Re-reads the Wi-Fi SSID to pick the device model, then rebuilds the RC sender and camera
     * controller for it.
     */
    private void refreshDevice() {
        String ssid = AppUtils.getWifiInfo(this).getSSID();
        DeviceModel current = DeviceModel.fromSsid(ssid);
        DebugLog.log("device changed :" + current.toString());
        device = current;
        initRcSender();
        initDeviceLink();
    }

    /**
     * Latch 0x1000 tracks snapshot-low storage and 0x2000 tracks record-low storage. Each enable
     * or disable calls its hook only on a real change.
     */
    private void enableSnapshotStorageLow() {
        if ((stateFlags & 0x1000) != 0x1000) {
            onSnapshotStorageLowChanged(true);
            stateFlags |= 0x1000;
        }
    }

    private void disableSnapshotStorageLow() {
        if ((stateFlags & 0x1000) == 0x1000) {
            onSnapshotStorageLowChanged(false);
            stateFlags &= ~0x1000;
        }
    }

    private void enableRecordStorageLow() {
        if ((stateFlags & 0x2000) != 0x2000) {
            onRecordStorageLowChanged(true);
            stateFlags |= 0x2000;
        }
    }

    private void disableRecordStorageLow() {
        if ((stateFlags & 0x2000) == 0x2000) {
            onRecordStorageLowChanged(false);
            stateFlags &= ~0x2000;
        }
    }

    private int bitAnd(int a, int b) {
        return a & b;
    }

    /**
     * Fires onFlightStart once the flight code leaves 2. For example, statuses with flight 0, then
     * 2, then 5: the 2 sets phase 201. At the 5, previousFlight is already 2, so onFlightStart
     * runs and the phase becomes 202, which blocks repeats.
     */
    private void handleFlightStatus(FlightStatus s) {
        if (s.flight == 2) {
            flightPhase = 201;
        }
        if (previousFlight == 2 && flightPhase == 201) {
            onFlightStart();
            flightPhase = 202;
        }
    }

    /**
     * Stores a position only when it differs from the previous one. The index wraps before the
     * write, so after index 10 the next value goes to slot 0 and the index becomes 1.
     */
    private void recordHorizontalPosition(int pos) {
        if (lastHorizontal != pos) {
            lastHorizontal = pos;
            historyIndex = historyIndex % 10;
            history[historyIndex] = pos;
            historyIndex = historyIndex + 1;
        }
    }

    /**
     * Returns false until all 10 slots are nonzero. The average always divides by 10, and the
     * deviation is expressed in thousandths of the sum. Example: ten values of 100 give sum 1000
     * and average 100. A current value of 110 gives 10×1000/1000 = 10, which is above 5, so the
     * result is true. trackFace uses the result only for logging.
     */
    private boolean isHorizontalUnstable(int curPos) {
        int sum = 0;
        int count = 0;
        int iper = 0;
        for (int i = 0; i < history.length; i++) {
            if (history[i] != 0) {
                sum += history[i];
                count++;
            }
        }
        int iAver = sum / 10;
        if (sum > 0) {
            iper = (Math.abs(curPos - iAver) * 1000) / sum;
            AppLog.debug("test", "20200824------------iper=" + iper);
        }
        if (count < history.length) {
            return false;
        }
        return iper > 5;
    }

    /**
     * Error-check bits 0, 1 and 2 drive SD card, sonar and optic-flow hooks through latches 0x200,
     * 0x400 and 0x800. A cleared bit reports false only if its latch was set.
     */
    private void applyErrorBits(int bits) {
        boolean bit0 = bitAnd(bits, 0x1) == 1;
        boolean bit1 = bitAnd(bits >> 1, 0x1) == 1;
        boolean bit2 = bitAnd(bits >> 2, 0x1) == 1;
        if (bit0) {
            // Latch 0x200 is shared with handleFreeSpace, so either path can raise or clear the
            // SD card error.
            if ((stateFlags & 0x200) != 0x200) {
                onSdCardErrorChanged(true);
                stateFlags |= 0x200;
            }
        } else if ((stateFlags & 0x200) == 0x200) {
            onSdCardErrorChanged(false);
            stateFlags &= ~0x200;
        }
        if (bit1) {
            if ((stateFlags & 0x400) != 0x400) {
                onSonarErrorChanged(true);
                stateFlags |= 0x400;
            }
        } else if ((stateFlags & 0x400) == 0x400) {
            onSonarErrorChanged(false);
            stateFlags &= ~0x400;
        }
        if (bit2) {
            if ((stateFlags & 0x800) != 0x800) {
                onOpticFlowErrorChanged(true);
                stateFlags |= 0x800;
            }
        } else if ((stateFlags & 0x800) == 0x800) {
            onOpticFlowErrorChanged(false);
            stateFlags &= ~0x800;
        }
    }

    /**
     * Maps sensor status bits onto latched hooks. Elevation and alarm each have two sources, error
     * id and a status bit, with separate latches. A subclass can therefore get true twice, or get
     * false from one source while the other is still active.
     */
    private void applyStatusBits(int bits) {
        if (bitAnd(bits, 0x1) == 1) {
            if ((stateFlags & 0x80) != 0x80) {
                onMagErrorChanged(true);
                stateFlags |= 0x80;
            }
        } else if ((stateFlags & 0x80) == 0x80) {
            onMagErrorChanged(false);
            stateFlags &= ~0x80;
        }
        if (bitAnd(bits >> 1, 0x1) == 1) {
            if ((stateFlags & 0x40) != 0x40) {
                onAccelErrorChanged(true);
                stateFlags |= 0x40;
            }
        } else if ((stateFlags & 0x40) == 0x40) {
            onAccelErrorChanged(false);
            stateFlags &= ~0x40;
        }
        if (bitAnd(bits >> 2, 0x1) == 1) {
            if ((stateFlags & 0x100) != 0x100) {
                onBaroErrorChanged(true);
                stateFlags |= 0x100;
            }
        } else if ((stateFlags & 0x100) == 0x100) {
            onBaroErrorChanged(false);
            stateFlags &= ~0x100;
        }
        // Mask 0x40000 tests bit 18 of the status word, which feeds the crash latch in stateFlags
        // bit 0x1.
        if ((bits & 0x40000) == 0x40000) {
            if ((stateFlags & 0x1) != 0x1) {
                onCrashChanged(true);
                stateFlags |= 0x1;
            }
        } else if ((stateFlags & 0x1) == 0x1) {
            onCrashChanged(false);
            stateFlags &= ~0x1;
        }
        if (bitAnd(bits >> 16, 0x1) == 1) {
            if ((stateFlags & 0x2) != 0x2) {
                onMagInterferenceChanged(true);
                stateFlags |= 0x2;
            }
        } else if ((stateFlags & 0x2) == 0x2) {
            onMagInterferenceChanged(false);
            stateFlags &= ~0x2;
        }
        // Error id 1 drives onElevationTooHighChanged through errorFlag, separately from the bit-22
        // latch. The false call comes once, when the id leaves 1.
        if (getErrorId() == 1) {
            if (errorFlag == 0) {
                onElevationTooHighChanged(true);
                errorFlag = 1;
            }
        } else if (errorFlag == 1) {
            onElevationTooHighChanged(false);
            errorFlag = 0;
        }
        if (bitAnd(bits >> 22, 0x1) == 1) {
            if ((stateFlags & 0x20) != 0x20) {
                onElevationTooHighChanged(true);
                stateFlags |= 0x20;
            }
        } else if ((stateFlags & 0x20) == 0x20) {
            onElevationTooHighChanged(false);
            stateFlags &= ~0x20;
        }
        if (bitAnd(bits >> 23, 0x1) == 1) {
            if ((stateFlags & 0x8) != 0x8) {
                onInitializingChanged(true);
                stateFlags |= 0x8;
            }
        } else if ((stateFlags & 0x8) == 0x8) {
            onInitializingChanged(false);
            stateFlags &= ~0x8;
        }
        // Order matters here. onTakingOffChanged runs before onLandingChanged, so one status can
        // move flightStage 100→101→103.
        if (bitAnd(bits >> 24, 0x1) == 1) {
            if ((stateFlags & 0x20000) != 0x20000) {
                onTakingOffChanged(true);
                stateFlags |= 0x20000;
            }
        } else if ((stateFlags & 0x20000) == 0x20000) {
            onTakingOffChanged(false);
            stateFlags &= ~0x20000;
        }
        if (bitAnd(bits >> 25, 0x1) == 1) {
            if ((stateFlags & 0x40000) != 0x40000) {
                onLandingChanged(true);
                stateFlags |= 0x40000;
            }
        } else if ((stateFlags & 0x40000) == 0x40000) {
            onLandingChanged(false);
            stateFlags &= ~0x40000;
        }
        // Bit 26 has no latch: onUnauthorizedChanged(true) fires on every status with the bit set,
        // and false is never reported.
        if (bitAnd(bits >> 26, 0x1) == 1) {
            onUnauthorizedChanged(true);
        }
        if (getErrorId() == 4) {
            if (alertFlag == 0) {
                onAlarmChanged(true);
                alertFlag = 1;
            }
        } else if (alertFlag == 1) {
            onAlarmChanged(false);
            alertFlag = 0;
        }
        if (bitAnd(bits >> 27, 0x1) == 1) {
            if ((stateFlags & 0x200000) != 0x200000) {
                onAlarmChanged(true);
                stateFlags |= 0x200000;
            }
        } else if ((stateFlags & 0x200000) == 0x200000) {
            onAlarmChanged(false);
            stateFlags &= ~0x200000;
        }
        if (bitAnd(bits >> 28, 0x1) == 1) {
            if ((stateFlags & 0x80000) != 0x80000) {
                onGyroCalibrationChanged(true);
                stateFlags |= 0x80000;
            }
        } else if ((stateFlags & 0x80000) == 0x80000) {
            onGyroCalibrationChanged(false);
            stateFlags &= ~0x80000;
        }
    }

    protected int getHeadForward() {
        return headForward;
    }

    protected int getErrorId() {
        return errorId;
    }

    protected int getTargetMode() {
        return pendingTarget;
    }

    /**
     * Detaches and drops the view, so a later startPreview builds a fresh TcLink.
     */
    public void pausePreview() {
        if (previewView != null) {
            previewContainer.removeAllViews();
            previewView.onPause();
            previewView = null;
        }
    }

    /**
     * Creates a view only when none exists, so repeated calls do not stack views in the container.
     */
    public void startPreview() {
        if (previewView == null) {
            previewContainer.removeAllViews();
            previewView = new TcLink(appContext, this);
            previewContainer.addView(previewView);
        }
    }

    /**
     * Clears the overlay and both rings. Without a face rect, ControlThread's assist stops once
     * trackFace sets tracking state 0.
     */
    public void resetFaceTracking() {
        overlayView.setFaceRect(null);
        setOverlayHidden(false);
        overlayView.setHorizontalState(0);
        clearHistory();
        clearBuffer();
    }

    public int getOverlayState() {
        return overlayView.getHorizontalState();
    }

    /**
     * Runs only when a preview exists. It converts the detected face rect from image to view
     * coordinates, then sets horizontal and vertical overlay states, percentage offsets and
     * direction codes for ControlThread. With no face, it clears tracking so no assist is applied.
     */
    public void trackFace() {
        if (previewView != null) {
            Rect rt = previewView.getFaceRect();
            if (rt != null){
                android.graphics.Bitmap bitImg = previewView.getLastBitmap();
                int imgHeight = bitImg.getHeight();
                int imgWidth = bitImg.getWidth();
                AppLog.debug("test", "20200603---ImgHeight=" + imgHeight +
                        ",imgWidth=" + imgWidth);
                int viewHeight = previewView.getHeight();
                int viewWidth = previewView.getWidth();
                AppLog.debug("test", "20200603---viewHeight=" + viewHeight +
                        ",viewWidth=" + viewWidth);
                // The image is taller than the view by iTopDec, and the rect is shifted up by that
                // amount. Example: image height 720 and view height 600 give 120, so a face top of
                // 200 becomes 80.
                int iTopDec = imgHeight - viewHeight;
                AppLog.debug("test", "20200603---iTopDec=" + iTopDec +
                        ",rt.top=" + rt.top);
                int tempData = 0;
                int center = 0;
                int rightBound = 0;
                int leftBound = 0;
                int number = 0;

                int right = rt.right;
                int left = rt.left;
                if (rt.top > iTopDec) {
                    rt.top -= iTopDec;
                    rt.bottom -= iTopDec;
                } else {
                    // When the top is above the cut but the bottom is below it, both edges still
                    // shift and the top can become zero or negative. A rect entirely above the cut
                    // is left unchanged.
                    if (rt.bottom > iTopDec) {
                        int bottom = rt.bottom;
                        int top = rt.top;
                        rt.bottom -= iTopDec;
                        rt.top -= iTopDec;
                        AppLog.debug("test", "20200603-----change top and bottom =" + rt.bottom + ",rt.top=" + rt.top);
                    }
                }

                // Example: image width 1280 gives number 640 and bounds 540 and 740. A face centre
                // of 400 gives (640−400)×100/640 = 37 and state 1. A centre of 700 gives state 2
                // and offset 0.
                center = (rt.right + rt.left) / 2;
                number = imgWidth / 2;
                leftBound = number - this.horizontalDeadZone;
                rightBound = number + this.horizontalDeadZone;

                if (center < leftBound) {
                    leftRightPct = ((number - center) * 100) / number;
                    previewView.setOffset(leftRightPct);
                    AppLog.debug("test", "20200603-----state 左=" + leftRightPct);
                    overlayView.setHorizontalState(1);
                } else if (center > rightBound) {
                    leftRightPct = ((center - number) * 100) / number;
                    previewView.setOffset(leftRightPct);
                    Log.v("test", "20200603-----state 右 =" + leftRightPct);
                    overlayView.setHorizontalState(3);
                } else {
                    leftRightPct = 0;
                    previewView.setOffset(0);
                    overlayView.setHorizontalState(2);
                    AppLog.debug("test", "20200603-----state =中间");
                }

                overlayView.setTrackingState(1);
                // Measured against half the view width, so 100 means the view centre. A view
                // narrower than 2 pixels makes the divisor 0 and throws ArithmeticException.
                horizontalPos = (center * 100) / (viewWidth / 2);
                recordHorizontalPosition(horizontalPos);
                if (historyIndex == 9) {
                    logHistory();
                }
                if (isHorizontalUnstable(horizontalPos)) {
                    AppLog.debug("test", "20200824-------iRightLeftValue=" + horizontalPos);
                }
                horizontalDir = classifyHorizontal(horizontalPos);

                int bottom = rt.bottom;
                int top = rt.top;
                AppLog.debug("test", "20200603--rect--face left=" + rt.left +
                            ",right=" + rt.right + ",top=" + rt.top + "bottom=" + rt.bottom);

                Log.v("test", "20200603--viewHeight=" + viewHeight + ",imgHeigh=" + imgHeight);
                // Centre computed as the sum of the halves, which can round one below
                // (top+bottom)/2. Example: view height 600 gives a midpoint of 300. A face centre
                // of 200 gives the band 50..350, which contains 300, so state 2 and upDownPct 0.
                // The centre must be more than 150 px from 300 to count as up or down.
                tempData = (rt.bottom / 2) + (rt.top / 2);
                leftBound = tempData - this.verticalDeadZone;
                rightBound = tempData + this.verticalDeadZone;
                number = viewHeight / 2;
                if (rightBound < number) {
                    // Example: viewHeight 600 gives number 300. A face centre of 120 gives
                    // (300−120)×100/300 = 60.
                    upDownPct = ((number - tempData) * 100) / number;
                    overlayView.setVerticalState(1);
                    AppLog.debug("test", "20200604-----state 上=" + upDownPct);
                    overlayView.setTrackingState(1);
                } else if (leftBound > number) {
                    upDownPct = ((tempData - number) * 100) / number;
                    overlayView.setVerticalState(3);
                    overlayView.setTrackingState(1);
                    AppLog.debug("test", "20200604-----state 下=" + upDownPct);
                } else {
                    overlayView.setVerticalState(2);
                    upDownPct = 0;
                    AppLog.debug("test", "20200604-----state 中=" + upDownPct);
                }

                // Vertical position as a percentage of half the view height. With a midpoint of
                // 300, a centre of 120 gives 40.
                verticalPos = (tempData * 100) / number;
                    AppLog.debug("test", "20200717-----iVertical=" + verticalPos);

                verticalDir = classifyVertical(verticalPos);
                overlayView.setFaceRect(rt);
            } else {
                // No face this frame: tracking state 0 stops ControlThread from adding yaw or
                // throttle.
                overlayView.setFaceRect(null);
                overlayView.setTrackingState(0);
            }
        }
    }

    /**
     * Both helpers are created in onCreate, so this needs onCreate to have run.
     */
    public void stopFeedback() {
        vibrator.cancel();
        soundPlayer.stop();
    }

    public void resetFlightMode() {
        requestMode(0);
    }

    /**
     * Storage is checked first so recording starts, or the alert is raised, before the 360
     * command is queued. The control thread sends it on its next pass.
     */
    public void request360Video() {
        checkStorage();
        actionPending = true;
        setTargetMode(3);
    }

    /**
     * Same queueing as request360Video but without the storage check, with target mode 4.
     */
    public void requestThrowLaunch() {
        actionPending = true;
        setTargetMode(4);
    }

    /**
     * Below 100 units of free space, it raises the record-low latch and reports the toggle as
     * failed without contacting the camera. Otherwise it clears the latch and asks the camera to
     * start recording.
     */
    public void checkStorage() {
        if (freeSpace < 100) {
            enableRecordStorageLow();
            onRecordToggle(false);
            return;
        }
        disableRecordStorageLow();
        if (deviceLink != null) {
            deviceLink.startRecording(this);
        }
    }

    public void stopRecording() {
        if (deviceLink != null) {
            deviceLink.stopRecording(this);
        }
    }

    /**
     * Alternates 0 and 1 on each call and sends the new value. It requires deviceLink to be set.
     */
    protected void toggleObstacleAvoidance() {
        toggle = (toggle + 1) % 2;
        deviceLink.sendWithValue(toggle, this);
    }

    public void startLogger() {
        if (logger == null) {
            logger = new DebugRecorder(getApplicationContext());
            logger.start();
        }
    }

    public void stopLogger() {
        if (logger != null) {
            logger.stop();
            logger = null;
        }
    }

    public DebugRecorder getLogger() {
        return logger;
    }

    public boolean isLoggerRunning() {
        return logger != null && logger.isRunning();
    }

    /**
     * Resuming shifts the base forward by the paused span. Example: base 10,000, paused at 15,000
     * and resumed at 18,000 gives base 13,000, so the display still shows 5 s.
     */
    protected void startTimer() {
        if (flightTimer != null && !timerRunning) {
            if (pauseTime != 0) {
                flightTimer.setBase(flightTimer.getBase() + (SystemClock.elapsedRealtime() - pauseTime));
            } else {
                flightTimer.setBase(SystemClock.elapsedRealtime());
            }
            flightTimer.start();
            timerRunning = true;
        }
    }

    protected void stopTimer() {
        if (flightTimer != null && timerRunning) {
            flightTimer.stop();
            pauseTime = SystemClock.elapsedRealtime();
            timerRunning = false;
        }
    }

    /**
     * Maps free space to levels 0..4, with 99 for negative or inconsistent sizes. Example: used 30
     * of 100 gives 70 percent free, which is level 3. A total of 0 with used 0 passes both checks
     * and throws ArithmeticException on the division.
     */
    protected int computeLevel(long usedSize, long totalSize) {
        if (usedSize < 0 || totalSize < 0) {
            return 99;
        }
        if (usedSize > totalSize) {
            return 99;
        }

        int percentVal = (int)(100 - usedSize * 100 / totalSize);
        if (percentVal >= 0 && percentVal < 10) {
            return 0;
        } else if (percentVal >= 10 && percentVal < 30) {
            return 1;
        } else if (percentVal >= 30 && percentVal < 70) {
            return 2;
        } else if (percentVal >= 70 && percentVal < 90) {
            return 3;
        }  else if (percentVal >= 90) {
            return 4;
        }
        return 99;
    }

    protected void onFlightData(float altitude, float distance, float speed, float latitude, float longitude) {
    }

    /**
     * Status handling splits in two. Fields that ControlThread reads (statusReceived, flightMode,
     * motorState, statusLoaded) are written immediately in this method. Hook calls and latch
     * updates are posted to the UI thread with runOnUiThread. Events arriving while disconnected
     * are dropped.
     */
    @Override
    public void onTelemetryEvent(int event) {
        if (!connected) {
            return;
        }
        Runnable action = null;
        if (event == Telemetry.MSG_WECAM_FLT) {
            action = new Runnable() {
                @Override
                public void run() {
                    onAttitude(mTelemetry.getCpuTime(), mTelemetry.getFlightTime(), mTelemetry.getPhi(), mTelemetry.getTheta(), mTelemetry.getPsi());
                }
            };
        }
        else if (event == Telemetry.MSG_FLIGHT_STATUS) {
            statusReceived = true;
            final FlightStatus status = mTelemetry.getFlightStatus();
            if (lastTof != status.tof) {
                lastTof = status.tof;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onTof(lastTof);
                    }
                });
            }
            // Stored before posting. applyStatusBits later reads errorId on the UI thread for its
            // elevation and alarm checks.
            headForward = status.head_forward;
            errorId = status.error_id;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onHeading(headForward);
                }
            });
            
            if (previewView != null) {
                int iRende = previewView.getRenderMode();
                AppLog.debug("test", "202008178----iRender=" + iRende);
            }
            // Status mode 11 counts as remote recording, and the hook fires only when that flag
            // changes.
            statusMode = status.mode;
            if (status.mode == 11) {
                remoteRecord = 1;
            } else {
                remoteRecord = 0;
            }
            if (lastRemoteRecord != remoteRecord) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onRemoteRecordChanged(remoteRecord);
                    }
                });
                lastRemoteRecord = remoteRecord;
            }
            // Raw flight value. ControlThread compares it with motorState (0 or 1), and any
            // mismatch clears statusLoaded. Example: flight 21 against motorOn 1 keeps re-deciding
            // on each status, with motorState 1 and flightStage 102.
            flightMode = status.flight;
            AppLog.debug("test", "20191203-------flightStatus= " + status.flight);
            // Only the first status after statusLoaded was cleared decides motorState. A nonzero
            // flight value counts as motors on and moves flightStage to 102. Later statuses leave
            // motorState alone.
            if (!statusLoaded) {
                if (status.flight == 0) {
                    motorState = motorOff;
                } else {
                    motorState = motorOn;
                    flightStage = 102;
                }

                final boolean motorOnNow = motorState == motorOn;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onMotorStateChanged(true, motorOnNow);
                    }
                });
                statusLoaded = true;
            }

            // Order matters inside this action. previousFlight and flightCode are updated before
            // handleFlightStatus reads them, and flightCode is set before applyStatusBits reaches
            // onLandingChanged, which reads it.
            action = new Runnable() {
                @Override
                public void run() {
                    handleStatus(true, status);

                    if (flightCode != status.flight) {
                        previousFlight = flightCode;
                    }
                    flightCode = status.flight;

                    // Flight code 21 forces stage 102, whatever the take-off and landing bits say.
                    if (flightCode == 21) {
                        flightStage = 102;
                    }

                    handleFlightStatus(status);
                    handleBattery(true, status.battery, status.batt_cap);
                    applyStatusBits(status.sensor);
                }
            };
        }
        else if (event == Telemetry.MSG_WIFI_RSSI) {
            final int rssi = mTelemetry.getRSSI();
            action = new Runnable() {
                @Override
                public void run() {
                    handleRssi(true, rssi);
                }
            };
        }
        else if (event == Telemetry.MSG_WECAM_NAV) {
            action = new Runnable() {
                @Override
                public void run() {
                    onFlightData(mTelemetry.getFlightAltitude(), mTelemetry.getFlightDist2Home(), mTelemetry.getFlightSpeed(), mTelemetry.getLatitude(), mTelemetry.getLongitude());
                }
            };
        }
        else if (event == Telemetry.MSG_CHECK_ERROR) {
            final int errStatus = mTelemetry.getDroneErrStatus();
            action = new Runnable() {
                @Override
                public void run() {
                    applyErrorBits(errStatus);
                }
            };
        }
        else if (event == 31) {
            statusLoaded = true;
            pendingCount = 0;
        }
        else if (event == Telemetry.MSG_CAPTURE_STAT) {
            final int picTaken = mTelemetry.getmPicTaken();
            final int picTotal = mTelemetry.getmPicTotal();
            if (picTotal > 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onPhotoProgress(picTaken, picTotal);
                    }
                });
            }
            return;
        }
        if (action != null) {
            runOnUiThread(action);
        }
    }

    protected void onPhotoProgress(int picTaken, int picTotal) {

    }

    protected void onAttitude(int cpuTime, int flightTime, float phi, float theta, float psi) {

    }

    /**
     * Camera replies are dispatched by command number. State 100 takes the accepted path. Cases
     * that end with break log their note at the bottom, and every other path returns.
     */
    @Override
    public void onCommandResult(int cmd, int state, Object extra) {
        String note;
        switch (cmd) {
            // Whatever the outcome, camera operations stay blocked until cameraReadyTask runs
            // cameraDelayMs later.
            case 1:
                if (state == 100) {
                    onCaptureState(true);
                } else {
                    onCaptureState(false);
                }
                cameraAllowed = false;
                handler.postDelayed(cameraReadyTask, cameraDelayMs);
                return;
            // On acceptance, this restarts the seconds ticker one second out and begins storage
            // polling at once. On refusal, it re-queries the record time so the UI resynchronises.
            case 3:
                if (state == 100) {
                    recording = true;
                    onRecordToggle(true);
                    handler.removeCallbacks(recordTicker);
                    handler.postDelayed(recordTicker, 1000);
                    handler.post(snapshotTask);
                } else {
                    onRecordToggle(false);
                    if (deviceLink != null) {
                        deviceLink.getRecordTime(this);
                    }
                }
                return;
            // An accepted stop ends both repeating tasks and resets the counter to 0.
            case 4:
                if (state == 100) {
                    recording = false;
                    onRecordStopped(true);
                    handler.removeCallbacks(recordTicker);
                    handler.removeCallbacks(snapshotTask);
                    recordSeconds = 0;
                } else {
                    onRecordStopped(false);
                    if (deviceLink != null) {
                        deviceLink.getRecordTime(this);
                    }
                }
                return;
            // A positive seconds value resumes counting from that value. 0 or less clears
            // recording and stops the ticker. A non-Integer extra breaks out to the log line.
            case 5:
                if (state == 100) {
                    if (extra instanceof Integer) {
                        int val = ((Integer) extra).intValue();
                        if (val > 0) {
                            recording = true;
                            onRecordSeconds(true, val);
                            recordSeconds = val;
                            handler.removeCallbacks(recordTicker);
                            handler.postDelayed(recordTicker, 1000);
                            handler.post(snapshotTask);
                        } else {
                            recording = false;
                            handler.removeCallbacks(recordTicker);
                            onRecordSeconds(false, 0);
                        }
                        return;
                    } else {
                        note = "extra_info is not Integer";
                        break;
                    }
                } else {
                    return;
                }
            case 27:
                if (state != 100) {
                    return;
                }
                if (extra instanceof Boolean) {
                    boolean result = ((Boolean) extra).booleanValue();
                    onRecordSeconds(result, 0);
                    return;
                }
                note = "toggle record exception" + extra.toString();
                break;
            // Adopts the value stored by applyPendingMode. The first accepted reply after a
            // connection sets cameraReady and calls onFirstStatus. onConnectionLost clears
            // cameraReady, so the next connection repeats this.
            case 6:
                if (state == 100) {
                    currentMode = pendingValue;
                    onModeChanged(true, pendingValue);
                    if (!cameraReady) {
                        cameraReady = true;
                        onFirstStatus();
                        logShowPreview();
                    }
                } else {
                    onModeChanged(false, currentMode);
                }
                if (!device.isNeedsLink()) {
                    logShowPreview();
                }
                return;
            // Modes 0 and 1 are taken as they are. Any other mode pushes the device model's
            // default through applyPendingMode, and its value becomes currentMode when a command 6
            // reply accepts it.
            case 34:
                DebugLog.log("get current:" + state);
                if (state != 100) {
                    return;
                }
                if (!(extra instanceof Integer)) {
                    return;
                }
                currentMode = ((Integer) extra).intValue();
                if (currentMode == 1 || currentMode == 0) {
                    onModeChanged(true, currentMode);
                    if (!cameraReady) {
                        cameraReady = true;
                        onFirstStatus();
                    }
                    logShowPreview();
                } else if (!(device instanceof UnknownDevice)) {
                    applyPendingMode(device.getMode());
                } else {
                    note = "should not happen";
                    break;
                }
                return;
            case 22:
            case 23:
                return;
            case 19:
                if (state == 100 && extra != null && (extra instanceof Boolean)) {
                    recordFlag = ((Boolean) extra).booleanValue();
                    return;
                }
                return;
            case 8:
                if (state != 100) {
                    return;
                }
                lastTcpAddress = (String)extra;
                final String tips = this.getResources().getString(R.string.hint_alarm_tcp_error);
                if (lastTcpAddress.equalsIgnoreCase(unsetIp)) {
                    AppUtils.showToast(this, tips, 2);
                }
                return;
            // cameraSwitching is set on every reply. The toast appears only for states 100 and
            // 101.
            case 44:
                cameraSwitching = true;
                final String hint = this.getResources().getString(R.string.change_camera);
                if (state == 101 || state == 100) {
                    AppUtils.showToast(this, hint, 2);
                }
                AppLog.debug("test", "20191206---REQUEST_SWITCH_CAM=" + cmd);
                return;
            // A Long extra carries free space only. A TimeRange carries free space in endTime and
            // total in startTime. The first valid reply unlocks camera operations. Other types,
            // refused states and the NumberFormatException path all end in handleFreeSpace(false,
            // -1), which returns without changes.
            case 9:
                if (state == 100) {
                    if (extra == null) {
                        return;
                    }
                    try {
                        if ((extra instanceof Long)) {
                            freeSpace = ((Long) extra).longValue();
                            handleFreeSpace(true, freeSpace);
                            if (firstSdCheck) {
                                cameraAllowed = true;
                                firstSdCheck = false;
                                return;
                            }
                            return;
                        } else if ((extra instanceof TimeRange)) {
                            freeSpace = ((TimeRange) extra).endTime;
                            totalSpace = ((TimeRange) extra).startTime;
                            handleFreeSpace(true, freeSpace);
                            if (firstSdCheck) {
                                cameraAllowed = true;
                                firstSdCheck = false;
                                return;
                            }
                            return;
                        } else {
                            Log.e("FlyActivity", " extra_info is not Long");
                            handleFreeSpace(false, -1);
                            return;
                        }
                    } catch (NumberFormatException e) {
                        Log.e("FlyActivity", " get sd free space error. -->" + e.getMessage());
                    }
                }
                handleFreeSpace(false, -1);
                return;
            default:
                return;
        }
        // Reached only from the cases that break with a note.
        Log.e("FlyActivity", note);
    }

    public void playSoundEffect(int id, int repeatMs, boolean loop) {
        soundPlayer.play(id, repeatMs, loop);
    }

    /**
     * Each load returns an id for later play calls through playSoundEffect. Priority 1 is given to
     * all of them.
     */
    protected void loadSounds(SoundPool pool) {
        soundCameraClick = pool.load(this, R.raw.camera_click, 1);
        soundRecord = pool.load(this, R.raw.video_record, 1);
        soundLowBat = pool.load(this, R.raw.lowbat, 1);
        soundCriBat = pool.load(this, R.raw.cribat, 1);
        soundRcWeak = pool.load(this, R.raw.rcweak, 1);
        soundFocus = pool.load(this, R.raw.camera_focus, 1);
        soundDelayHint = pool.load(this, R.raw.delay_hint, 1);
    }

    protected void setOverlayView(VideoOverlayView view) {
        overlayView = view;
    }

    protected void logGps(FlightStatus s) {
        if (!isLoggerRunning()) {
            return;
        }
        if (s != null) {
            String note = "gps: " + s.gps + ", hacc: " + s.hacc + ", vacc: " + s.vacc;
            logger.write("gps", note);
        }
    }

    /**
     * Writes one rc_data record per call while the logger runs. ControlThread calls it on every
     * pass where statusLoaded is true.
     */
    protected void logRcData(RcControlData data) {
        if (!isLoggerRunning()) {
            return;
        }
        if (data != null) {
            String note = "[thr: " + data.throttle + ", ali: " + data.aileron + ", ele: " + data.elevator + ", yaw: " + data.yaw + "], mode: " + rcMode
                    + ", kill: " + motorState + ", tol: " + tolerance + ", carefree: false, followme: false, landkill: " + isLandKillEnabled();
            logger.write("rc_data", note);
        }
    }

    protected void onCaptureState(boolean ready) {
    }

    /**
     * A continuously weak signal re-alerts periodically. Example: weak at 0 s raises the warning.
     * Weak at 31 s clears it and resets the timer. Weak at 32 s raises it again. A good signal
     * clears it at once.
     */
    protected void handleRssi(boolean valid, int rssi) {
        if (valid) {
            if (device.isWeakSignal(rssi)) {
                if (!warnActive) {
                    onRssiWarning(true);
                    warnActive = true;
                    warnStartMs = System.currentTimeMillis();
                } else if ((System.currentTimeMillis() - warnStartMs) > 30000) {
                    warnActive = false;
                    onRssiWarning(false);
                    warnStartMs = 0;
                }
            } else if (warnActive) {
                onRssiWarning(false);
                warnActive = false;
            }
            logRssi(rssi);
        }
    }

    /**
     * Levels 1 and 2 use the exclusive latches 0x4000 and 0x8000, and the motor-lock latch
     * 0x100000 is raised only while motors are off. Example: going from level 2 back to 1 reports
     * (true, 1) and clears 0x8000. Level 0 clears all three. Other levels leave the latches
     * unchanged.
     */
    protected void handleBattery(boolean valid, int percent, int recovery) {
        if (!valid) {
            return;
        }
        boolean warn = motorState == motorOn;
        int level = device.getWarnLevel(percent, warn, recovery);
        if (level == 0) {
            if ((stateFlags & 0x8000) == 0x8000 || (stateFlags & 0x4000) == 0x4000) {
                onLowBatteryChanged(false, 0);
                stateFlags &= ~0x4000;
                stateFlags &= ~0x8000;
            }
            if ((stateFlags & 0x100000) == 0x100000) {
                onMotorLockChanged(false);
                stateFlags &= ~0x100000;
            }
        } else if (level == 1) {
            if ((stateFlags & 0x4000) != 0x4000) {
                onLowBatteryChanged(true, 1);
                stateFlags |= 0x4000;
                stateFlags &= ~0x8000;
            }
            if (motorState == motorOff) {
                if ((stateFlags & 0x100000) != 0x100000) {
                    onMotorLockChanged(true);
                    stateFlags |= 0x100000;
                }
            }
        } else if (level == 2) {
            if ((stateFlags & 0x8000) != 0x8000) {
                onLowBatteryChanged(true, 2);
                stateFlags |= 0x8000;
                stateFlags &= ~0x4000;
            }
            if (motorState == motorOff) {
                if ((stateFlags & 0x100000) != 0x100000) {
                    onMotorLockChanged(true);
                    stateFlags |= 0x100000;
                }
            }
        }
        logBattery(percent);
    }

    /**
     * Zero or negative free space raises the SD error latch and returns before the low-space
     * checks. The thresholds read the freeSpace field, which case 9 sets to the same value just
     * before calling. Example: 50 raises record-low, stops any recording and clears snapshot-low.
     */
    protected void handleFreeSpace(boolean valid, long freeSize) {
        if (!valid) {
            return;
        }
        if (freeSize <= 0) {
            if ((stateFlags & 0x200) != 0x200) {
                onSdCardErrorChanged(true);
                stateFlags |= 0x200;
            }
            return;
        } else if ((stateFlags & 0x200) == 0x200) {
            onSdCardErrorChanged(false);
            stateFlags &= ~0x200;
        }
        if (freeSpace < 100) {
            if (recording) {
                stopRecording();
            }
            enableRecordStorageLow();
        } else {
            disableRecordStorageLow();
        }
        if (freeSpace < 10) {
            // While recording, the snapshot-low latch is left as it was even below 10.
            if (!recording) {
                enableSnapshotStorageLow();
            }
        } else {
            disableSnapshotStorageLow();
        }
    }

    protected void handleStatus(boolean valid, FlightStatus status) {
        if (valid) {
            logGps(status);
        }
    }

    protected void onMotorStateChanged(boolean valid, boolean motorOn) {
    }

    public void vibrate(long[] pattern) {
        vibrator.vibrate(pattern);
    }

    protected void onRecordToggle(boolean started) {
    }

    protected void onRecordSeconds(boolean recording, int seconds) {
    }

    public void stopVibration(long[] pattern) {
        vibrator.stopPattern(pattern);
    }

    protected void onHeading(int heading) {
    }

    protected void onRecordStopped(boolean recording) {
    }

    protected void onModeChanged(boolean valid, int mode) {
    }

    protected void onTof(int level) {
    }

    protected void onSnapshotStorageLowChanged(boolean active) {
    }

    protected void onLowBatteryChanged(boolean active, int level) {
    }

    protected void onRecordStorageLowChanged(boolean active) {
    }

    protected void onRemoteRecordChanged(int state) {
    }

    protected void onStorageChanged(boolean active) {
    }

    protected void onCrashChanged(boolean active) {
    }

    /**
     * Also sets actionPending, so ControlThread sends the mapped command on its next pass.
     */
    protected void setTargetMode(int mode) {
        actionPending = true;
        pendingTarget = mode;
    }

    protected void onMagInterferenceChanged(boolean active) {
    }

    public abstract FrameLayout getPreviewLayout();

    /**
     * Only 0 and 1 send anything, as "15,0" or "15,1" through downloadFile. Other values are
     * ignored.
     */
    public void setHeadForward(int state) {
        if (state == 0) {
            deviceLink.downloadFile("15,0", this);
            AppLog.info("test", "20200817----SetHeader=0");
        } else if (state == 1) {
            deviceLink.downloadFile("15,1", this);
            AppLog.info("test", "20200817----SetHeader=1");
        }
    }

    protected void onInitializingChanged(boolean active) {
    }

    protected abstract void initViews();

    public void setPreviewMode(int mode) {
        if (previewView != null) {
            previewView.setRenderMode(mode);
        }
    }

    protected void onGyroCalibrationChanged(boolean active) {
    }

    protected abstract float getThrottle();

    /**
     * Reports a move only after more than 10 units of change from the stored baseline, and updates
     * the baseline only then, so slow drift builds up. Example: baseline 50, samples 45 and 41
     * give 0, then 39 gives 50−39 = 11, which returns 1 and moves the baseline to 39. A rise
     * returns 2.
     */
    public int classifyVertical(int iVertical) {
        if (lastVerticalDir == 999) {
            lastVerticalDir = iVertical;
        } else if ((lastVerticalDir - iVertical) > 10) {
            lastVerticalDir = iVertical;
            AppLog.debug("test", "20200716-------方向=向上");
            return 1;
        } else if ((iVertical - lastVerticalDir) > 10) {
            lastVerticalDir = iVertical;
            AppLog.debug("test", "20200716-------方向=向下");
            return 2;
        } else {
            AppLog.debug("test", "20200716-------方向=不动");
        }
        return 0;
    }

    protected void onAlarmChanged(boolean active) {
    }

    protected abstract float getYaw();

    /**
     * Same rule as classifyVertical for horizontal positions: a drop of more than 10 returns 1, a
     * rise of more than 10 returns 2, and anything else returns 0.
     */
    public int classifyHorizontal(int iHorizontal) {
        if (lastHorizontalDir == 999) {
            lastHorizontalDir = iHorizontal;
        } else if ((lastHorizontalDir - iHorizontal) > 10) {
            lastHorizontalDir = iHorizontal;
            AppLog.debug("test", "20200716-------左右方向=向左");
            return 1;
        } else if ((iHorizontal - lastHorizontalDir) > 10) {
            lastHorizontalDir = iHorizontal;
            AppLog.debug("test", "20200716-------左右方向=向右");
            return 2;
        } else {
            AppLog.debug("test", "20200716-------中间方向=中间");
        }
        return 0;
    }

    /**
     * Flight stage moves 100→101 when take-off starts and 101→102 when it ends. All other
     * stages are left unchanged.
     */
    protected void onTakingOffChanged(boolean takingOff) {
        if (takingOff) {
            if (flightStage == 100) {
                flightStage = 101;
            }
        } else {
            if (flightStage == 101) {
                flightStage = 102;
            }
        }
    }

    protected abstract float getPitch();

    public void playSound(int toneType) {
        playSoundEffect(toneType, 0, false);
    }

    /**
     * Landing moves 101 or 102 to 103. When landing ends, the stage returns to 102 if a flight
     * code is still nonzero, otherwise to 100.
     */
    protected void onLandingChanged(boolean landing) {
        if (landing) {
            if (flightStage == 102 || flightStage == 101) {
                flightStage = 103;
            }
        } else {
            if (flightCode != 0 && flightStage == 103) {
                flightStage = 102;
            } else if (flightStage == 103) {
                flightStage = 100;
            }
        }
    }

    protected abstract float getRoll();

    public void stopSoundLoop(int tone) {
        soundPlayer.stopLoop(tone);
    }

    protected void onElevationTooHighChanged(boolean active) {
    }

    /**
     * Stored before the request, so the command 6 reply can adopt or reject it.
     */
    protected void applyPendingMode(int mode) {
        pendingValue = mode;
        if (!device.isNeedsLink()) {
            releasePreview();
        }
        if (deviceLink != null) {
            deviceLink.setQuality(this, mode);
        }
    }

    protected void onSdCardErrorChanged(boolean active) {
        onStorageChanged(active);
    }

    protected abstract boolean isLandKillEnabled();

    /**
     * While connected, exit is refused with a toast if recording or if the motors are on.
     */
    @Override
    public void onBackPressed() {
        if (recording && connected) {
            AppUtils.showToast(this, R.string.rc_exit_recording, 2);
        } else if (motorState == motorOn && connected) {
            AppUtils.showToast(this, R.string.rc_exit_motor_on, 2);
        } else {
            finish();
        }
    }

    /**
     * Window flags are set before super.onCreate. initViews runs before getPreviewLayout and
     * before the overlay is used. finish() only schedules closing, so the rest of setup still runs
     * with the detected model.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();
        config = AppSettings.getInstance(this);
        initViews();

        flightTimer = (Chronometer) findViewById(R.id.debug_flight_time);
        if (!config.isDebugMode() && flightTimer != null) {
            flightTimer.setVisibility(View.GONE);
        }

        String ssid = AppUtils.getWifiInfo(this).getSSID();
        DeviceModel detected = DeviceModel.fromSsid(ssid);
        if (detected instanceof UnknownDevice) {
            AppUtils.showToast(this, R.string.device_not_connected, 2);
            finish();
        }
        device = detected;
        vibrator = new SensorHub(this);
        initRcSender();
        initSounds();

        previewContainer = getPreviewLayout();

        if (previewView == null) {
            previewView = new TcLink(appContext, this, streamUrl);
        } else {
            previewContainer.removeAllViews();
        }
        previewContainer.addView(previewView);

        initDeviceLink();

        // The loop starts before heartbeatLink is assigned, but it reaches the heartbeat only
        // after statusReceived, which waits for telemetry that starts in onResume.
        startControlThread();
        heartbeatLink = AEElink.getInstance();
    }

    /**
     * The loop is joined first, so it no longer touches rcSender or the overlay while they are
     * released.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopControlThread();
        rcSender.deinit();
        releaseSounds();
        handler.removeCallbacks(recordTicker);

        if (deviceLink != null) {
            deviceLink.release();
            deviceLink = null;
        }

        previewContainer.removeAllViews();
        previewView = null;
        vibrator.cancel();
        if (isLoggerRunning()) {
            stopLogger();
        }
    }

    /**
     * paused zeroes the sticks at the start of each pass and makes registerLinkCallbacks do
     * nothing. Stopping telemetry halts new statuses.
     */
    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        if (previewView != null) {
            previewView.onPause();
        }
        vibrator.pause();
        soundPlayer.pause();
        stopTelemetry();
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        if (previewView != null) {
            previewView.onResume();
        }
        startTelemetry();
        vibrator.resume();
        soundPlayer.resume();
        // Old face positions are dropped so tracking restarts with empty rings after a pause.
        clearHistory();
        clearBuffer();
    }

    protected void onFirstStatus() {
    }

    /**
     * freeSpace starts at -1, so mode requests are refused until a storage reply raises it to at
     * least 10. Each accepted request is followed by a storage query.
     */
    public void requestMode(int mode) {
        if (freeSpace < 10) {
            enableSnapshotStorageLow();
            onCaptureState(false);
            return;
        } else {
            disableSnapshotStorageLow();
        }
        if (deviceLink != null) {
            deviceLink.setMode(this, mode);
            deviceLink.getStorage(this);
        }
    }

    protected void onSonarErrorChanged(boolean active) {
    }

    protected void onDeviceReady() {
    }

    protected void logBattery(int value) {
        if (!isLoggerRunning()) {
            return;
        }
        logger.write("battery", String.valueOf(value));
    }

    protected void onOpticFlowErrorChanged(boolean active) {
    }

    protected void cancelRecordTick() {
        handler.removeCallbacks(recordTicker);
    }

    protected void logRssi(int value) {
        if (!isLoggerRunning()) {
            return;
        }
        logger.write("rssi", String.valueOf(value));
    }

    protected void onAccelErrorChanged(boolean active) {
    }

    protected String getFlightModeText(int state) {
        String text;
        switch (state) {
            case 0:
                text = getString(R.string.rc_flight_mode_ready);
                break;
            case 1:
                text = getString(R.string.rc_flight_mode_failsafe);
                break;
            case 2:
                text = getString(R.string.rc_turn_180);
                break;
            case 6:
                text = getString(R.string.rc_flight_mode_att);
                break;
            case 13:
                text = getString(R.string.rc_flight_mode_nav);
                break;
            case 21:
                text = getString(R.string.rc_flight_mode_opt);
                break;
            default:
                return null;
        }
        return text;
    }

    protected void onFlightStart() {
    }

    protected void onMagErrorChanged(boolean active) {
    }

    protected void onBaroErrorChanged(boolean active) {
    }

    /**
     * Rebuilds the link for the current SSID before the query batch, then calls the subclass hook.
     */
    @Override
    protected void onConnectionEstablished() {
        super.onConnectionEstablished();
        refreshDevice();
        registerLinkCallbacks();
        onDeviceReady();
    }

    protected void onRssiWarning(boolean active) {
    }

    /**
     * Clearing cameraReady and statusLoaded makes the next mode reply and the next flight status
     * run their first-time logic again.
     */
    @Override
    protected void onConnectionLost() {
        super.onConnectionLost();
        cameraReady = false;
        statusLoaded = false;
        releasePreview();
        cancelRecordTick();
        refreshDevice();
    }

    protected void onUnauthorizedChanged(boolean active) {
    }

    @Override
    protected void onConnectionChanged() {
        Log.w("FlyActivity", "device changed in flying UI");
        onConnectionLost();
    }

    protected void onMotorLockChanged(boolean active) {
    }

    public void setOverlayHidden(boolean hidden) {
        overlayHidden = hidden;
    }

    /**
     * Turns tracking and face detection on or off together. Turning them off also clears the
     * overlay and rings.
     */
    public void setPreviewVisible(boolean visible) {
        if (previewView != null) {
            previewView.setTrackEnabled(visible);
            previewView.setFaceDetect(visible);
        }
        if (visible == false) {
            resetFaceTracking();
        }
    }

    protected boolean isFlying() {
        return flightMode == 1;
    }

    protected int getStatusMode() {
        return statusMode;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Background loop that turns stick input, pending commands and face-tracking offsets into RC
     * packets, and sends a heartbeat every third counted pass.
     */
    private class ControlThread extends Thread {
        volatile boolean running = true;
        private float throttle;
        private float yaw;
        private float pitch;
        private float roll;
        private int idleCount = 0;
        private int spareH = 0;
        private int spareI = 0;
        private int spareJ = 0;
        private int heartbeatSeq = 0;
        private int loopCount = 0;
        private int overlayState = 0;
        private boolean yawLatched = false;
        private boolean thrLatched = false;
        private long yawStartMs = 0;
        private long thrStartMs = 0;
        /**
         * Longest yaw assist window in ms at a 100 percent offset. It scales with the current
         * offset.
         */
        private final int yawDurationBase = 1200 + 600;
        private int yawMaxTime = 0;
        private int thrMaxTime = 0;
        /**
         * Throttle assist window base in ms, scaled by the throttle value itself.
         */
        private final int thrDurationBase = 3000;

        private RcControlData rcData;

        ControlThread() {
            rcData = new RcControlData();
            setName("Control Thread");
        }

        @Override
        public void run() {
            while (running) {
                if (paused) {
                    throttle = 0;
                    pitch = 0;
                    yaw = 0;
                    roll = 0;
                } else {
                    throttle = getThrottle();
                    yaw = getYaw();
                    pitch = getPitch();
                    roll = getRoll();
                }
                if (connected) {
                    // Polls for the first status and skips the sleep counter, so no heartbeat is
                    // sent until a status arrives.
                    if (!statusReceived) {
                        rcSender.queryInfo(0);
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;
                    }

                    overlayState = overlayView.getHorizontalState();
                    // One pending command per pass. continue skips the sleep and heartbeat, so
                    // stick sending resumes on the very next pass.
                    if (actionPending) {
                        if (getTargetMode() == 0) {
                            rcSender.sendCommand(10);
                        } else if (getTargetMode() == 1) {
                            rcSender.sendCommand(3);
                        } else if (getTargetMode() == 2) {
                            rcSender.sendCommand(4);
                        } else if (getTargetMode() == 3) {
                            rcSender.sendCommand(11);
                        } else if (getTargetMode() == 4) {
                            rcSender.sendCommand(13);
                        }
                        actionPending = false;
                        continue;
                    }
                    // A mismatch makes the next flight status re-decide motorState and can move
                    // flightStage to 102.
                    if (flightMode != motorState) {
                        statusLoaded = false;
                    }
                    if (statusLoaded) {
                        rcData.update(throttle, yaw, pitch, roll);
                        // tolerance is set only with an SD card and flightStage 100 or 101, and
                        // cleared in 102 or 103. Any other flightStage leaves it as it was.
                        if (device.isSdCardPresent() && (flightStage == 100 || flightStage == 101)) {
                            tolerance = true;
                        }
                        if (flightStage == 102 || flightStage == 103) {
                            tolerance = false;
                        }

                        // Sticks are re-read here even if paused zeroed them above, and stick data
                        // is sent only in flight mode 1.
                        if (flightMode == 1) {
                            throttle = getThrottle();
                            yaw = getYaw();
                            pitch = getPitch();
                            roll = getRoll();

                            if (overlayView.getTrackingState() == 1) {
                                // Yaw assist applies only while the user's yaw is 0. Example:
                                // leftRightPct 40 gives percent 0.4 and a window of 0.4×1800 = 720
                                // ms. After a detected move, yaw keeps the left or right factor
                                // times percent until 720 ms after the latch started or until the
                                // face is centred.
                                if (yaw == 0) {
                                    float percent = (float)((float)leftRightPct / 100);
                                    if (horizontalDir > 0) {
                                        if (overlayState == 1) {
                                            yaw = config.yawLeftFactor * percent;
                                        } else if (overlayState == 3) {
                                            yaw = config.yawRightFactor * percent;
                                        }
                                        if (!yawLatched) {
                                            yawLatched = true;
                                            yawStartMs = System.currentTimeMillis();
                                        }
                                        yawMaxTime = (int)(percent * (float)yawDurationBase);
                                        Log.v("test", "20200409--------------iMaxTime=" + yawMaxTime);
                                    } else {
                                        if (overlayState == 2) {
                                            yawLatched = false;
                                        }
                                        if (yawLatched && (System.currentTimeMillis() - yawStartMs) < yawMaxTime) {
                                            if (overlayState == 1) {
                                                yaw = config.yawLeftFactor * percent;
                                            } else if (overlayState == 3) {
                                                yaw = config.yawRightFactor * percent;
                                            }
                                        } else {
                                            yawLatched = false;
                                            yawStartMs = System.currentTimeMillis();
                                        }
                                    }
                                    Log.v("test", "20200409--------------yaw=" + yaw);
                                }
                            }

                            if (overlayView.getTrackingState() == 1) {
                                if (throttle == 0) {
                                    // Throttle assist applies only when the vertical offset
                                    // exceeds the horizontal one. Example: upDownPct 50 gives
                                    // 0.5×0.6 = 0.3, climbing for state 1 and descending for state
                                    // 3, with a window of 0.3×3000 = 900 ms.
                                    if (upDownPct > leftRightPct) {
                                        float percent = (float)((float)upDownPct / 100);
                                        float percentThrottle = percent * 0.6f;
                                        if (verticalDir > 0) {
                                            if (overlayView.getVerticalState() == 1) {
                                                throttle = percentThrottle;
                                            } else if (overlayView.getVerticalState() == 3) {
                                                throttle = -1 * percentThrottle;
                                            }
                                            if (!thrLatched) {
                                                thrLatched = true;
                                                thrStartMs = System.currentTimeMillis();
                                            }
                                            thrMaxTime = (int)(percentThrottle * (float)thrDurationBase);
                                        } else {
                                            if (thrLatched && (System.currentTimeMillis() - thrStartMs) < thrMaxTime) {
                                                if (overlayView.getVerticalState() == 1) {
                                                    throttle = percentThrottle;
                                                } else if (overlayView.getVerticalState() == 3) {
                                                    throttle = -1 * percentThrottle;
                                                } else if (overlayView.getVerticalState() == 2) {
                                                    thrLatched = false;
                                                }
                                            } else {
                                                thrLatched = false;
                                            }
                                        }
                                        Log.v("test", "20200409--------------thr=" + throttle);
                                    }
                                }
                            }

                            // Scaled to thousandths and truncated, so 0.3 becomes 300 and −0.0009
                            // becomes 0.
                            int iThrottle = (int) (throttle * 1000);
                            int iPitch = (int) (pitch * 1000);
                            int iYaw = (int) (yaw * 1000);
                            int iRoll = (int) (roll * 1000);
                            rcSender.sendStickData(iRoll, iPitch, iYaw, iThrottle);
                            AppLog.debug("test", "20200620" + " iroll=" + iRoll + ",ipitch=" + iPitch + "iyaw=" + iYaw + "igas=" + iThrottle);
                        }
                        logRcData(rcData);
                    }
                }
                try {
                    Thread.sleep(loopIntervalMs);
                } catch (InterruptedException ignore) {
                }
                loopCount++;
                // After the wrap, 10001 becomes 0, and 0 % 3 is 0. Heartbeats therefore go at 9999
                // and again at 0, two passes apart instead of three.
                if (loopCount > 10000) {
                    loopCount = 0;
                }
                // heartbeat every third loop
                if (loopCount % 3 == 0) {
                    heartbeatLink.GetHeartMsg(heartbeatSeq);
                    heartbeatSeq++;
                    // Sequence numbers cycle through 0..255.
                    if (heartbeatSeq > 255) {
                        heartbeatSeq = 0;
                    }
                }
            }
        }
    }
}
