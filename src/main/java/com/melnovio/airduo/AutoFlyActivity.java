/*
 * Runs the automatic flight screen: it feeds stick values from a control fragment, scaled by
 * speedScale, to the FlyActivity base class, and turns the base class's device callbacks into
 * EventBar entries, status-bar levels and sound and vibration alerts. Holding the throw button for
 * 2.4 s posts message 20, which sets target mode 4. After that, FlyStateTask runs every 200 ms on
 * a Timer thread. It times the hover, takes a burst of photos or a 12 s recording depending on
 * cameraMode, and posts messages 21, 22 and 24 to uiHandler to change the throw button and request
 * mode 2. Motor state lives in the inherited motorState. toggleTakeoff, the two confirm dialogs,
 * the emergency stop and onMotorStateChanged all write it. The per-hover counters hoverStartTime,
 * lastActionTime and captureCount are shared between FlyStateTask and the capture code, and are
 * reset whenever the task sees the device on the ground.
 */
package com.melnovio.airduo;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import com.melnovio.aeeduo.R;
import com.melnovio.settings.AppSettings;
import com.melnovio.control.SingleHandMotionFragment;
import com.melnovio.util.AppLog;
import com.melnovio.util.AppUtils;
import com.melnovio.util.CountdownTimer;
import com.melnovio.widget.BaseHintFragment;
import com.melnovio.widget.EventBar;
import com.melnovio.widget.OrientationHintHelper;
import com.melnovio.widget.PreCheckToggleButton;
import com.melnovio.widget.RcCheckDialogHelper;
import com.melnovio.widget.TossHintFragment;
import com.melnovio.widget.VideoOverlayView;
import com.dalrorio.network.AEElink;
import com.dalrorio.network.FlightStatus;
import com.dalrorio.remote.BaseControlFragment;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity is its own click, touch, checked-change, speed and pre-check listener, so onClick
 * and onTouch tell the sources apart by comparing the view against the button fields.
 */
public class AutoFlyActivity extends FlyActivity implements View.OnClickListener, View.OnTouchListener, CompoundButton.OnCheckedChangeListener, SpeedSelectFragment.SpeedListener, PreCheckToggleButton.PreCheckListener {
    /**
     * Target of the pop-in and pop-out animations in showSpeedPanel and hideSpeedPanel.
     */
    private ViewGroup flyingSpeedFrame;

    /**
     * Flipped by toggleTakeoff while the motors are on. It is cleared when the flight code returns
     * to 0 or the device reports a crash, and isLandKillEnabled returns it.
     */
    private boolean autoFlyEnabled = false;

    /**
     * Android Vibrator pattern in ms, alternating off and on and starting with off: wait 100,
     * vibrate 10, wait 100, vibrate 80.
     */
    private static final long[] vibratePattern = {100, 10, 100, 80};
    /**
     * Count of the fault flags that are currently raised. updateFlightCounter raises it on each
     * true report and lowers it on each false one, never below 0.
     */
    private int flightCounter = 0;

    /**
     * Maps photoBurstMode 1, 2, 3 (index 0 to 2) to the number of automatic photos per hover: 2, 3
     * or 5.
     */
    private static final int[] photoCountLevels = {2, 3, 5};


    /**
     * Source of all four stick values. It is set only when the single_hand_mode extra is 1;
     * otherwise it stays null and every stick getter returns 0.
     */
    private BaseControlFragment controlModeFragment;

    /**
     * Hint shown while the throw button is held; it is reset if the press ends before the 2.4 s
     * hold completes.
     */
    private TossHintFragment throwHintFragment;
    private TossHintFragment tossHintFragment;

    /**
     * Status bar that receives the signal, battery and storage levels, plus the raw numbers in
     * debug mode.
     */
    private BaseHintFragment statusBarFragment;

    /**
     * Event that shows the current flight mode. handleStatus removes it and adds a new one each
     * time the flight code changes.
     */
    private EventBar.Event currentEvent;
    private EventBar eventBar;
    private Button emergencyStopButton;
    VideoOverlayView overlayView;
    private ViewGroup cameraToneFrame;
    private ViewGroup eventListFrame;
    private FrameLayout videoView;

    private TextView titleText;

    /**
     * Runs FlyStateTask every 200 ms from onCreate until onDestroy cancels it.
     */
    private Timer activityTimer;
    /**
     * Shows the seconds left before a delayed photo; it is hidden again when the countdown
     * finishes.
     */
    private TextView delayHintText;
    /**
     * Number of camera switches sent so far; its parity picks the next camera id.
     */
    private int cameraSwitchCount = 0;


    private ImageButton takeoffButton;
    private ImageButton throwButton;
    private ImageButton cameraSwitchButton;
    private ImageButton toolButton;


    private AEElink aeeLink;
    public Context appContext;

    private ImageButton speedButton;
    private ImageButton recordIcon;



    private ImageButton flipButton;
    private ImageButton exitButton;
    private PreCheckToggleButton settingsToggle;
    private ImageButton cameraToneButton;
    private ImageButton photoNumButton;
    private ImageButton galleryButton;
    private ImageButton snapshotButton;
    private ImageButton obstacleButton;
    private PreCheckToggleButton landingToggle;
    private TextView recordTimeText;
    private Switch cameraSwitch;
    private AppSettings cameraConfig;
    /**
     * Position of the last press on the throw button, in view coordinates.
     */
    private float touchDownX;
    private float touchDownY;
    /**
     * Record fragment found in the layout. Its progress and toggle controls are disabled while
     * storage is low or failed, or while a photo capture is under way.
     */
    private RecordBaseFragment captureController;
    /**
     * Set by the storage-low callbacks. handleCaptureClick refuses to start a recording or take a
     * photo while the matching flag is true.
     */
    private boolean recordStorageLow = false;
    private boolean snapshotStorageLow = false;

    /**
     * Last level passed to setSpeedLevel. The speed button cycles it through 1 to 3.
     */
    private int speedLevel = 0;
    /**
     * Multiplier applied to every stick value: 0.8, 1.0 or 1.2 for speed levels 1, 2 and 3.
     */
    private float speedScale = 1.0f;

    private Vibrator vibrator;


    private boolean featureFlag = false;

    /**
     * Ends a delayed photo. onFinish does the same as the zero-delay branch of capturePhoto.
     */
    private CountdownTimer.CountdownListener countdownListener = new CountdownTimer.CountdownListener() {
        @Override
        public void onFinish() {
            // The continuous-shot setting is read when the countdown ends, so a change made during
            // the countdown takes effect.
            int mode = config.getContinuousShot();
            requestMode(mode);
            playSound(soundFocus);
            delayHintText.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onTick(int leftSecond) {
            // Each tick shows the seconds left and plays the delay hint sound.
            delayHintText.setText(String.valueOf(leftSecond));
            playSound(soundDelayHint);
        }
    };
    /**
     * Cancelled in onPause, so a pending delayed photo does not fire while the screen is paused.
     */
    private CountdownTimer countdownTimer = new CountdownTimer(countdownListener);

    /**
     * Connects the record fragment's actions: a progress click takes a photo, start goes through
     * checkStorage, and stop stops the recording.
     */
    private RecordBaseFragment.ActionListener recordListener = new RecordBaseFragment.ActionListener() {

        @Override
        public void onProgressClick() {
            capturePhoto();
        }

        @Override
        public void onStartRecording() {
            checkStorage();
        }

        @Override
        public void onStopRecording() {
            Log.d("SingleHandRCActivity", "onStopRecord");
            stopRecording();
        }

    };

    /**
     * Handler created during construction of the activity, so it uses the main looper.
     * FlyStateTask runs on the Timer thread and routes its button and mode changes through this
     * handler. Message 1 vibrates and toggles takeoff, 20 starts the throw launch, 21 and 22 show
     * and hide the throw button, 23 shows the snapshot thumbnail, and 24 requests mode 2.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 1:
                    vibrateOnce();
                    toggleTakeoff();
                    break;
                case 20:
                    // the throw button was held long enough
                    startThrowLaunch();
                    // Sent right after the mode change, with this activity as the callback; the
                    // argument string is passed as is.
                    deviceLink.downloadFile("10,1", AutoFlyActivity.this);
                    break;
                case 21:
                    throwButton.setVisibility(View.VISIBLE);
                    break;
                case 22:
                    throwButton.setVisibility(View.GONE);
                    break;
                case 23:
                    // The inherited snapshot bitmap is wrapped with this activity's resources, so
                    // the drawable uses the screen density.
                    BitmapDrawable drawable = new BitmapDrawable(getResources(), snapshot);
                    galleryButton.setImageDrawable(drawable);
                    galleryButton.setVisibility(View.VISIBLE);
                    break;
                case 24:
                    // FlyStateTask may post message 24 on every 200 ms tick. This check limits the
                    // request to times when the device is flying and its status mode is not
                    // already 4.
                    if (isFlying() && getStatusMode() != 4) {
                        setTargetMode(2);
                    }
                    break;
            }
        }
    };
    /**
     * Number of automatic photos per hover, taken from photoCountLevels. FlyStateTask also
     * compares captureCount with it to decide when to request mode 2, and sets captureCount to it
     * when a timed recording ends.
     */
    private int burstLimit = 2;
    /**
     * Burst setting from 1 to 3. The photo-count button image uses level photoBurstMode - 1.
     */
    private int photoBurstMode = 1;
    /**
     * 0 selects the photo branch of FlyStateTask and 1 the video branch; any other value makes the
     * task skip capture.
     */
    private int cameraMode = 0;
    private boolean pendingFlag = false;
    /**
     * Confirming takeoff sets the motors on, then starts the logger and the flight timer, as
     * handleStatus does when the flight code leaves 0.
     */
    private ConfirmDialog.ConfirmListener takeoffDialogListener = new ConfirmDialog.ConfirmListener() {
        @Override
        public void onConfirmResult(Dialog dialog, boolean ok) {
            if (ok) {
                motorState = motorOn;
                updateTakeoffUi(true);
                startLogger();
                // eventBar is looked up in initViews, so it is null only if that lookup fails.
                if (eventBar != null) {
                    eventBar.setFlightRecord(getLogger());
                }
                startTimer();
            } else {
                updateTakeoffUi(false);
            }
        }
    };
    /**
     * Confirming a landing turns the motors off and sets flightStage to 100. It also resets the
     * toss hint when that hint is in use.
     */
    private ConfirmDialog.ConfirmListener landingDialogListener = new ConfirmDialog.ConfirmListener() {
        @Override
        public void onConfirmResult(Dialog dialog, boolean ok) {
            if (ok) {
                motorState = motorOff;
                updateTakeoffUi(false);
                flightStage = 100;
                // The toss hint is touched only on devices that support toss; it is reset and
                // marked motor-off.
                if (device.isTossSupported()) {
                    tossHintFragment.reset();
                    tossHintFragment.setMotorOn(false);
                }
            }
        }
    };

    /**
     * FlyStateTask sets it true on every tick in flight and false on every tick on the ground.
     * cancelRecordTick also clears it, and the flip button toggles it until the next tick.
     */
    private boolean hoverSettled = false;
    /**
     * Time in ms when status mode 2 was first seen during this flight; 0 means the hover has not
     * started.
     */
    private long hoverStartTime = 0;
    /**
     * Time in ms of the last automatic photo or recording start in this hover; 0 means nothing has
     * been captured yet.
     */
    private long lastActionTime = 0;
    /**
     * Photos taken in this hover. The video branch sets it to burstLimit when it stops a
     * recording, so the landing check fires.
     */
    private int captureCount = 0;


    /**
     * The double tap toggles headTurned only while the motors are on.
     */
    private BroadcastReceiver doubleTapReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.dalrorio.broadcast.double_tap".equals(intent.getAction())) {
                if (motorState == motorOn) {
                    // The flag is inherited; each double tap with the motors on inverts it, and
                    // the emergency stop clears it.
                    headTurned = !headTurned;
                    Log.i("SingleHandRCActivity", "turn 180 :" + headTurned);
                }
            }
        }
    };


    /**
     * Reset to 0 with the other per-hover counters whenever FlyStateTask sees the device on the
     * ground.
     */
    private int hoverRetries = 0;

    /**
     * Returns the fragment's throttle times speedScale, for example 0.5 at speed level 3 gives
     * 0.6. It returns 0 when there is no control fragment.
     */
    @Override
    public float getThrottle() {
        if (controlModeFragment != null) {
            float distance = controlModeFragment.getThrottle() * speedScale;
            if (distance != 0) {
                return distance;
            }
        }
        return 0f;
    }

    /**
     * The fragment's yaw is read once for the zero test and again for the result, then scaled by
     * speedScale.
     */
    @Override
    public float getYaw() {
        if (controlModeFragment != null && controlModeFragment.getYaw() != 0) {
            return controlModeFragment.getYaw() * speedScale;
        }
        return 0f;
    }


    /**
     * The fragment's pitch is negated before scaling, for example 0.5 at speed level 1 gives -0.4.
     */
    @Override
    public float getPitch() {
        if (controlModeFragment != null) {
            return -controlModeFragment.getPitch() * speedScale;
        }
        return 0f;
    }

    /**
     * The roll is negated in the same way as the pitch and scaled by speedScale.
     */
    @Override
    public float getRoll() {
        if (controlModeFragment != null) {
            return -controlModeFragment.getRoll() * speedScale;
        }
        return 0f;
    }


    /**
     * Looks up the same video_view frame that initViews keeps in videoView.
     */
    @Override
    public FrameLayout getPreviewLayout(){

        return (FrameLayout)findViewById(R.id.video_view);
    }



    /**
     * Inflates the layout, chooses the control fragment and loads the saved photo count and camera
     * mode into their controls. It then binds the listeners and installs the video overlay.
     */
    @Override
    protected void initViews() {
        setContentView(R.layout.autoflyactivity);  //载入layout xml
        appContext = getApplicationContext();
        // A missing extra counts as 1, so the single-hand motion control is the default.
        int singleHandMode = getIntent().getIntExtra("single_hand_mode", 1);

        if (singleHandMode == 1) {
            SingleHandMotionFragment motionFragment = new SingleHandMotionFragment();
            android.support.v4.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.control_fragment, motionFragment, "MotionFragment");
            // FragmentTransaction.commit is asynchronous, so the fragment attaches later, but the
            // stick getters use the reference from this point on.
            ft.commit();
            controlModeFragment=motionFragment;
        }
        // The hint, record and status fragments are declared in the layout, so they are found by
        // id and not added here.
        tossHintFragment = (TossHintFragment) getSupportFragmentManager().findFragmentById(R.id.toss_hint);
        throwHintFragment = (TossHintFragment) getSupportFragmentManager().findFragmentById(R.id.throw_hint);
        captureController = (RecordBaseFragment) getSupportFragmentManager().findFragmentById(R.id.camcorder_fragment);
        cameraConfig = AppSettings.getInstance(this);

        cameraSwitchButton = (ImageButton) findViewById(R.id.btncamswitch);
        cameraSwitchButton.setOnClickListener(this);
        obstacleButton = (ImageButton) findViewById(R.id.btntof);
        obstacleButton.setOnClickListener(this);

        takeoffButton = (ImageButton) findViewById(R.id.btn_take_off);
        takeoffButton.setOnClickListener(this);


        galleryButton = (ImageButton) findViewById(R.id.gallery);

        throwButton = (ImageButton) findViewById(R.id.btn_throw);
        throwButton.setOnTouchListener(this);




        photoNumButton = (ImageButton) findViewById(R.id.photonum);

        photoNumButton.setOnClickListener(this);

        // The photo count comes from the saved settings; for example a saved 2 shows image level
        // 1.
        photoBurstMode = cameraConfig.getPhotoCount();
        photoNumButton.setImageLevel(photoBurstMode - 1);

        recordIcon = (ImageButton) findViewById(R.id.recordimg);

        recordTimeText = (TextView) findViewById(R.id.recordtime);

        recordIcon.setVisibility(View.INVISIBLE);

        recordTimeText.setVisibility(View.INVISIBLE);


        // A stored value outside 1 to 3 falls back to a limit of 2. For example, 3 gives index 2
        // and a limit of 5, while 0 gives index -1 and a limit of 2.
        int burstIndex = photoBurstMode - 1;

        if (burstIndex >= 0 && burstIndex <= 2)
            burstLimit = photoCountLevels[burstIndex];
        else
            burstLimit = 2;

        cameraSwitch = (Switch) findViewById(R.id.switch1);

        // The listener writes the chosen mode back to config and hides the photo-count button in
        // video mode. It is registered before the initial setChecked below. Restoring video mode
        // on an unchecked switch therefore runs it, but CompoundButton only notifies on a change,
        // so restoring photo mode does not.
        cameraSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int mode;
                if (isChecked) {
                    cameraSwitch.setThumbResource(R.drawable.video_button);

                    photoNumButton.setVisibility(View.GONE);
                    mode = 1;
                    config.setCameraMode(mode);
                    cameraMode = mode;
                } else {
                    cameraSwitch.setThumbResource(R.drawable.camera_button);

                    photoNumButton.setVisibility(View.VISIBLE);
                    mode = 0;
                    config.setCameraMode(mode);
                    cameraMode = mode;
                }
            }
        });

        cameraMode = cameraConfig.getCameraMode();

        if (cameraMode == 1) {
            cameraSwitch.setChecked(true);
            photoNumButton.setVisibility(View.GONE);
        } else {
            cameraSwitch.setChecked(false);

            photoNumButton.setVisibility(View.VISIBLE);
        }
        // The home button goes through onBackPressed, so it first closes an open panel and leaves
        // only when nothing was open.
        findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        eventBar = (EventBar) findViewById(R.id.event_bar);
        eventBar.setAnimation(2);

        statusBarFragment = (BaseHintFragment) getSupportFragmentManager().findFragmentById(R.id.status_bar);
        delayHintText = (TextView) findViewById(R.id.delay_hint);
        cameraToneFrame = (ViewGroup) findViewById( R.id.camera_tone_frame );
        eventListFrame = (ViewGroup) findViewById( R.id.event_list_frame );
        videoView = (FrameLayout) findViewById( R.id.video_view );
        // videoView is the tap target for manual capture. Its clickable flag is cleared while a
        // capture is running and set again by the capture and record callbacks.
        videoView.setOnClickListener( this );


        titleText = (TextView) findViewById(R.id.title);
        titleText.setText( R.string.autofly );
        emergencyStopButton = (Button) findViewById(R.id.btn_emergency_stop);
        emergencyStopButton.setOnClickListener(this);


        overlayView = (VideoOverlayView) findViewById( R.id.video_overlay);
        // VideoOverlayView is placed on top of the window's Z order, so it is drawn above the
        // video preview.
        overlayView.setZOrderOnTop( true );

        setOverlayView( overlayView );
        initSounds();
    }

    private void initSounds() {
    }

    /**
     * The event type is ignored; any speed change reloads the control fragment's settings.
     */
    @Override
    public void onSpeedChanged(int eventType) {
        if (controlModeFragment != null) {
            controlModeFragment.loadSettings(this);
        }
    }

    /**
     * Each branch handles one view. Most branches return at once; the event-bar, title, obstacle,
     * settings, throw and flip branches fall through to the end of the method.
     */
    @Override
    public void onClick(View v) {

        if (v.equals(photoNumButton)) {
            // Cycles 1, 2, 3, 1, and the new value is saved. For example, a press at 3 gives 1,
            // image level 0 and a limit of 2.
            if (photoBurstMode < 3)
                photoBurstMode += 1;
            else photoBurstMode = 1;

            config.setPhotoCount(photoBurstMode);

            photoNumButton.setImageLevel(photoBurstMode - 1);

            int burstIndex = photoBurstMode - 1;

            if (burstIndex >= 0 && burstIndex <= 2)
                burstLimit = photoCountLevels[burstIndex];
            else
                burstLimit = 2;

            return;
        }
        if(v.equals(takeoffButton)){
            // While flying a toast is shown, but mode 2 is requested in either case.
            if(isFlying()){
                AppUtils.showToast(this,R.string.rc_landing);
            }
            setTargetMode(2);
            return;
        }
        boolean processed = false;
        if (v.equals( exitButton )) {
            if (recording) {
                AppUtils.showToast( this, R.string.rc_exit_recording );
                return;
            }
            // currentMode toggles between 0 and 1 through applyPendingMode; any other value throws
            // IllegalStateException.
            if (currentMode == 1) {
                applyPendingMode( 0 );
                return;
            } else if (currentMode == 0) {
                applyPendingMode( 1 );
                return;
            } else {
                throw new IllegalStateException( "unexpected mCurrentMode:" + currentMode );
            }


        }else if (v.equals( cameraToneButton )) {
            if(isEventListShown()){
                hideEventList();
            }
            if (isCameraTonePanelShown()) {
                hideCameraTonePanel();
            }else{
                showCameraTonePanel();
            }
            return;
        }else if (v.equals( videoView )) {
            if (isCameraTonePanelShown()) {
                hideCameraTonePanel();
                processed = true;
            }
            if(isSpeedPanelShown()){
                hideSpeedPanel();
                processed = true;
            }
            if(isEventListShown()){
                hideEventList();
                processed = true;
            }
            if(processed){
                return;
            }
            if(connected) {
                handleCaptureClick(v);
                return;
            }
        }else if(v.equals(eventBar)){
            if(isCameraTonePanelShown()){
                hideCameraTonePanel();
            }
            if(isSpeedPanelShown()){
                hideSpeedPanel();
            }
            if(isEventListShown()){
                hideEventList();
            }else{
                showEventList();
            }
        }else if(v.equals(emergencyStopButton)){
            // Uses the same motor-off sequence as a confirmed landing, and additionally clears
            // headTurned.
            setTargetMode(0);
            motorState = motorOff;
            headTurned = false;

            updateTakeoffUi(false);
            flightStage = 100;
            if (device.isTossSupported()) {
                tossHintFragment.reset();
                tossHintFragment.setMotorOn(false);
            }

            return;
        }else if( v.equals( titleText)){
            if(isEventListShown()){
                hideEventList();
            }
            if(isSpeedPanelShown()){
                hideSpeedPanel();
            }else{
                showSpeedPanel();
            }
        }else if( v.equals( toolButton)){

        }else if(v.equals(cameraSwitchButton)){
            if (recording) {
                AppUtils.showToast(this,R.string.rc_exit_recording);
                return;
            }
            // The camera id alternates 0, 1, 0, … The counter is bumped only after the switch
            // call, so the next press picks the other camera. The waits are posted, so the screen
            // keeps running.
            final int cameraId = (cameraSwitchCount + 1) % 2;

            // The preview is paused before the 500 ms wait and restarted 1000 ms after the switch
            // is sent, so it is off for about 1.5 s.
            pausePreview();
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    deviceLink.sendWithArg(cameraId, AutoFlyActivity.this);
                    cameraSwitchCount++;
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startPreview();
                        }
                    }, 1000);
                }
            }, 500);
            return;
        }else if( v.equals(obstacleButton)){
            toggleObstacleAvoidance();

        }else if( v.equals(snapshotButton)){
            if (recording) {
                AppUtils.showToast(this,R.string.rc_exit_recording);
                return;
            }
            // The mode is switched to 1 first; the throw launch is then requested only while
            // flying.
            if ( currentMode != 1  ){
                applyPendingMode( 1 ) ;
            }
            if (!isFlying()) {
                AppUtils.showToast(this, R.string.rc_landing_disable_hint);
            } else {
                requestThrowLaunch();
            }
            return;
        }else if( v.equals(settingsToggle)){
            toggleTakeoff();
        }else if(v.equals(throwButton)){
            // On the ground a click runs the same takeoff toggle as the settings toggle; in flight
            // it only shows a toast.
            if (!isFlying()) {
                toggleTakeoff();
            }else{

                AppUtils.showToast(this,R.string.rc_exit_motor_on);
            }

        }else if(v.equals(speedButton)){
            // Cycles 1, 2, 3, 1; from the initial 0 the first press gives 1.
            speedLevel++;
            if(speedLevel>3) {
                speedLevel=1;
            }
            setSpeedLevel(speedLevel);
            return;
        }else if(v.equals(flipButton)){
            // FlyStateTask reassigns hoverSettled on each run, so the value set here lasts until
            // its next 200 ms tick, while the button image and setEnabled keep the toggled state.
            hoverSettled= !hoverSettled;
            if(hoverSettled){
                flipButton.setImageDrawable(getDrawable(R.drawable.rc_ft_normal));
            }else {
                flipButton.setImageDrawable(getDrawable(R.drawable.rc_ft_disabled));
            }
            setEnabled(hoverSettled);
        }

    }

    /**
     * Levels 1 to 3 set both the icon and speedScale. Any other level shows the middle icon and
     * keeps the previous scale. The level is stored in config and in the field in every case.
     */
    public void setSpeedLevel(int speedLevel){

        if(speedLevel==1){
            speedButton.setImageDrawable(getDrawable(R.drawable.speed_slow_icon_pre));
            speedScale=0.8f;
        }else if(speedLevel==2){
            speedButton.setImageDrawable(getDrawable(R.drawable.speed_middle_icon_pre));
            speedScale=1.0f;
        }else if(speedLevel==3){
            speedButton.setImageDrawable(getDrawable(R.drawable.speed_fast_icon_pre));
            speedScale=1.2f;
        }else{
            speedButton.setImageDrawable(getDrawable(R.drawable.speed_middle_icon_pre));
        }
        config.setSpeedLevel(speedLevel);
        this.speedLevel = speedLevel;

    }

    /**
     * Refused captures show a toast chosen by recordFlag. Otherwise the capture uses the saved
     * interval: 0 requests the continuous-shot mode at once, and a non-zero interval starts the
     * countdown with a 1000 ms step and a total of 1000 × interval ms (for example 3 gives 3000),
     * and onFinish does the rest.
     */
    private void capturePhoto() {
        if (!cameraAllowed) {
            Log.i("SingleHandRCActivity", "snapshot operation too frequency");
            AppUtils.showToast(this, recordFlag ? R.string.hint_sdcard_not_detected : R.string.hint_snapshot_too_frequency);
            return;
        }
        captureController.setProgressEnabled(false);
        // The progress bar is disabled and reset to 0, so onPhotoProgress can fill it from the
        // start.
        captureController.setProgress(0);

        int mode = config.getContinuousShot();
        int delaySecond = config.getTimeLapseInterval();
        if (delaySecond == 0) {
            requestMode(mode);
            playSound(soundFocus);
        } else {
            delayHintText.setVisibility(View.VISIBLE);
            countdownTimer.start(1000, 1000 * delaySecond);
        }

    }

    /**
     * The tapped view is made unclickable until the capture ends. onCaptureState, the record
     * replies and onStorageChanged re-enable it, so a quick second tap cannot start a second
     * capture.
     */
    private void handleCaptureClick(View view) {
        // Mode 1 is video: a tap stops a running recording, or starts one through checkStorage
        // unless record storage is low. When storage is low only a log line is written and the
        // view stays clickable.
        if (currentMode == 1) {
            if (!cameraAllowed) {
                Log.i("SingleHandRCActivity", "record operation too frequency");
                AppUtils.showToast(this, recordFlag ? R.string.hint_sdcard_not_detected : R.string.hint_snapshot_too_frequency);
                return;
            }
            if (recording) {
                Log.i("SingleHandRCActivity", "click action : stop  record");
                stopRecording();
                view.setClickable(false);
                return;
            }
            Log.i("SingleHandRCActivity", "click action : start record");
            if (!recordStorageLow) {
                checkStorage();
                view.setClickable(false);
                return;
            }
            Log.i("SingleHandRCActivity", "storage full, record abort");
        } else if (currentMode == 0) {
            Log.i("SingleHandRCActivity", "click action : snapshot");
            if (!snapshotStorageLow) {
                if (!cameraAllowed) {
                    Log.i("SingleHandRCActivity", "snapshot operation too frequency");
                    AppUtils.showToast(this, recordFlag ? R.string.hint_sdcard_not_detected : R.string.hint_snapshot_too_frequency);
                    return;
                }
                capturePhoto();
                view.setClickable(false);
                return;
            }
            Log.i("SingleHandRCActivity", "storage full, snapshot abort");
        }
    }


    private void startThrowLaunch() {

        setTargetMode(4);
    }

    private boolean isCameraTonePanelShown() {
        return cameraToneFrame.getVisibility() == View.VISIBLE;
    }

    /**
     * The frame is made visible right after the pop-in starts, and a new tone fragment is added on
     * each show. hideCameraTonePanel removes it by the "CameraTone" tag.
     */
    private void showCameraTonePanel() {
        final Animator animator = AnimatorInflater.loadAnimator( this, R.animator.animator_pop_in );
        animator.addListener( new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                animator.removeAllListeners();
            }
        });
        animator.setTarget( cameraToneFrame );
        animator.start();
        cameraToneFrame.setVisibility( View.VISIBLE );
        cameraToneFrame.setOnClickListener( this );

        android.support.v4.app.Fragment fragment = new CameraModeLiteFragment();
        android.support.v4.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.camera_tone_frame, fragment, "CameraTone" );
        ft.commit();
    }

    /**
     * The frame stays visible while the pop-out runs. The fragment is removed and the frame hidden
     * only in onAnimationEnd, so isCameraTonePanelShown reports true until then.
     */
    private void hideCameraTonePanel() {
        final Animator animator = AnimatorInflater.loadAnimator( this, R.animator.animator_pop_out );
        animator.addListener( new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                animator.removeAllListeners();

                android.support.v4.app.Fragment fragment = getSupportFragmentManager().findFragmentByTag("CameraTone");
                if( fragment != null ){
                    android.support.v4.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.remove( fragment );
                    ft.commit();
                }
                cameraToneFrame.setVisibility( View.GONE );
                cameraToneFrame.setOnClickListener( null );
            }
        });
        animator.setTarget( cameraToneFrame );
        animator.start();
    }
    private boolean isSpeedPanelShown(){
        return false;
    }
    private void showSpeedPanel(){
        final Animator animator = AnimatorInflater.loadAnimator( this, R.animator.animator_pop_in );
        animator.addListener( new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                animator.removeAllListeners();
            }
        });
        animator.setTarget( flyingSpeedFrame );
        animator.start();
        flyingSpeedFrame.setVisibility( View.VISIBLE );
        flyingSpeedFrame.setOnClickListener( this );

    }
    private void hideSpeedPanel(){
        final Animator animator = AnimatorInflater.loadAnimator( this, R.animator.animator_pop_out);
        animator.addListener( new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                animator.removeAllListeners();

                android.support.v4.app.Fragment fragment = getSupportFragmentManager().findFragmentByTag("FlyingSpeed");
                if( fragment != null ){
                    android.support.v4.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.remove( fragment );
                    ft.commit();
                }
                flyingSpeedFrame.setVisibility( View.GONE );
                flyingSpeedFrame.setOnClickListener( null );
            }
        });
        animator.setTarget( flyingSpeedFrame );
        animator.start();
    }
    private boolean isEventListShown(){
        return eventListFrame.getVisibility() ==View.VISIBLE;
    }
    /**
     * With zero or one event the list is not opened.
     */
    private void showEventList(){
        if (eventBar.getEvents().size() <= 1) {
            return;
        }
        final Animator animator = AnimatorInflater.loadAnimator( this, R.animator.animator_top_in );
        animator.addListener( new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                animator.removeAllListeners();
            }
        });
        animator.setTarget( eventListFrame );
        animator.start();
        eventListFrame.setVisibility( View.VISIBLE );

        // The list fragment comes from the event bar. hideEventList calls closeEventList before
        // removing it by its "EventList" tag.
        EventBar.EventListFragment listFragment = eventBar.createEventList();
        android.support.v4.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.event_list_frame, listFragment, "EventList");
        ft.commit();
    }
    private void hideEventList(){
        final Animator animator = AnimatorInflater.loadAnimator( this, R.animator.animator_top_out );
        animator.addListener( new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                animator.removeAllListeners();

                android.support.v4.app.Fragment fragment = getSupportFragmentManager().findFragmentByTag("EventList");
                eventBar.closeEventList();
                if( fragment != null ){
                    android.support.v4.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.remove( fragment );
                    ft.commit();
                }
                eventListFrame.setVisibility( View.GONE );
            }
        });
        animator.setTarget( eventListFrame );
        animator.start();
    }

    @Override
    protected void loadSounds(SoundPool soundPool) {
        super.loadSounds(soundPool);

    }

    /**
     * Only a true argument touches state, and it resets baseLevel to 0.
     */
    private void updateTakeoffUi(boolean on) {
        AppLog.debug("test","20191204------------updateTakeoffUI");
        if (on) {
            baseLevel = 0;
        }
    }

    /**
     * With takeoff confirmation required and the motors off, a dialog decides and motorState
     * changes only on confirm. With the motors on, autoFlyEnabled is inverted and mode 2 is
     * requested. With the motors off and no confirmation needed, mode 1 is requested and
     * motorState set on at once. Any other motorState value does nothing.
     */
    private void toggleTakeoff() {

        if (device.isTakeoffConfirmRequired() && motorState == motorOff) {

            TkoDialog dialog = new TkoDialog(this);
            dialog.setConfirmListener(takeoffDialogListener);
            dialog.show();
            return;
        }else if (motorState == motorOn ){
            if(autoFlyEnabled) {
                autoFlyEnabled = false;
            }else{
                autoFlyEnabled = true;
            }
            updateTakeoffUi(true);
            setTargetMode(2);
            AppLog.debug("test","20191115"+"---------switchon");

        }else if (motorState == motorOff )
        {
            // motorState is set locally without waiting for the device; onMotorStateChanged later
            // replaces it with the reported state.
            setTargetMode(1);
            motorState = motorOn;
            updateTakeoffUi(true);

            if (device.isTossSupported()) {
                tossHintFragment.setMotorOn(true);
            }

            AppLog.debug("test","20191115"+"---------switchoff");
        }else{
            return;
        }

    }


    /**
     * A repeat index of -1 plays vibratePattern once. vibrator is fetched in onCreate, so this
     * needs onCreate to have run.
     */
    private void vibrateOnce() {
        vibrator.vibrate(vibratePattern, -1);
    }


    /**
     * Returning false leaves the event unconsumed, so the views still get their normal click
     * handling. For the throw button, a press schedules message 20 after 2400 ms. A release or
     * cancel before then removes it and resets the hint; once it has fired, a release finds no
     * message and does nothing.
     */
    @Override
    public boolean onTouch(View src, MotionEvent event) {
        if (src.equals(takeoffButton)){
            setTargetMode(2);
        }else if(src.equals(throwButton)) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    vibrateOnce();
                    touchDownX = event.getX();
                    touchDownY = event.getY();
                    // A second press removes the pending message and restarts the 2.4 s hold.
                    if (uiHandler.hasMessages(20)) {
                        uiHandler.removeMessages(20);
                    }
                    uiHandler.sendEmptyMessageDelayed(20, 2400);
                    throwHintFragment.showHint(true);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (uiHandler.hasMessages(20)) {
                        Log.w("SingleHandRCActivity", "## Cancel Takeoff!");
                        uiHandler.removeMessages(20);
                        throwHintFragment.reset();
                    }
                    break;
            }
        }


        return false;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    }


    /**
     * Progress is an integer percentage, for example index 2 of 5 gives 40. A total of 0 would
     * throw ArithmeticException.
     */
    @Override
    protected void onPhotoProgress(int index, int total) {
        Log.e("SingleHandRCActivity", "onPhotoProgress :" + index + " , " + total);
        super.onPhotoProgress(index, total);

        int progress = (index * 100 / total);

        captureController.setProgress(progress);
        // The last step gets no click here, because onCaptureState plays the final one.
        if (index != total) {
            playSound(soundCameraClick);
        }

    }

    /**
     * Ends a photo capture: video taps are enabled again and the final click sound plays. A failed
     * task also shows a toast, with 2 passed to showToast.
     */
    @Override
    protected void onCaptureState(boolean taskDone) {
        super.onCaptureState(taskDone);

        videoView.setClickable(true);

        playSound(soundCameraClick);
        if (!taskDone) {
            AppUtils.showToast(this, R.string.rc_capture_failed, 2);
        }

    }

    /**
     * The signal level is capped at 2, for example a level of 4 shows 2. The raw rssi is shown as
     * the count only in debug mode.
     */
    @Override
    protected void handleRssi(boolean valid, int rssi) {
        super.handleRssi(valid, rssi);
        if (valid) {
            int level = device.getLevelFromRssi(rssi);
            if (level > 2) {
                level = 2;
            }
            statusBarFragment.setSignalLevel(level);
            statusBarFragment.setCountVisible(config.isDebugMode());
            if (config.isDebugMode()) {
                statusBarFragment.setCount(rssi);
            }
        }
    }

    /**
     * The battery level depends on whether the motors are running as well as on the percentage and
     * capacity.
     */
    @Override
    protected void handleBattery(boolean valid, int battery, int batteryCap) {
        super.handleBattery(valid, battery, batteryCap);
        if (valid) {
            boolean motorRunning = motorState == motorOn;
            int level = device.getLevelFromPercent(battery, motorRunning, batteryCap);
            statusBarFragment.setBatteryLevel(level);
        }
    }

    /**
     * The inherited flightCode is compared with the new code after the base class has handled the
     * status. A change replaces the flight-mode event. Leaving code 0 starts the logger and timer
     * and returns; reaching code 0 clears the events, stops both and clears autoFlyEnabled.
     */
    @Override
    protected void handleStatus(boolean valid, FlightStatus status) {
        super.handleStatus(valid, status);
        if (flightCode != status.flight) {
            if (currentEvent != null) {
                eventBar.removeEvent(currentEvent);
            }
            String text = getFlightModeText(status.flight);
            // A code with no text leaves no flight-mode event; the old one is removed all the
            // same.
            if (text != null) {
                currentEvent = new EventBar.Event(text, 0);
                eventBar.addEvent(currentEvent);
            }
            if (flightCode == 0) {
                startLogger();
                if (eventBar != null) {
                    eventBar.setFlightRecord(getLogger());
                }
                startTimer();
                return;
            }
            if (status.flight == 0) {
                if (eventBar != null) {
                    eventBar.clearEvents();
                }
                stopLogger();
                stopTimer();
                autoFlyEnabled = false;
            }
        }
    }

    /**
     * The device's report replaces any motorState set locally by the buttons. The toss hint is
     * checked for null here, because this can arrive at any time.
     */
    @Override
    protected void onMotorStateChanged(boolean valid, boolean motorOnNow) {
        super.onMotorStateChanged(valid, motorOnNow);
        Log.i("SingleHandRCActivity", "onMotorStateChanged :" + valid + " motor on:" + motorOnNow);
        motorState = motorOnNow ? motorOn : motorOff;
        updateTakeoffUi(motorOnNow);
        if (device.isTossSupported() && tossHintFragment != null) {
            tossHintFragment.setMotorOn(motorOnNow);
        }
    }

    /**
     * Removal passes a new Event with the same text and level as the one added. The record toggle
     * follows the low flag.
     */
    @Override
    protected void onRecordStorageLowChanged(boolean low) {
        super.onRecordStorageLowChanged(low);
        if (low) {
            eventBar.addEvent(new EventBar.Event(getString(R.string.rc_sd_card_low_storage), 2));
            captureController.setToggleEnabled(false);
            recordStorageLow = true;
        } else {
            eventBar.removeEvent(new EventBar.Event(getString(R.string.rc_sd_card_low_storage), 2));
            captureController.setToggleEnabled(true);
            recordStorageLow = false;
        }
    }

    /**
     * Unlike the record case, this returns early on low, and the progress control is re-enabled
     * only when space recovers.
     */
    @Override
    protected void onSnapshotStorageLowChanged(boolean low) {
        super.onSnapshotStorageLowChanged(low);
        if (low) {
            eventBar.addEvent(new EventBar.Event(getString(R.string.rc_sd_card_low_storage), 2));
            captureController.setProgressEnabled(false);
            snapshotStorageLow = true;
            return;
        }
        eventBar.removeEvent(new EventBar.Event(getString(R.string.rc_sd_card_low_storage), 2));
        snapshotStorageLow = false;
        captureController.setProgressEnabled(true);
    }

    @Override
    protected void onStorageChanged(boolean failed) {
        super.onStorageChanged(failed);
        if (this.captureController != null) {
            // Capture controls and video taps are disabled for as long as the SD card error lasts.
            captureController.setProgressEnabled(!failed);
            captureController.setToggleEnabled(!failed);
        }
        videoView.setClickable(!failed);
    }

    /**
     * A positive state shows the selected obstacle icon, and zero or negative shows the normal
     * one, on the same button.
     */
    @Override
    protected void onTof(int tofState) {
        ImageButton imageButton;
        int imageSrc;
        if (tofState > 0) {
            imageButton = obstacleButton;
            imageSrc = R.drawable.set_icon_obstacle_sel;
        } else {
            imageButton = obstacleButton;
            imageSrc = R.drawable.set_icon_obstacle;
        }
        imageButton.setImageDrawable(getDrawable(imageSrc));
    }

    /**
     * The landing toggle is refused while the motors are off; every other target, and the landing
     * toggle with the motors on, passes.
     */
    @Override
    public boolean onPreCheck(View target) {
        if (target.equals(landingToggle) && motorState == motorOff) {
            AppUtils.showToast(this, R.string.rc_landing_disable_hint);
            return false;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Open panels are closed first, and the back press leaves the screen only when nothing was
        // closed.
        boolean processed = false;
        if (isCameraTonePanelShown()) {
            hideCameraTonePanel();
            processed = true;
        }
        if(isSpeedPanelShown()){
            hideSpeedPanel();
            processed = true;
        }
        if (!processed) {
            // let the system handle the back button
            super.onBackPressed();
        }
    }

    /**
     * Status 0 stops and 1 starts a recording, each only when it is needed; other values are
     * ignored.
     */
    @Override
    protected void onRemoteRecordChanged(int status) {
        if (status == 0) {
            if (recording) {
                stopRecording();
            }
        } else if (status == 1){
            if (!recording) {
                checkStorage();
            }
        }

    }

    @Override
    protected void onHeading(int heading) {
        // Head direction 1 is always switched back to 0 in this activity.
        if (heading == 1) {
            setHeadForward(0);
        }
    }

    /**
     * The parameter hides the inherited recording field inside this method. Video taps are enabled
     * again whether or not the start succeeded.
     */
    @Override
    protected void onRecordToggle(boolean recording) {
        super.onRecordToggle(recording);
        videoView.setClickable(true);
        // A refused start leaves the record icon and time as they were.
        if (!recording) {
            return;
        }
        recordIcon.setVisibility(View.VISIBLE);
        recordTimeText.setText("00:00");
        recordTimeText.setVisibility(View.VISIBLE);
    }

    /**
     * Minutes are also cut to two digits, so 6000 s gives "00100" and shows "00:00".
     */
    @Override
    protected void onRecordSeconds(boolean recording, int elapsedSecond) {
        super.onRecordSeconds(recording, elapsedSecond);
        // Minutes and seconds are zero-padded to two digits: 67 gives "001" and "007", so "01:07".
        String minutes = "00" + elapsedSecond / 60;
        String temp = "00" + elapsedSecond % 60;
        String timeString = minutes.substring(minutes.length() - 2) + ":" + temp.substring(temp.length() - 2);
        recordTimeText.setText(timeString);

    }

    /**
     * Video taps are enabled again, and the icon and time are hidden and reset for the next
     * recording.
     */
    @Override
    protected void onRecordStopped(boolean recording) {
        super.onRecordStopped(recording);
        videoView.setClickable(true);
        recordIcon.setVisibility(View.GONE);
        recordTimeText.setText("00:00");
        recordTimeText.setVisibility(View.GONE);
    }

    /**
     * The event is built first so that both branches use the same text and level. A crash stops
     * the logger and flight timer and clears autoFlyEnabled, as reaching flight code 0 does in
     * handleStatus.
     */
    @Override
    protected void onCrashChanged(boolean crashed) {
        super.onCrashChanged(crashed);
        EventBar.Event event = new EventBar.Event(getString(R.string.rc_drone_crashed), 4);
        updateFlightCounter(crashed);
        if (crashed) {
            if (eventBar != null) {
                eventBar.addEvent(event);
                eventBar.clearEvents();
            }
            stopLogger();
            stopTimer();
            autoFlyEnabled = false;
        } else {
            eventBar.removeEvent(event);
        }
    }

    /**
     * Magnetic interference only adds or removes an event at level 3; it is not counted in
     * flightCounter.
     */
    @Override
    protected void onMagInterferenceChanged(boolean interfered) {
        super.onMagInterferenceChanged(interfered);
        EventBar.Event event = new EventBar.Event(getString(R.string.rc_mag_interfered), 3);
        if (interfered) {
            eventBar.addEvent(event);
        } else {
            eventBar.removeEvent(event);
        }
    }

    /**
     * Initializing is counted in flightCounter and shown as a level 4 event.
     */
    @Override
    protected void onInitializingChanged(boolean initializing) {
        super.onInitializingChanged(initializing);
        EventBar.Event event = new EventBar.Event(getString(R.string.rc_drone_initializing), 4);
        updateFlightCounter(initializing);
        if (initializing) {
            eventBar.addEvent(event);
        } else {
            eventBar.removeEvent(event);
        }
    }

    @Override
    protected void onGyroCalibrationChanged(boolean required) {
        super.onGyroCalibrationChanged(required);
        EventBar.Event event = new EventBar.Event(getString(R.string.rc_gyro_calibration_required), 4);
        updateFlightCounter(required);
        if (required) {
            eventBar.addEvent(event);
        } else {
            eventBar.removeEvent(event);
        }
    }

    /**
     * A motor lock is counted in flightCounter but adds no event.
     */
    @Override
    protected void onMotorLockChanged(boolean locked) {
        super.onMotorLockChanged(locked);
        updateFlightCounter(locked);
    }

    /**
     * Taking off and landing show level 1 events and are not counted.
     */
    @Override
    protected void onTakingOffChanged(boolean taking) {
        super.onTakingOffChanged(taking);
        EventBar.Event event = new EventBar.Event(getString(R.string.rc_taking_off), 1);
        if (taking) {
            eventBar.addEvent(event);
        } else {
            eventBar.removeEvent(event);
        }
    }



    @Override
    protected void onLandingChanged(boolean landing) {
        super.onLandingChanged(landing);

        EventBar.Event event = new EventBar.Event(getString(R.string.rc_landing), 1);
        if (landing) {
            eventBar.addEvent(event);
        } else {
            eventBar.removeEvent(event);
        }
    }

    @Override
    protected void onElevationTooHighChanged(boolean tooHigh) {
        super.onElevationTooHighChanged(tooHigh);
        EventBar.Event event = new EventBar.Event(getString(R.string.rc_elevation_too_high), 4);
        updateFlightCounter(tooHigh);
        if (tooHigh) {
            eventBar.addEvent(event);
        } else {
            eventBar.removeEvent(event);
        }
    }


    /**
     * The base class receives autoFlyEnabled here, so the land-kill follows the auto-fly toggle.
     */
    @Override
    protected boolean isLandKillEnabled() {
        return autoFlyEnabled;
    }

    /**
     * SD card errors, and the sonar and optic-flow errors below, show level 4 events without
     * changing flightCounter.
     */
    @Override
    protected void onSdCardErrorChanged(boolean failed) {
        super.onSdCardErrorChanged(failed);
        EventBar.Event event = new EventBar.Event(getString(R.string.rc_sd_card_error), 4);
        if (failed) {
            eventBar.addEvent(event);
        } else {
            eventBar.removeEvent(event);
        }
    }

    @Override
    protected void onSonarErrorChanged(boolean failed) {
        super.onSonarErrorChanged(failed);
        EventBar.Event event = new EventBar.Event(getString(R.string.rc_sonar_error), 4);
        if (failed) {
            eventBar.addEvent(event);
        } else {
            eventBar.removeEvent(event);
        }
    }

    @Override
    protected void onDeviceReady() {
        super.onDeviceReady();
    }

    @Override
    protected void onOpticFlowErrorChanged(boolean failed) {
        super.onOpticFlowErrorChanged(failed);
        EventBar.Event event = new EventBar.Event(getString(R.string.rc_optic_flow_error), 4);
        if (failed) {
            eventBar.addEvent(event);
        } else {
            eventBar.removeEvent(event);
        }
    }

    /**
     * Accelerometer errors, like the compass and barometer errors below, are both counted and
     * shown.
     */
    @Override
    protected void onAccelErrorChanged(boolean failed) {
        super.onAccelErrorChanged(failed);
        EventBar.Event event = new EventBar.Event(getString(R.string.rc_accel_error), 4);
        updateFlightCounter(failed);
        if (failed) {
            eventBar.addEvent(event);
        } else {
            eventBar.removeEvent(event);
        }
    }

    /**
     * Beyond the base behaviour, this drops the status bar to level 0, resets the flight mode,
     * clears all events and clears hoverSettled.
     */
    @Override
    protected void cancelRecordTick() {
        super.cancelRecordTick();
        hoverSettled = false;
        statusBarFragment.setBatteryLevel(0);
        statusBarFragment.setSignalLevel(0);
        resetFlightMode();
        eventBar.clearEvents();
    }

    /**
     * When the drone_face_switch resource is true, the saved face value toggles between 0 and 1 at
     * each flight start and the orientation hint is shown. The control settings are reloaded in
     * every case.
     */
    @Override
    protected void onFlightStart() {
        super.onFlightStart();
        if (getResources().getBoolean(R.bool.drone_face_switch)) {
            if (config.getDroneFace() == 0) {
                config.setDroneFace(1);
            } else {
                config.setDroneFace(0);
            }
            OrientationHintHelper.showOrientationHint(this, false);
        }
        if (controlModeFragment != null) {
            controlModeFragment.loadSettings(this);
        }
    }

    @Override
    protected void onMagErrorChanged(boolean magError) {
        super.onMagErrorChanged(magError);
        EventBar.Event event = new EventBar.Event(getString(R.string.rc_mag_error), 4);
        updateFlightCounter(magError);
        if (magError) {
            eventBar.addEvent(event);
        } else {
            eventBar.removeEvent(event);
        }
    }

    @Override
    protected void onBaroErrorChanged(boolean baroError) {
        super.onBaroErrorChanged(baroError);
        EventBar.Event event = new EventBar.Event(getString(R.string.rc_baro_error), 4);
        updateFlightCounter(baroError);
        if (baroError) {
            eventBar.addEvent(event);
        } else {
            eventBar.removeEvent(event);
        }
    }

    /**
     * A weak signal starts the short beep vibration and the looping weak-signal sound; recovery
     * stops both with the same pattern and sound id.
     */
    @Override
    protected void onRssiWarning(boolean weak) {
        super.onRssiWarning(weak);
        if (weak) {
            eventBar.addEvent(new EventBar.Event(getString(R.string.rc_weak_signal), 2));

            vibrate(shortBeepPattern);
            playSoundEffect(soundRcWeak, 3000, true);
        } else {
            eventBar.removeEvent(new EventBar.Event(getString(R.string.rc_weak_signal), 2));

            stopVibration(shortBeepPattern);
            stopSoundLoop(soundRcWeak);
        }
    }

    /**
     * The storage level comes from used space (total minus free) against total, capped at 2.
     * Unavailable storage shows level 99, and -1 in debug mode.
     */
    @Override
    protected void handleFreeSpace(boolean available, long freeSpace) {
        super.handleFreeSpace(available, freeSpace);
        if (available) {
            int statusLevel = computeLevel(totalSpace - freeSpace, totalSpace);
            if (statusLevel > 2) {
                statusLevel = 2;
            }
            statusBarFragment.setStatusLevel(statusLevel);
            statusBarFragment.setSizeVisible(config.isDebugMode());
            if (config.isDebugMode()) {
                statusBarFragment.setDataSize(freeSpace);
            }
        } else {
            statusBarFragment.setStatusLevel(99);
            statusBarFragment.setSizeVisible(config.isDebugMode());
            if (config.isDebugMode()) {
                statusBarFragment.setDataSize(-1L);
            }
        }
    }

    @Override
    protected void onUnauthorizedChanged(boolean unauthorized) {
        super.onUnauthorizedChanged(unauthorized);
        updateFlightCounter(unauthorized);
        if (unauthorized) {
            eventBar.addEvent(new EventBar.Event(getString(R.string.rc_unauthorized), 4));
        } else {
            eventBar.removeEvent(new EventBar.Event(getString(R.string.rc_unauthorized), 4));
        }
    }

    @Override
    protected void onAlarmChanged(boolean limited) {
        super.onAlarmChanged(limited);
        updateFlightCounter(limited);
    }

    /**
     * Level 1 shows the warning event and loops the low-battery sound with 10000. Level 2 shows
     * the critical event and loops the critical sound with 5000. Each case removes the other event
     * and stops the other loop, so only one plays. Other levels return after the vibration has
     * already started.
     */
    @Override
    protected void onLowBatteryChanged(boolean lowBattery, int level) {
        super.onLowBatteryChanged(lowBattery, level);

        EventBar.Event warnEvent = new EventBar.Event(getString(R.string.rc_low_battery), 2);
        EventBar.Event critEvent = new EventBar.Event(getString(R.string.rc_critical_low_battery), 3);
        if (lowBattery) {
            vibrate(longBeepPattern);
            int levelSnd = 0;
            int seconds = 0;
            if (level == 1) {
                eventBar.removeEvent(critEvent);
                eventBar.addEvent(warnEvent);
                stopSoundLoop(soundCriBat);
                levelSnd = soundLowBat;
                seconds = 10000;

            } else if (level == 2) {
                eventBar.removeEvent(warnEvent);
                eventBar.addEvent(critEvent);
                stopSoundLoop(soundLowBat);
                levelSnd = soundCriBat;
                seconds = 5000;
            } else {
                return;
            }
            playSoundEffect(levelSnd, seconds, true);
        } else {
            // Clearing the flag stops both loops and removes both events, whichever level was
            // active.
            stopVibration(longBeepPattern);
            stopSoundLoop(soundLowBat);
            stopSoundLoop(soundCriBat);

            eventBar.removeEvent(warnEvent);
            eventBar.removeEvent(critEvent);
        }
    }

    /**
     * Runs on the Timer thread every 200 ms. In flight it starts the hover clock, hides the throw
     * button and checks the landing condition; on the ground it shows the button and resets all
     * per-hover counters. Once the hover has started it tracks the face and runs the photo or
     * video capture step.
     */
    private class FlyStateTask extends TimerTask {
        @Override
        public void run() {
            if (isFlying()) {
                // Set on each tick in flight, which overwrites any value from the flip button.
                hoverSettled = true;

                // Sent on every tick until message 22 has hidden the button, so several may be
                // queued.
                if (throwButton.getVisibility() != View.GONE){
                    uiHandler.sendEmptyMessageDelayed(22,100);
                }
                // The hover clock starts at the first tick that sees status mode 2 in flight; it
                // stays set until the device is on the ground.
                if (hoverStartTime == 0 && getStatusMode() == 2) {
                    hoverStartTime = System.currentTimeMillis();

                    setPreviewVisible(true);
                }

                // land after 15 s of hovering without a capture, or once all captures are done
                if (hoverStartTime > 0 && lastActionTime == 0 && System.currentTimeMillis() - hoverStartTime >= 15000 || captureCount == burstLimit) {
                    // The && parts bind first, so captureCount == burstLimit is enough on its own.
                    // For example, with burstLimit 3 the tick after the third photo sends message
                    // 24, and every later tick does too until the ground branch resets
                    // captureCount.
                    uiHandler.sendEmptyMessageDelayed(24, 100);
                    overlayView.setMode(0);
                }


            } else {
                // Back on the ground, every per-hover value returns to 0 or false, so the next
                // flight starts a new hover and a new burst.
                if (throwButton.getVisibility() == View.GONE){
                    uiHandler.sendEmptyMessageDelayed(21,100);
                }

                captureCount = 0;
                lastActionTime = 0;
                hoverSettled = false;
                hoverStartTime = 0;
                hoverRetries = 0;
                setPreviewVisible(false);
            }


            // Capture needs both a settled flight and a started hover clock; trackFace runs on
            // every such tick, even after the burst is complete.
            if (hoverSettled && hoverStartTime > 0) {

                trackFace();
                // Photo mode waits for an overlay state above 0 and stops at burstLimit photos.
                // The first photo is taken at once, then at least 5 s apart; with burstLimit 3
                // that is roughly t, t+5 and t+10 s at 200 ms tick resolution.
                if (cameraMode == 0) {
                    if(getOverlayState()<=0){
                        return ;
                    }
                    if (captureCount >= burstLimit) {
                        return;
                    }
                    if (lastActionTime == 0) {
                        capturePhoto();
                        captureCount++;
                        lastActionTime = System.currentTimeMillis();
                        // Sent only with the first photo of each hover.
                        deviceLink.downloadFile("10,2", AutoFlyActivity.this);
                    } else {
                        // at most one photo every 5 s
                        if (System.currentTimeMillis() - lastActionTime < 5000) {
                            return;
                        }
                        capturePhoto();
                        captureCount++;
                        lastActionTime = System.currentTimeMillis();
                    }
                } else if (cameraMode == 1) {
                    // Video mode starts one recording per hover, once the overlay state is above
                    // 0. After that lastActionTime is non-zero, so every later tick takes this
                    // branch.
                    if(getOverlayState()<=0 || lastActionTime != 0){
                        // stop the recording after 12 s
                        if (captureCount == 0 && lastActionTime > 0 && System.currentTimeMillis() - lastActionTime >= 12000  ) {
                            stopRecording();
                            // Raising captureCount to burstLimit makes the landing check send
                            // message 24. Because captureCount is then no longer 0, stopRecording
                            // runs only once.
                            captureCount = burstLimit;
                        }
                        return;
                    }
                    checkStorage();
                    lastActionTime = System.currentTimeMillis();
                } else {
                    return;
                }
            }
        }
    }
    /**
     * Keeps the count at 0 or more, then refreshes the takeoff UI from the current motorState.
     */
    private void updateFlightCounter(boolean inc) {
        if (inc) {
            flightCounter++;
        } else if (flightCounter > 0) {
            flightCounter--;
        }
        if (motorState == motorOn) {
            updateTakeoffUi(true);
        } else if (motorState == motorOff) {
            updateTakeoffUi(false);
        }
    }



    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so double taps are handled only while the
        // screen is resumed.
        registerReceiver(doubleTapReceiver, new IntentFilter("com.dalrorio.broadcast.double_tap"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        countdownTimer.cancel();

        unregisterReceiver(doubleTapReceiver);
    }

    @Override
    protected void onDestroy() {
        // The flight timer and what it posted end with the screen.
        activityTimer.cancel();
        uiHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }



    /**
     * Shows the RC status dialog when the check is enabled, fetches the vibrator used by
     * vibrateOnce, and starts FlyStateTask at once with a 200 ms period.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (config.isRcCheckEnabled()) {
            RcCheckDialogHelper.showRcStatus(this, false);
        }


        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);


        activityTimer = new Timer();
        activityTimer.schedule(new FlyStateTask(), 0, 200);
        aeeLink=AEElink.getInstance();
    }

}
