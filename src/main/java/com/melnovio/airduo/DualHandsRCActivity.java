/*
 * Runs the two-handed remote-control flight screen. It turns stick input from a joystick or motion
 * control fragment into throttle, yaw, pitch and roll values, and reflects drone status on the
 * event bar, status bar and camcorder fragment. Callbacks from the base activity feed this state.
 * Several of the error callbacks raise or lower activeErrorCount, which keeps takeoff disabled
 * while the motor is off. The takeoff button leads to a slider dialog or a gyro prompt, and ends
 * in toggleTakeOff once the motor is running. A Timer thread polls face tracking every 60 ms and
 * reads the faceTrackEnabled flag that the UI thread sets.
 */
package com.melnovio.airduo;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.melnovio.aeeduo.R;
import com.melnovio.control.JoyStickControlFragment;
import com.melnovio.control.SensorControlFragment;
import com.melnovio.util.AppUtils;
import com.melnovio.util.CountdownTimer;
import com.melnovio.widget.BaseHintFragment;
import com.melnovio.widget.EventBar;
import com.melnovio.widget.EventBar.Event;
import com.melnovio.widget.FlightInfoView;
import com.melnovio.widget.PreCheckToggleButton;
import com.melnovio.widget.RcCheckDialogHelper;
import com.melnovio.widget.TipDialogFragment;
import com.melnovio.widget.TossHintFragment;
import com.melnovio.widget.TouchEventListenerViewGroup;
import com.melnovio.widget.VideoOverlayView;
import com.dalrorio.network.FlightStatus;
import com.dalrorio.remote.BaseControlFragment;

import java.util.Timer;
import java.util.TimerTask;

public class DualHandsRCActivity extends FlyActivity implements View.OnClickListener,
        View.OnTouchListener, CompoundButton.OnCheckedChangeListener,
        SpeedSelectFragment.SpeedListener, PreCheckToggleButton.PreCheckListener,
        TouchEventListenerViewGroup.OnInterceptListener {
    private static final String TAG = "DualHandsRCActivity";

    /**
     * Passed to Vibrator.vibrate with repeat -1, so it plays once. The pattern starts with a 100
     * ms pause, then buzzes 10 ms, pauses 100 ms and buzzes 80 ms.
     */
    private static final long[] takeOffVibratePattern = {100, 10, 100, 80}; // in millis


    private TextView flyingSpeedText;
    /**
     * Frames that hold the pop-up panels. Each panel's is...Shown check reads the frame's
     * visibility, so VISIBLE is the only "open" flag.
     */
    private ViewGroup flyingSpeedFrame, cameraToneFrame, eventListFrame;

    private TextView batteryDebugText;
    private ImageButton speedButton;
    private ImageButton camSwitchButton, button360, faceTrackButton;
    private ImageButton header;
    private ImageButton obstacleButton, throwButton,cameraToneButton;
    private PreCheckToggleButton faceTrackToggle;
    private ImageButton recentPhotoButton;
    private VideoOverlayView videoOverlayView;
    private BaseControlFragment controlSource;
    private RecordBaseFragment camcorderFragment;
    private TextView delayHint;
    private FrameLayout videoContainer;
    private EventBar eventBar;
    private EventBar.Event currentEvent;
    private ImageButton takeOffButton;
    private ImageButton homeButton;
    private PreCheckToggleButton goHomeButton, landingButton;
    private Button switchModeRcButton, emergencyStopButton;
    private ImageButton switchModeCamButton;
    private ImageButton flightInfoButton;
    private FlightInfoView flightInfoView;
    private Switch speedSwitch;
    private BaseHintFragment statusBar;
    private TossHintFragment takeOffHint, throwHint;
    /**
     * sdFull stops onRecordStopped from re-enabling the record toggle. lowStorageNotified stops
     * onCaptureState and onPause from re-enabling the shutter progress button.
     */
    private boolean sdFull = false, lowStorageNotified = false;

    /**
     * Flipped by toggleTakeOff with the motor on. Cleared when flight returns to 0 or a shutter
     * error arrives.
     */
    private boolean landingRequested = false;
    /**
     * Counts raised error flags, not distinct errors, so the same flag raised twice needs two
     * clears. adjustErrorCount keeps it from going below zero.
     */
    private int activeErrorCount = 0;
    /**
     * Where the finger went down on the takeoff or throw button. onTouch compares later moves
     * against it.
     */
    private float touchDownX, touchDownY;
    /**
     * Speed level from 1 to 3, read from config in initViews. The speed button cycles it and
     * setSpeedLevel maps it to speedScale.
     */
    private int speedMode = 0;
    /**
     * Multiplier applied to every stick value in getThrottle, getYaw, getPitch and getRoll. It
     * keeps 1.0 until setSpeedLevel receives mode 1, 2 or 3.
     */
    private float speedScale = 1.0f;


    /**
     * Only grows. The parity of (cameraModeIndex + 1) % 2 picks the camera sent on each switch: 0
     * sends 1, then 1 sends 0.
     */
    private int cameraModeIndex = 0;
    /**
     * Written on the UI thread and read by FaceTrackTask on the Timer thread.
     */
    private boolean faceTrackEnabled = false;
    private int lastState = -1;
    /**
     * Created in onCreate and cancelled in onDestroy. It only drives FaceTrackTask.
     */
    private Timer timer;
    private Vibrator vibrator;
    private SliderRelativeLayout sliderLayout;
    /**
     * Kept as fields so the handler message and the dialog buttons can dismiss the dialog that is
     * currently shown.
     */
    Dialog takeOffDialog = null, faceTrackDialog = null;
    private int faceModeIndex = 0;

    /**
     * Ends a delayed capture started in onProgressClick. The tick shows the remaining count, and
     * the finish takes the shot that would otherwise have been taken at once.
     */
    private CountdownTimer.CountdownListener countdownListener = new CountdownTimer.CountdownListener() {
        @Override
        public void onFinish() {
            // Reads the continuous-shot setting at finish time, so a change made during the
            // countdown takes effect.
            int mode = config.getContinuousShot();
            requestMode(mode);
            playSound(soundFocus);
            delayHint.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onTick(int curNum) {
            // Each tick shows the current count in delayHint and plays the delay sound.
            delayHint.setText(String.valueOf(curNum));
            playSound(soundDelayHint);
        }
    };
    /**
     * Field initializers run in the order they are written, so countdownListener must stay
     * declared above this line or the timer would receive null.
     */
    private CountdownTimer countdown = new CountdownTimer(countdownListener);


    /**
     * Shutter and record callbacks from the camcorder fragment. Each one disables its control, and
     * a base-activity callback re-enables it: onCaptureState for shots, onRecordToggle for start,
     * onRecordStopped for stop.
     */
    private RecordBaseFragment.ActionListener camcorderListener = new RecordBaseFragment.ActionListener() {
        @Override
        public void onProgressClick() {
            // While cameraAllowed is false, recordFlag chooses the message: false shows the
            // too-frequent hint and true shows the SD-card hint. Nothing is sent.
            if (!cameraAllowed) {
                Log.i(TAG, "snapshot operation too frequency");
                if (recordFlag == false) {
                    AppUtils.showToast(DualHandsRCActivity.this, R.string.hint_snapshot_too_frequency);
                } else {
                    AppUtils.showToast(DualHandsRCActivity.this, R.string.hint_sdcard_not_detected);
                }
                return;
            }

            // Progress and the mode switch button stay disabled until onCaptureState runs.
            camcorderFragment.setProgressEnabled(false);
            switchModeCamButton.setEnabled(false);
            // Resets the progress ring before onPhotoProgress starts filling it for this capture.
            camcorderFragment.setProgress(0);

            int requestedMode = config.getContinuousShot();
            int delaySecs = config.getTimeLapseInterval();
            // With a zero interval the mode request goes out at once. Otherwise countdownListener
            // sends it when the countdown finishes.
            if (delaySecs == 0) {
                requestMode(requestedMode);
                playSound(soundFocus);
            } else {
                delayHint.setVisibility(View.VISIBLE);
                // Starts the countdown with a 1000 ms step and the interval in ms. For example, a
                // 3-second interval gives 3000.
                countdown.start(1000, delaySecs * 1000);
            }
        }

        @Override
        public void onStartRecording() {
            Log.d(TAG, "onStartRecord");
            if (!cameraAllowed) {
                Log.i(TAG, "record operation too frequency");
                if (recordFlag == false) {
                    AppUtils.showToast(DualHandsRCActivity.this, R.string.hint_snapshot_too_frequency);
                } else {
                    AppUtils.showToast(DualHandsRCActivity.this, R.string.hint_sdcard_not_detected);
                }
                return;
            }

            // Stays disabled until onRecordToggle re-enables it. checkStorage comes from the base
            // activity and starts the request.
            camcorderFragment.setToggleEnabled(false);
            checkStorage();
        }

        @Override
        public void onStopRecording() {
            Log.d(TAG, "onStopRecord");
            if (!cameraAllowed) {
                Log.i(TAG, "record operation too frequency");
                if (recordFlag == false) {
                    AppUtils.showToast(DualHandsRCActivity.this, R.string.hint_snapshot_too_frequency);
                } else {
                    AppUtils.showToast(DualHandsRCActivity.this, R.string.hint_sdcard_not_detected);
                }
                return;
            }

            // Stays disabled until onRecordStopped reports the result.
            camcorderFragment.setToggleEnabled(false);
            stopRecording();
        }
    };

    /**
     * Any touch on the control area first closes whichever panels are open. It returns false, so
     * the control fragment still receives the touch.
     */
    @Override
    public boolean onInterceptTouch(MotionEvent ev) {
        boolean consumed = false;

        if (isEventListShown()) {
            hideEventList();
        }

        if (isCameraToneShown()) {
            hideCameraTone();
        }

        if (isFlyingSpeedShown()) {
            hideFlyingSpeed();
        }
        return consumed;
    }

    /**
     * Created as a field, so it runs on the thread that created the activity. Message 1 only
     * vibrates. Message 20 sets target mode 4. Message 112 closes the takeoff dialog, vibrates and
     * then runs toggleTakeOff. showTakeOffSlider hands this handler to sliderLayout.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    vibrateOnce();
                    Log.i(TAG, "## switch takeoff!");
                    break;
                case 20:
                    startThrow();
                    break;

                case 112:
                    if (takeOffDialog != null)
                        takeOffDialog.dismiss();
                    vibrateOnce();
                    toggleTakeOff();
                    break;
            }
        }
    };

    /**
     * A confirmed takeoff sends target 1, marks the motor on and starts logging and the flight timer. A refusal
     * leaves the button in its off state.
     */
    private ConfirmDialog.ConfirmListener takeOffConfirm = new ConfirmDialog.ConfirmListener() {
        @Override
        public void onConfirmResult(Dialog dialog, boolean result) {
            if (result == true) {
                setTargetMode(1);
                // The motor state is set locally at once, before any status from the drone
                // confirms it.
                motorState = motorOn;
                updateTakeOffButton(true);
                startLogger();
                if (eventBar != null) {
                    eventBar.setFlightRecord(getLogger());
                }
                startTimer();
            } else {
                updateTakeOffButton(false);
            }
        }
    };

    /**
     * On confirmation, marks the motor off, shows the takeoff icon and sets flightStage to 100. No
     * target mode is sent here. A refusal changes nothing.
     */
    private ConfirmDialog.ConfirmListener landConfirm = new ConfirmDialog.ConfirmListener() {
        @Override
        public void onConfirmResult(Dialog dialog, boolean result) {
            if (result) {
                motorState = motorOff;
                updateTakeOffButton(false);
                flightStage = 100;
                if (device.isTossSupported()) {
                    takeOffHint.reset();
                    takeOffHint.setMotorOn(false);
                }
            }
        }
    };

    /**
     * With the motor off, takeoff stays disabled while any error is counted. With the motor on the
     * button is always enabled, because a tap then goes to toggleTakeOff to request landing.
     * baseLevel is reset to 0 in that case.
     */
    private void updateTakeOffButton(boolean isOn) {
        if (!isOn) {
            if (activeErrorCount > 0) {
                takeOffButton.setEnabled(false);
            } else {
                takeOffButton.setEnabled(true);
            }
            takeOffButton.setImageResource(R.drawable.rc_takeoff_land);
        } else {
            baseLevel = 0;
            takeOffButton.setEnabled(true);
            takeOffButton.setImageResource(R.drawable.rc_goto_land_port_normal);
        }
    }

    /**
     * Raises or lowers the error count, then redraws the takeoff button for the current motor
     * state. If motorState matches neither motorOn nor motorOff, the button is left as it is.
     */
    private void adjustErrorCount(boolean raise) {
        if (raise) {
            activeErrorCount++;
        } else if (activeErrorCount > 0) {
            activeErrorCount--;
        }
        if (motorState == motorOn) {
            updateTakeOffButton(true);
        } else if (motorState == motorOff) {
            updateTakeOffButton(false);
        }
    }

    /**
     * Chooses the control fragment from the remote-control mode: 0 and 1 give joystick and 2 gives
     * motion. Any other mode keeps the current controlSource, and nothing is committed while that
     * is null.
     */
    private void attachControlFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        String tag = null;
        switch (config.getRemoteControlMode()) {
            case 0:
            case 1:
                controlSource = new JoyStickControlFragment();
                tag = "JoyStickControlFragment";
                break;
            case 2:
                controlSource = new SensorControlFragment();
                tag = "SensorControlFragment";
                break;
        }
        if (controlSource != null) {
            transaction.replace(R.id.control_fragment, controlSource, tag);
            transaction.commit();
        }
    }

    /**
     * Labels the mode button. The first time each mode is seen, while its tip id (16 or 8) is
     * still unchecked in config, the matching tip dialog is shown.
     */
    private void updateRcModeLabel() {
        switch (config.getRemoteControlMode()) {
            case 0:
            case 1:
                switchModeRcButton.setText(R.string.joystick_mode);
                if (config.isTipUnchecked(16)) {
                    TipDialogFragment tipDialog = new TipDialogFragment();
                    tipDialog.show(getSupportFragmentManager(), "tip_dual_hand_joystick_mode");
                }
                break;
            case 2:
                switchModeRcButton.setText(R.string.motion_mode);
                if (config.isTipUnchecked(8)) {
                    TipDialogFragment tipDialog = new TipDialogFragment();
                    tipDialog.show(getSupportFragmentManager(), "tip_dual_hand_motion_mode");
                }
                break;
        }
    }

    /**
     * Flips between joystick mode 1 and motion mode 2. Mode 0 also goes to 2, so it is never
     * returned to. Other values change nothing and rebuild nothing.
     */
    private void toggleRcMode() {
        boolean switchMode = false;
        switch (config.getRemoteControlMode()) {
            case 0:
            case 1:
                switchMode = true;
                config.setRemoteControlMode(2);
                break;
            case 2:
                switchMode = true;
                config.setRemoteControlMode(1);
                break;
        }
        if (switchMode) {
            attachControlFragment();
            updateRcModeLabel();
        }
    }


    /**
     * Returns true during the exit animation too, because hideEventList sets GONE only when that
     * animation ends.
     */
    private boolean isEventListShown() {
        return eventListFrame.getVisibility() == View.VISIBLE;
    }

    private void showEventList() {
        // The list opens only when the bar holds two or more events. With zero or one event a tap
        // does nothing.
        if (eventBar.getEvents().size() <= 1) {
            return;
        }

        // The listener only detaches itself when the animation ends. The frame becomes VISIBLE
        // right after start, so the animation is visible from its first frame.
        final Animator animator = AnimatorInflater.loadAnimator(this, R.animator.animator_top_in);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                animator.removeAllListeners();
            }
        });
        animator.setTarget(eventListFrame);
        animator.start();
        eventListFrame.setVisibility(View.VISIBLE);

        // The "EventList" tag is the key hideEventList uses to find and remove this fragment.
        EventBar.EventListFragment eventList = eventBar.createEventList();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.event_list_frame, eventList, "EventList");
        transaction.commit();
    }

    /**
     * The fragment is removed and the frame hidden only after the exit animation ends. Calling
     * closeEventList there lets the bar drop its list reference before the fragment goes.
     */
    private void hideEventList() {
        final Animator animator = AnimatorInflater.loadAnimator(this, R.animator.animator_top_out);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                animator.removeAllListeners();

                Fragment eventList = getSupportFragmentManager().findFragmentByTag("EventList");
                eventBar.closeEventList();
                if (eventList != null) {
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.remove(eventList);
                    transaction.commit();
                }

                eventListFrame.setVisibility(View.GONE);
            }
        });
        animator.setTarget(eventListFrame);
        animator.start();
    }

    /**
     * Opens the takeoff slider. The slider reports through messageHandler, and message 112
     * dismisses this dialog and calls toggleTakeOff. Cancel only dismisses.
     */
    private void showTakeOffSlider() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View model = LayoutInflater.from(this).inflate(R.layout.takeoff_ui, null);
        ImageView loveView = model.findViewById(R.id.loveView);
        Button btnCancel = model.findViewById(R.id.btnCancel);
        sliderLayout = model.findViewById(R.id.sliderLayout);
        sliderLayout.setMainHandler(messageHandler);
        takeOffDialog = builder.create();
        takeOffDialog.show();
        // Set after show, so it replaces the layout that AlertDialog installs when it is first
        // shown.
        takeOffDialog.getWindow().setContentView(model);
        int widthDM = getWindowManager().getDefaultDisplay().getWidth();
        WindowManager.LayoutParams layoutParams = takeOffDialog.getWindow().getAttributes();
        // The dialog takes two fifths of the screen width. For example, 1920 px gives 768 px.
        layoutParams.width = (int) (widthDM * 2 / 5);
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        takeOffDialog.getWindow().setAttributes(layoutParams);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takeOffDialog.dismiss();
            }
        });
    }

    /**
     * Confirm opens the tracking preview and overlay. Cancel, Back or a touch outside all turn
     * tracking off again, undoing the toggle made in onClick.
     */
    private void showFaceTrackConfirm() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = LayoutInflater.from(this).inflate(R.layout.tip_face_tracking, null);
        Button btn_cancel = (Button) view.findViewById(R.id.button_cancel);
        Button btn_confirm = (Button) view.findViewById(R.id.button_confirm);
        faceTrackDialog = builder.create();
        faceTrackDialog.show();
        faceTrackDialog.getWindow().setContentView(view);

        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Preview mode 200 is what the face-tracking path uses. The icon switches to its
                // tracking-on drawable.
                setPreviewMode(200);
                setPreviewVisible(true);
                faceTrackButton.setImageDrawable(getDrawable(R.drawable.rc_ft_disabled));
                videoOverlayView.setVisibility(View.VISIBLE);
                faceTrackDialog.dismiss();
            }
        });
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel leaves tracking off, as it was before the tap.
                faceTrackEnabled = false;
                setEnabled(false);
                faceTrackDialog.dismiss();
            }
        });
        // Back or a touch outside cancels the dialog, as its Cancel button does.
        faceTrackDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                faceTrackEnabled = false;
                setEnabled(false);
            }
        });
    }

    /**
     * Shown instead of the takeoff slider when getErrorId reports 3 or 4. OK opens the settings
     * screen on its gyro calibration page.
     */
    private void showGyroCalibrationPrompt() {

        View view = getLayoutInflater().inflate(R.layout.dialog_warning, null);
        final Dialog dialog = new Dialog(this, R.style.transparent_dialog);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        TextView cancel = (TextView) view.findViewById(R.id.tv_cancel);
        TextView ok = (TextView) view.findViewById(R.id.tv_ok);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Opens the gyro calibration settings page
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(DualHandsRCActivity.this, SubSettingsActivity.class);
                intent.putExtra("sub_fragment", "gyro_calibration_fragment");
                // Tells the settings screen which caller opened it, using the value 4.
                intent.putExtra("sub_from", 4);
                startActivity(intent);
            }
        });

        dialog.show();
    }

    private boolean isCameraToneShown() {
        return cameraToneFrame.getVisibility() == View.VISIBLE;
    }
    /**
     * Opens the camera tone panel with a pop animation and adds a fresh fragment tagged
     * "CameraTone", which hideCameraTone looks up later.
     */
    private void showCameraTone() {
        final Animator animator = AnimatorInflater.loadAnimator(this, R.animator.animator_pop_in);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                animator.removeAllListeners();
            }
        });
        animator.setTarget(cameraToneFrame);
        animator.start();
        cameraToneFrame.setVisibility(View.VISIBLE);
        cameraToneFrame.setOnClickListener(this);

        CameraModeLiteFragment camerafragment = new CameraModeLiteFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.camera_tone_frame, camerafragment, "CameraTone");
        transaction.commit();
    }
    /**
     * Removes the "CameraTone" fragment and hides the frame only once the exit animation ends, so
     * isCameraToneShown stays true until then.
     */
    private void hideCameraTone() {
        final Animator animator = AnimatorInflater.loadAnimator(this, R.animator.animator_pop_out);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                animator.removeAllListeners();

                Fragment cameraTone = getSupportFragmentManager().findFragmentByTag("CameraTone");
                if (cameraTone != null) {
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.remove(cameraTone);
                    transaction.commit();
                }

                cameraToneFrame.setVisibility(View.GONE);
            }
        });
        animator.setTarget(cameraToneFrame);
        animator.start();
    }

    private boolean isFlyingSpeedShown() {
        return flyingSpeedFrame.getVisibility() == View.VISIBLE;
    }

    /**
     * Works like showCameraTone. The added fragment reports speed changes back to onSpeedChanged
     * through this activity.
     */
    private void showFlyingSpeed() {
        final Animator animator = AnimatorInflater.loadAnimator(this, R.animator.animator_pop_in);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                animator.removeAllListeners();
            }
        });
        animator.setTarget(flyingSpeedFrame);
        animator.start();
        flyingSpeedFrame.setVisibility(View.VISIBLE);
        flyingSpeedFrame.setOnClickListener(this);

        FlyingSpeedLiteFragment flyingSpeedLiteFragment = new FlyingSpeedLiteFragment();
        flyingSpeedLiteFragment.setListener(this);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.flying_speed_frame, flyingSpeedLiteFragment, "FlyingSpeed");
        transaction.commit();
    }

    /**
     * Besides removing the "FlyingSpeed" fragment, it clears the frame's click listener once the
     * animation ends.
     */
    private void hideFlyingSpeed() {
        final Animator animator = AnimatorInflater.loadAnimator(this, R.animator.animator_pop_out);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                animator.removeAllListeners();

                Fragment flyingSpeed = getSupportFragmentManager().findFragmentByTag("FlyingSpeed");
                if (flyingSpeed != null) {
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.remove(flyingSpeed);
                    transaction.commit();
                }

                flyingSpeedFrame.setVisibility(View.GONE);
                flyingSpeedFrame.setOnClickListener(null);
            }
        });
        animator.setTarget(flyingSpeedFrame);
        animator.start();
    }

    /**
     * The chosen level is not used directly. The control fragment re-reads its settings from this
     * activity.
     */
    @Override
    public void onSpeedChanged(int speedMode) {
        if (controlSource != null) {
            controlSource.loadSettings(this);
        }
    }

    /**
     * Turns a shot count into a percentage with integer division, so total must be above zero. For
     * example, 1 of 3 gives 33.
     */
    @Override
    protected void onPhotoProgress(int captured, int total) {
        Log.e(TAG, "onPhotoProgress :" + captured + " , " + total);
        super.onPhotoProgress(captured, total);
        int percent = captured * 100 / total;
        camcorderFragment.setProgress(percent);

        // The click plays for each shot except the last, which gets its click in onCaptureState.
        if (captured != total) {
            playSound(soundCameraClick);
        }
    }

    /**
     * The flight info view is only updated while it is visible. Its heading comes from yaw, not
     * from the heading argument.
     */
    @Override
    protected void onAttitude(int heading, int mode, float roll, float pitch, float yaw) {
        super.onAttitude(heading, mode, roll, pitch, yaw);
        if (flightInfoView.getVisibility() == View.VISIBLE) {
            flightInfoView.setPitch(pitch);
            flightInfoView.setRoll(roll);
            flightInfoView.setHeading(yaw);
        }
    }

    @Override
    protected void loadSounds(SoundPool soundPool) {
        super.loadSounds(soundPool);
    }

    /**
     * Re-enables the shutter and mode switch that onProgressClick disabled. Low storage turns the
     * shutter straight back off, and a failed capture shows a toast.
     */
    @Override
    protected void onCaptureState(boolean ok) {
        super.onCaptureState(ok);
        camcorderFragment.setProgressEnabled(true);
        switchModeCamButton.setEnabled(true);
        if(lowStorageNotified){
            camcorderFragment.setProgressEnabled(false);
        }
        camcorderFragment.setProgress(0);
        playSound(soundCameraClick);
        if (!ok) {
            AppUtils.showToast(this, R.string.rc_capture_failed, 2);
        }
    }

    /**
     * Ignores invalid readings. The device maps RSSI to bars, and debug mode also shows the raw
     * RSSI as a count.
     */
    @Override
    protected void handleRssi(boolean valid, int rssi) {
        super.handleRssi(valid, rssi);
        if (valid) {
            int signal = device.getLevelFromRssi(rssi);
            Log.i(TAG, "## handleRssi, level:" + signal);
            statusBar.setSignalLevel(signal);
            statusBar.setCountVisible(config.isDebugMode());
            if (config.isDebugMode()) {
                statusBar.setCount(rssi);
            }
        }
    }

    /**
     * The bar level depends on whether the motor is on. Debug mode shows batteryCap as the
     * percent, and batteryDebugText always gets the raw battery value.
     */
    @Override
    protected void handleBattery(boolean valid, int battery, int batteryCap) {
        super.handleBattery(valid, battery, batteryCap);
        if (valid) {
            boolean onMotor = (motorState == motorOn);
            int level = device.getLevelFromPercent(battery, onMotor, batteryCap);
            statusBar.setBatteryLevel(level);
            statusBar.setPercentVisible(config.isDebugMode());
            if (config.isDebugMode()) {
                statusBar.setPercent((float) batteryCap);
            }
            batteryDebugText.setText(String.valueOf(battery));
        }
    }

    @Override
    protected void handleFreeSpace(boolean valid, long freeSize) {
        super.handleFreeSpace(valid,freeSize);
        if (valid) {
            // The level is computed from used space, which is total minus free. For example, 8000
            // total and 2000 free pass 6000 of 8000.
            int level = computeLevel(this.totalSpace - freeSize,this.totalSpace);
            Log.i(TAG, "## handleFreeSpace,freespace:" + freeSize + ",mSDTotalSpace="+this.totalSpace);
            Log.i(TAG, "## handleFreeSpace, level:" + level);
            statusBar.setStatusLevel(level);
            statusBar.setSizeVisible(config.isDebugMode());
            if (config.isDebugMode()) {
                statusBar.setDataSize(freeSize);
            }
        } else {
            // An invalid reading shows level 99, and in debug mode size -1.
            statusBar.setStatusLevel(99);
            statusBar.setSizeVisible(config.isDebugMode());
            if (config.isDebugMode()) {
                statusBar.setDataSize(-1);
            }
        }
    }

    /**
     * Reacts only when the flight mode differs from previousFlight. It swaps the mode event on the
     * bar and starts or stops flight logging at the edges of mode 0.
     */
    @Override
    protected void handleStatus(boolean valid, FlightStatus status) {
        super.handleStatus(valid,status);
        if (previousFlight != status.flight) {
            if (currentEvent != null) {
                eventBar.removeEvent(currentEvent);
            }

            // A mode with no text leaves no mode event on the bar.
            String eventName = getFlightModeText(status.flight);
            if (eventName != null) {
                currentEvent = new EventBar.Event(eventName, 0);
                eventBar.addEvent(currentEvent);
            }

            // Leaving mode 0 starts the logger and timer. This covers takeoffs that did not go
            // through takeOffConfirm.
            if (previousFlight == 0) {
                startLogger();
                if (eventBar != null) {
                    eventBar.setFlightRecord(getLogger());
                }
                startTimer();
            } else if (status.flight == 0) {
                if (eventBar != null) {
                    eventBar.clearEvents();
                }

                stopLogger();
                stopTimer();
                landingRequested = false;
            }
        }
    }

    @Override
    protected void onMotorStateChanged(boolean valid, boolean motorOnNow) {
        super.onMotorStateChanged(valid, motorOnNow);
        Log.i(TAG, "onMotorStateChanged :" + valid + " motor on:" + motorOnNow);

        takeOffButton.setEnabled(valid);

        // Motor state follows motorOnNow. updateTakeOffButton then sets the enabled state again.
        motorState = motorOnNow ? motorOn : motorOff;
        updateTakeOffButton(motorOnNow);

        // The toss hint follows the reported motor state only on devices that support toss.
        if (device.isTossSupported() && takeOffHint != null) {
            takeOffHint.setMotorOn(motorOnNow);
        }
    }
    /**
     * Blocks the landing toggle while the motor is off and shows a hint. Every other toggle, and
     * landing with the motor on, passes.
     */
    @Override
    public boolean onPreCheck(View v) {
        if (v.equals(landingButton) && motorState == motorOff) {
            AppUtils.showToast(this, R.string.rc_landing_disable_hint);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Ends the start request made in onStartRecording. On success the timer resets, the toggle
     * shows recording and the record sound plays. On failure it reverts and a toast is shown.
     */
    @Override
    protected void onRecordToggle(boolean started) {
        super.onRecordToggle(started);
        camcorderFragment.setToggleEnabled(true);
        if (started) {
            camcorderFragment.resetTimer();
            camcorderFragment.setToggleChecked(true);
            playSound(soundRecord);
        } else {
            camcorderFragment.setToggleChecked(false);
            AppUtils.showToast(this, R.string.rc_record_failed, 2);
        }
    }

    /**
     * Keeps the toggle in step with the drone's elapsed recording time. A failed reading unchecks
     * it and resets the timer.
     */
    @Override
    protected void onRecordSeconds(boolean ok, int seconds) {
        super.onRecordSeconds(ok,seconds);
        if (ok) {
            camcorderFragment.setToggleChecked(true);
            camcorderFragment.setElapsedTime(seconds);
        } else {
            camcorderFragment.setToggleChecked(false);
            camcorderFragment.resetTimer();
        }
    }

    /**
     * Shows which lens faces forward: 0 uses the rear icon and 1 the front icon. Other values keep
     * the current icon.
     */
    @Override
    protected void onHeading(int i) {
        if (i == 0) {
            header.setImageDrawable(getDrawable(R.drawable.lens_after_icon));
        } else if (i == 1) {
            header.setImageDrawable(getDrawable(R.drawable.lens_front_icon));
        }
    }

    /**
     * On success the toggle unchecks and the timer resets. On failure it stays checked, because
     * recording is still assumed to be running.
     */
    @Override
    protected void onRecordStopped(boolean ok) {
        super.onRecordStopped(ok);
        camcorderFragment.setToggleEnabled(true);
        if (ok) {
            camcorderFragment.setToggleChecked(false);
            camcorderFragment.resetTimer();
            // With the card full, the toggle is disabled again right after being re-enabled above.
            if (sdFull) {
                camcorderFragment.setToggleEnabled(false);
            }
            playSound(soundRecord);
        } else {
            camcorderFragment.setToggleChecked(true);
            AppUtils.showToast(this, R.string.rc_record_failed, 2);
        }
    }

    /**
     * Always re-enables the switch button disabled in onClick. Mode 1 shows recording controls and
     * closes the tone panel, and mode 0 returns to idle with the tone button visible.
     */
    @Override
    protected void onModeChanged(boolean valid, int mode) {
        super.onModeChanged(valid,mode);
        switchModeCamButton.setEnabled(true);
        if (valid) {
            if (mode == 1) {
                switchModeCamButton.setImageResource(R.drawable.photo_video_s);
                camcorderFragment.showRecording();
                cameraToneButton.setVisibility(View.INVISIBLE);
                if(isCameraToneShown()){
                    hideCameraTone();
                }
            } else if (mode == 0) {
                switchModeCamButton.setImageResource(R.drawable.photo_graph_s);
                camcorderFragment.resetToIdle();
                cameraToneButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Any positive value shows obstacle avoidance as open, and zero or less shows it as closed.
     */
    @Override
    protected void onTof(int i) {
        if (i > 0) {
            obstacleButton.setImageDrawable(getDrawable(R.drawable.obstacle_icon_open));
        } else {
            obstacleButton.setImageDrawable(getDrawable(R.drawable.obstacle_icon_close));
        }
    }

    /**
     * Shares the low-storage event text with onRecordStorageLowChanged. Progress is disabled while the
     * alert is shown.
     */
    @Override
    protected void onSnapshotStorageLowChanged(boolean low) {
        super.onSnapshotStorageLowChanged(low);
        if (low) {
            eventBar.addEvent(new EventBar.Event(getString(R.string.rc_sd_card_low_storage), 2));
            camcorderFragment.setProgressEnabled(false);
            lowStorageNotified = true;
        } else {
            eventBar.removeEvent(new EventBar.Event(getString(R.string.rc_sd_card_low_storage), 2));
            lowStorageNotified = false;
            camcorderFragment.setProgressEnabled(true);
        }
    }

    /**
     * Level 1 shows the warning event at level 2 and loops the low-battery sound every 10 s. Level
     * 2 shows the critical event at level 3 every 5 s. Each level removes the other's event and
     * sound.
     */
    @Override
    protected void onLowBatteryChanged(boolean lowBattery, int level) {
        super.onLowBatteryChanged(lowBattery,level);
        Event warnEvent = new Event(getString(R.string.rc_low_battery), 2);
        Event errorEvent = new Event(getString(R.string.rc_critical_low_battery), 3);
        if (lowBattery) {
            // The vibration starts on every low-battery report, whatever the level.
            vibrate(longBeepPattern);
            if (level == 1) {
                eventBar.removeEvent(errorEvent);
                eventBar.addEvent(warnEvent);

                stopSoundLoop(soundCriBat);
                playSoundEffect(soundLowBat, 10 * 1000, true);
            } else if (level == 2) {
                eventBar.removeEvent(warnEvent);
                eventBar.addEvent(errorEvent);

                stopSoundLoop(soundLowBat);
                playSoundEffect(soundCriBat, 5 * 1000, true);
            }
        } else {
            stopVibration(longBeepPattern);
            stopSoundLoop(soundLowBat);
            stopSoundLoop(soundCriBat);

            eventBar.removeEvent(warnEvent);
            eventBar.removeEvent(errorEvent);
        }
    }

    /**
     * A record command from the remote: 0 stops only if recording, and 1 starts through
     * checkStorage only if not recording. Other values are ignored.
     */
    @Override
    protected void onRemoteRecordChanged(int i) {
        if (i == 0) {
            if (recording) {
                stopRecording();
            }
        } else if (i == 1) {
            if (!recording) {
                checkStorage();
            }
        }
    }


    /**
     * Shares its event text and level with onSnapshotStorageLowChanged. Full storage also disables
     * the record toggle and sets sdFull.
     */
    @Override
    protected void onRecordStorageLowChanged(boolean full) {
        super.onRecordStorageLowChanged(full);
        if (full) {
            eventBar.addEvent(new EventBar.Event(getString(R.string.rc_sd_card_low_storage), 2));
            camcorderFragment.setToggleEnabled(false);
            sdFull = true;
        } else {
            eventBar.removeEvent(new EventBar.Event(getString(R.string.rc_sd_card_low_storage), 2));
        }
    }

    /**
     * A storage failure disables both camcorder controls and video taps. Recovery enables all
     * three again.
     */
    @Override
    protected void onStorageChanged(boolean failed) {
        super.onStorageChanged(failed);
        if (camcorderFragment != null) {
            camcorderFragment.setProgressEnabled(!failed);
            camcorderFragment.setToggleEnabled(!failed);
        }
        videoContainer.setClickable(!failed);
    }

    /**
     * Mode 1 gives scale 0.8, 2 gives 1.0 and 3 gives 1.2. Any other value leaves speedScale
     * unchanged but is still stored in config and speedMode.
     */
    public void setSpeedLevel(int mode) {
        float scale;
        if (mode == 1) {
            scale = 0.8f;
            speedScale = scale;
        } else if (mode == 2) {
            scale = 1.0f;
            speedScale = scale;
        } else if (mode == 3) {
            scale = 1.2f;
            speedScale = scale;
        }

        config.setSpeedLevel(mode);
        speedMode = mode;
    }

    /**
     * A crash counts as an error. Like a return to flight mode 0, it also stops logging and the
     * timer and drops any landing request.
     */
    @Override
    protected void onCrashChanged(boolean error) {
        super.onCrashChanged(error);

        Event event = new Event(getString(R.string.rc_drone_crashed), 4);
        adjustErrorCount(error);
        if (error) {
            if (eventBar != null) {
                eventBar.addEvent(event);
                eventBar.clearEvents();
            }

            stopLogger();
            stopTimer();
            landingRequested = false;
        } else {
            eventBar.removeEvent(event);
        }
    }

    /**
     * Only shown on the event bar. It does not change the error count or the takeoff button.
     */
    @Override
    protected void onMagInterferenceChanged(boolean error) {
        super.onMagInterferenceChanged(error);

        Event event = new Event(getString(R.string.rc_mag_interfered), 3);
        if (error) {
            eventBar.addEvent(event);
        } else {
            eventBar.removeEvent(event);
        }
    }

    /**
     * Video is drawn into the same container that initViews stores as videoContainer.
     */
    @Override
    public FrameLayout getPreviewLayout(){
        return (FrameLayout) findViewById(R.id.video_view);
    }

    /**
     * While the drone is initializing, the error count keeps takeoff disabled.
     */
    @Override
    protected void onInitializingChanged(boolean error) {
        super.onInitializingChanged(error);

        Event event = new EventBar.Event(getString(R.string.rc_drone_initializing), 4);
        adjustErrorCount(error);

        if (error) {
            eventBar.addEvent(event);
        } else {
            eventBar.removeEvent(event);
        }
    }

    /**
     * Must run before any view field is used, because the other callbacks dereference these fields
     * without checks.
     */
    @Override
    protected void initViews() {
        setContentView(R.layout.activity_dualhand);
        // Attached before the views are looked up. The interceptor at the end expects
        // control_fragment to be a TouchEventListenerViewGroup.
        attachControlFragment();

        videoContainer = (FrameLayout) findViewById(R.id.video_view);

        eventBar = (EventBar) findViewById(R.id.event_bar);
        eventBar.setAnimation(1);
        eventBar.setOnClickListener(this);

        homeButton = (ImageButton) findViewById(R.id.btn_home);
        homeButton.setOnClickListener(this);

        takeOffHint = (TossHintFragment) getSupportFragmentManager().findFragmentById(R.id.toss_hint);
        throwHint = (TossHintFragment) getSupportFragmentManager().findFragmentById(R.id.throw_hint);
        statusBar = (BaseHintFragment) getSupportFragmentManager().findFragmentById(R.id.status_bar);

        goHomeButton = (PreCheckToggleButton) findViewById(R.id.btn_go_home);
        goHomeButton.setPreCheckListener(this);

        landingButton = (PreCheckToggleButton) findViewById(R.id.btn_landing);
        landingButton.setPreCheckListener(this);

        switchModeRcButton = (Button) findViewById(R.id.switch_mode_rc);
        switchModeRcButton.setOnClickListener(this);
        updateRcModeLabel();


        switchModeCamButton = (ImageButton) findViewById(R.id.switch_mode_cam);
        switchModeCamButton.setOnClickListener(this);

        header = (ImageButton) findViewById(R.id.header);
        header.setOnClickListener(this);

        button360 = findViewById(R.id.btn_360);
        button360.setOnClickListener(this);

        camSwitchButton = findViewById(R.id.btncamswitch);
        camSwitchButton.setOnClickListener(this);

        obstacleButton = findViewById(R.id.btntof);
        faceTrackButton = findViewById(R.id.btnface);
        // Shows the icon that matches faceTrackEnabled, which starts false.
        faceTrackButton.setImageDrawable(!faceTrackEnabled ? getDrawable(R.drawable.rc_ft_normal) : getDrawable(R.drawable.rc_ft_disabled));
        faceTrackButton.setOnClickListener(this);

        obstacleButton.setOnClickListener(this);

        speedButton = (ImageButton) findViewById(R.id.btn_speed);
        speedButton.setOnClickListener(this);

        faceTrackToggle = (PreCheckToggleButton) findViewById(R.id.btn_ft);
        faceTrackToggle.setPreCheckListener(this);


        throwButton = findViewById(R.id.btn_throw);
        // Only a touch listener: throwing is driven by a hold in onTouch.
        throwButton.setOnTouchListener(this);

        recentPhotoButton = (ImageButton) findViewById(R.id.recent_photo);
        recentPhotoButton.setOnClickListener(this);

        // The fragment is declared in the layout, so it exists as soon as setContentView returns.
        camcorderFragment = (RecordBaseFragment) getSupportFragmentManager().findFragmentById(R.id.camcorder_fragment);
        camcorderFragment.setListener(camcorderListener);
        delayHint = (TextView) findViewById(R.id.delay_hint);

        flightInfoButton = (ImageButton) findViewById(R.id.btn_flight_info);
        flightInfoButton.setOnClickListener(this);
        // Hidden at start. onDeviceReady can show the info view in debug mode.
        flightInfoButton.setVisibility(View.GONE);

        flightInfoView = (FlightInfoView) findViewById(R.id.flight_info);
        flightInfoView.setOnClickListener(this);
        flightInfoView.setVisibility(View.GONE);

        takeOffButton = (ImageButton) findViewById(R.id.btn_take_off);
        takeOffButton.setOnClickListener(this);
        // The button has both listeners. onTouch handles press and hold, and onClick handles the
        // tap, because onTouch always returns false.
        takeOffButton.setOnTouchListener(this);

        speedMode = config.getSpeedLevel();
        speedSwitch = findViewById(R.id.speedswitch);
        // The listener is attached before setChecked below, so the initial check also rewrites
        // config and the thumb when it changes the switch's state. Checked stores level 3 and
        // unchecked stores level 2.
        speedSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    config.setSpeedLevel(3);
                    speedSwitch.setThumbResource(R.drawable.speed_outdoor_icon);
                } else {
                    speedSwitch.setThumbResource(R.drawable.speed_indoor_icon);
                    config.setSpeedLevel(2);
                }
            }
        });
        // Only level 3 starts checked. Levels 1 and 2 both show as unchecked.
        if (speedMode == 3) {
            speedSwitch.setChecked(true);
        } else {
            speedSwitch.setChecked(false);
        }

        cameraToneButton = (ImageButton) findViewById(R.id.btn_camera_tone);
        cameraToneButton.setOnClickListener(this);
        cameraToneFrame = (ViewGroup) findViewById(R.id.camera_tone_frame);

        eventListFrame = (ViewGroup) findViewById(R.id.event_list_frame);
        flyingSpeedText = (TextView) findViewById(R.id.flying_speed);
        flyingSpeedText.setOnClickListener(this);

        flyingSpeedFrame = (ViewGroup) findViewById(R.id.flying_speed_frame);
        emergencyStopButton = (Button) findViewById(R.id.btn_emergency_stop);
        emergencyStopButton.setOnClickListener(this);

        batteryDebugText = (TextView) findViewById(R.id.batt_debug_info);
        // The raw battery text is kept only in debug mode.
        if (!config.isDebugMode()) {
            batteryDebugText.setVisibility(View.GONE);
        }

        videoOverlayView = findViewById(R.id.video_overlay);
        // Draws the overlay surface above the video preview.
        videoOverlayView.setZOrderOnTop(true);
        setOverlayView(videoOverlayView);
        ((TouchEventListenerViewGroup) findViewById(R.id.control_fragment)).setOnInterceptListener(this);
    }

    /**
     * Needing calibration counts as an error. onClick's takeoff path then routes to the
     * calibration prompt through getErrorId.
     */
    @Override
    protected void onGyroCalibrationChanged(boolean needCalibrate) {
        super.onGyroCalibrationChanged(needCalibrate);

        Event event = new Event(getString(R.string.rc_gyro_calibration_required), 4);
        adjustErrorCount(needCalibrate);
        if (needCalibrate) {
            eventBar.addEvent(event);
        } else {
            eventBar.removeEvent(event);
        }
    }

    /**
     * A zero stick gives exactly 0. Otherwise the value is scaled, so 0.5 at level 3 gives 0.6.
     * Without a control fragment the result is 0.
     */
    @Override
    public float getThrottle() {
        float throttle = 0;
        if (controlSource != null) {
            float value = controlSource.getThrottle();
            if (value != 0) {
                throttle = value * speedScale;
            }
        }
        return throttle;
    }

    /**
     * Raises or lowers the error count only. It adds no event.
     */
    @Override
    protected void onAlarmChanged(boolean alarm) {

        super.onAlarmChanged(alarm);
        adjustErrorCount(alarm);
    }

    /**
     * Stick yaw is negated and scaled. For example, 0.5 at level 1 gives -0.4.
     */
    @Override
    public float getYaw() {
        float yaw = 0;
        if (controlSource != null && controlSource.getYaw() != 0) {
            yaw = -controlSource.getYaw() * speedScale;
        }
        return yaw;
    }

    /**
     * Shown as a level 1 event on the bar. It does not change the error count.
     */
    @Override
    protected void onTakingOffChanged(boolean takingOff) {
        super.onTakingOffChanged(takingOff);

        Event event = new Event(getString(R.string.rc_taking_off), 1);
        if (takingOff) {
            eventBar.addEvent(event);
        } else {
            eventBar.removeEvent(event);
        }
    }

    /**
     * Scaled by speedScale, or 0 without a control fragment.
     */
    @Override
    public float getPitch() {
        if (controlSource != null) {
            return controlSource.getPitch() * speedScale;
        }
        return 0;
    }

    @Override
    protected void onLandingChanged(boolean landing) {
        super.onLandingChanged(landing);

        Event event = new Event(getString(R.string.rc_landing), 1);
        if (landing) {
            eventBar.addEvent(event);
        } else {
            eventBar.removeEvent(event);
        }
    }

    /**
     * Scaled by speedScale, or 0 without a control fragment.
     */
    @Override
    public float getRoll() {
        if (controlSource != null) {
            return controlSource.getRoll() * speedScale;
        }
        return 0;
    }

    /**
     * Counts as an error, so takeoff stays disabled until the flag clears.
     */
    @Override
    protected void onElevationTooHighChanged(boolean tooHigh) {
        super.onElevationTooHighChanged(tooHigh);

        Event event = new Event(getString(R.string.rc_elevation_too_high), 4);
        adjustErrorCount(tooHigh);
        if (tooHigh) {
            eventBar.addEvent(event);
        } else {
            eventBar.removeEvent(event);
        }
    }

    /**
     * Only shown on the event bar. Storage availability is handled by onStorageChanged.
     */
    @Override
    protected void onSdCardErrorChanged(boolean failed) {

        super.onSdCardErrorChanged(failed);

        Event event = new Event(getString(R.string.rc_sd_card_error), 4);
        if (failed) {
            eventBar.addEvent(event);
        } else {
            eventBar.removeEvent(event);
        }
    }

    /**
     * A landing requested with the takeoff button wins. Otherwise it reads the landing toggle, and
     * a hidden toggle gives false.
     */
    @Override
    protected boolean isLandKillEnabled() {
        if (landingRequested) {
            return true;
        }
        if (landingButton.getVisibility() != View.VISIBLE) {
            return false;
        }
        return landingButton.isChecked();
    }

    /**
     * Back first closes an open tone or speed panel. The activity's own back handling runs only
     * when neither was open.
     */
    @Override
    public void onBackPressed() {
        boolean dismiss = false;
        if (isCameraToneShown()) {
            hideCameraTone();
            dismiss = true;
        }

        if (isFlyingSpeedShown()) {
            hideFlyingSpeed();
            dismiss = true;
        }

        if (!dismiss) {
            super.onBackPressed();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    }

    /**
     * Sends each tapped view to its action. Panels that would overlap close before another opens.
     */
    @Override
    public void onClick(View view) {
        if (view.equals(takeOffButton)) {
            if (motorState == motorOff) {
                int error = getErrorId();
                Log.v("test","20200619-----ErrorId="+getErrorId());
                // Error ids 3 and 4 send the user to calibration instead of the slider.
                if (getErrorId() == 3 || error == 4) {
                    showGyroCalibrationPrompt();
                } else {
                    showTakeOffSlider();
                }

            } else {
                // With the motor on, a tap goes straight to toggleTakeOff, which flips the
                // landing request.
                toggleTakeOff();
            }
        } else if (view.equals(switchModeCamButton)) { //switch photo and video mode
            if (recording) {
                AppUtils.showToast(this, R.string.rc_exit_recording);
            } else {
                // Only modes 0 and 1 are expected; anything else throws. The button stays disabled
                // until onModeChanged or onFirstStatus re-enables it.
                if (currentMode == 1) {
                    applyPendingMode(0);
                } else if (currentMode == 0) {
                    applyPendingMode(1);
                } else {
                    throw new IllegalStateException("unexpected mCurrentMode:" + currentMode);
                }
                switchModeCamButton.setEnabled(false);
            }
        }else if(view.equals(cameraToneButton)){
            if (isEventListShown()) {
                hideEventList();
            }

            if (!isCameraToneShown()) {
                showCameraTone();
            }
            else{
                hideCameraTone();
            }

        } else if (view.equals(videoContainer)) {
            // A tap on the video closes any open tone or speed panel.
            if (isCameraToneShown()) {
                hideCameraTone();
            }

            if (isFlyingSpeedShown()) {
                hideFlyingSpeed();
            }
        }else if (view.equals(switchModeRcButton)) {
            toggleRcMode();
        } else if (view.equals(flightInfoButton)) {
            // The button and the info view replace each other: tapping either one swaps them back.
            flightInfoButton.setVisibility(View.INVISIBLE);
            flightInfoView.setVisibility(View.VISIBLE);
        } else if (view.equals(flightInfoView)) {
            flightInfoButton.setVisibility(View.VISIBLE);
            flightInfoView.setVisibility(View.INVISIBLE);
        } else if (view.equals(eventBar)) {
            // The event bar toggles its own list after closing the other panels.
            if (isCameraToneShown()) {
                hideCameraTone();
            }
            if (isFlyingSpeedShown()) {
                hideFlyingSpeed();
            }

            if (isEventListShown()) {
                hideEventList();
            } else {
                showEventList();
            }
        } else if (view.equals(emergencyStopButton)) {
            // Marks the motor off locally, sends target mode 0 and sets flightStage to 100, the
            // same value landConfirm uses.
            baseLevel = 1;
            motorState = motorOff;
            updateTakeOffButton(false);
            setTargetMode(0);
            flightStage = 100;

            // The toss hint is reset and marked motor-off only on devices that support toss.
            if (device.isTossSupported()) {
                takeOffHint.reset();
                takeOffHint.setMotorOn(false);
            }
        } else if (view.equals(homeButton)) {
            onBackPressed();
        } else if (view.equals(flyingSpeedText)) {
            if (isEventListShown()) {
                hideEventList();
            }

            if (!isFlyingSpeedShown()) {
                showFlyingSpeed();
            } else {
                hideFlyingSpeed();
            }

        } else if (view.equals(recentPhotoButton)) {

            // Opening the gallery finishes this screen, so it is refused while recording or with
            // the motor on, but only while connected.
            if (recording && connected) {
                AppUtils.showToast(this, R.string.rc_exit_recording, 2);
            } else {
                if (motorState == motorOn && connected) {
                    AppUtils.showToast(this, R.string.rc_exit_motor_on, 2);
                } else {
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.putExtra("current_fragment", "Gallery");
                    startActivity(intent);
                    finish();
                }

            }

        } else if (view.equals(camSwitchButton)) {
            if (recording) {
                AppUtils.showToast(this, R.string.rc_exit_recording);
            } else {

                // The preview is paused before the switch and restarted after it, with fixed waits
                // of 300 ms before and 1000 ms after the switchCamera call, posted so the screen
                // stays live meanwhile.
                pausePreview();
                // Sends the opposite camera of the last switch. For example, index 0 sends 1 and
                // then becomes 1.
                final int mode = (cameraModeIndex + 1) % 2;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        deviceLink.sendWithArg(mode, DualHandsRCActivity.this);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startPreview();
                            }
                        }, 1000);
                    }
                }, 300);
                // Incremented at once, before the delayed send runs.
                cameraModeIndex = cameraModeIndex + 1;
            }
        } else if (view.equals(obstacleButton)){

            // The toast text is chosen from the current toggle, before toggleObstacleAvoidance
            // changes it.
            AppUtils.showToast(this, this.toggle == 0 ? R.string.top_open : R.string.top_close);
            toggleObstacleAvoidance();

        } else if (view.equals(button360)){
            if(recording){
                AppUtils.showToast(this, R.string.rc_exit_recording);
            }else{
                // The 360 video is refused on the ground. In flight it switches to mode 1 first if
                // needed.
                if(isFlying() == false){
                    AppUtils.showToast(this, R.string.rc_landing_disable_hint);
                }else{
                    if(currentMode != 1){
                        applyPendingMode(1);
                    }
                    request360Video();

                }
            }
        } else if (view.equals(faceTrackToggle)) {

            // requestThrowLaunch runs only when not flying; otherwise a hint is shown.
            if (isFlying()) {
                AppUtils.showToast(this, R.string.rc_exit_motor_on);
            } else {
                requestThrowLaunch();
            }

        } else if (view.equals(throwButton)) {
            if (isFlying()) {
                AppUtils.showToast(this, R.string.rc_exit_motor_on);
            } else {
                requestThrowLaunch();
            }

        } else if (view.equals(speedButton)) {

            // Cycles 1, 2, 3, 1. A starting value of 0 goes to 1.
            speedMode = speedMode + 1;
            if (speedMode > 3) {
                speedMode = 1;
            }
            setSpeedLevel(speedMode);

        } else if (view.equals(faceTrackButton)) {
            // Enabling only opens the confirm dialog; the overlay and preview appear once the user
            // confirms in showFaceTrackConfirm. Disabling hides them at once.
            faceTrackEnabled = !faceTrackEnabled;
            if (faceTrackEnabled) {
                showFaceTrackConfirm();
            } else {
                setPreviewVisible(false);
                faceTrackButton.setImageDrawable(getDrawable(R.drawable.rc_ft_normal));
                videoOverlayView.setVisibility(View.INVISIBLE);
            }
            setEnabled(faceTrackEnabled);

        } else if (view.equals(header)) {
            int head = getHeadForward();
            // Flips the head direction. For example, head 0 gives 1, which sets forward 1 and
            // shows entry 0. Head 1 sets 0 and shows entry 1.
            faceModeIndex = (head + 1) % 2;
            String[] faceEntries = getResources().getStringArray(R.array.pref_drone_face_entries);
            if (faceModeIndex == 0) {
                this.setHeadForward(0);
                AppUtils.showToast(this, faceEntries[1]);
            } else {
                setHeadForward(1);
                AppUtils.showToast(this, faceEntries[0]);
            }
        }
    }
    /**
     * Runs the base setup, shows the RC status dialog when config enables it, and starts the
     * face-tracking timer.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (config.isRcCheckEnabled()) {
            RcCheckDialogHelper.showRcStatus(this, true);
        }

        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        timer = new Timer();
        // Runs FaceTrackTask every 60 ms on the Timer's own thread, from creation until destroy.
        // The task does work only while faceTrackEnabled is true.
        timer.schedule(new FaceTrackTask(), 0, 60);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        timer.cancel();
        // A camera switch still waiting must not reach the released camera link.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancelling here keeps a delayed capture from firing while the activity is paused; the
        // capture controls it held come back, as after a capture (progress stays off on low storage).
        countdown.cancel();
        if (delayHint.getVisibility() == View.VISIBLE) {
            delayHint.setVisibility(View.INVISIBLE);
            camcorderFragment.setProgressEnabled(!lowStorageNotified);
            switchModeCamButton.setEnabled(true);
        }
    }

    /**
     * Every branch returns false, so the button's click handling still runs after these hold
     * checks.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        TossHintFragment currentHint = null;
        if (view.equals(takeOffButton)) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Holding the button for 2400 ms posts message 1, and messageHandler only
                    // vibrates for it.
                    vibrateOnce();

                    touchDownX = event.getX();
                    touchDownY = event.getY();
                    // A new press replaces any pending hold message, so only the latest press can
                    // fire.
                    if (messageHandler.hasMessages(1)) {
                        messageHandler.removeMessages(1);
                    }

                    // Takeoff is triggered after the button is held long enough
                    messageHandler.sendEmptyMessageDelayed(1, 2400);

                    // Only toss-capable devices show the hint, and it applies only while the motor
                    // is off.
                    if (device.isTossSupported()) {
                        takeOffHint.showHint(motorState == motorOff);

                    }
                    takeOffHint.getView().bringToFront();
                    return false;

                case MotionEvent.ACTION_UP:
                    // Releasing before 2400 ms cancels the message. The hint is reset only on toss
                    // devices. Elsewhere the case returns without one.
                    if (messageHandler.hasMessages(1)) {
                        Log.w(TAG, "## Cancel Takeoff!");
                        messageHandler.removeMessages(1);
                        if (device.isTossSupported()) {
                            currentHint = takeOffHint;
                            break;
                        }
                    }
                    return false;

                case MotionEvent.ACTION_MOVE:
                    boolean moved = false;
                    // Moving more than 50 px on either axis cancels the hold. For example, dx = 60
                    // and dy = 0 cancels.
                    if (Math.abs(event.getX() - touchDownX) > 50 || Math.abs(event.getY() - touchDownY) > 50) {
                        moved = true;
                    }

                    if (moved && messageHandler.hasMessages(1)) {
                        Log.w(TAG, "## Cancel Takeoff!");
                        messageHandler.removeMessages(1);
                        if (device.isTossSupported()) {
                            currentHint = takeOffHint;
                            break;
                        }
                    }
                    return false;

                default:
                    return false;
            }

            // Reached only through the breaks above, which first set currentHint to takeOffHint.
            currentHint.reset();
        } else if (view.equals(throwButton)) {
            switch (event.getAction()) {
                // Holding throw for 2400 ms posts message 20, which sends target mode 4. The hint
                // shows at once.
                case MotionEvent.ACTION_DOWN:
                    vibrateOnce();
                    touchDownX = event.getX();
                    touchDownY = event.getY();
                    if (messageHandler.hasMessages(20)) {
                        messageHandler.removeMessages(20);
                    }
                    messageHandler.sendEmptyMessageDelayed(20, 2400);
                    throwHint.showHint(true);
                    return false;

                // Releasing early cancels the throw and resets its hint. A release after the
                // message fired does nothing.
                case MotionEvent.ACTION_UP:
                    if (messageHandler.hasMessages(20)) {
                        Log.w(TAG, "## Cancel Takeoff!");
                        messageHandler.removeMessages(20);
                        currentHint = throwHint;
                    } else {
                        return false;
                    }
                    break;

                // Finger movement never cancels a throw hold, unlike the takeoff hold.
                case MotionEvent.ACTION_MOVE:
                    return false;

                default:
                    return false;

            }

            // Reached only after the throw release cancelled a pending hold.
            currentHint.reset();


        }
        return false;
    }
    /**
     * Plays takeOffVibratePattern once.
     */
    private void vibrateOnce() {
        vibrator.vibrate(takeOffVibratePattern, -1);
    }

    /**
     * Posted by holding the throw button long enough.
     */
    private void startThrow() {
        setTargetMode(4);
    }
    /**
     * Motor off with confirmation required opens TkoDialog, which finishes in takeOffConfirm.
     * Motor on flips landingRequested and sends target 2 on each tap. Motor off without
     * confirmation sends target 1 directly.
     */
    private void toggleTakeOff() {
        if (device.isTakeoffConfirmRequired() && motorState == motorOff) {
            TkoDialog dialog = new TkoDialog(this);
            dialog.setConfirmListener(takeOffConfirm);
            dialog.show();
        } else if (motorState == motorOn) {
            // isLandKillEnabled reads this flag. A second tap withdraws a request made by the
            // first.
            if (landingRequested) {
                landingRequested = false;
            } else {
                landingRequested = true;
            }

            updateTakeOffButton(true);
            setTargetMode(2);

        } else if (motorState == motorOff) {
            // This path does not start logging itself. handleStatus starts it when the flight mode
            // leaves 0.
            setTargetMode(1);
            motorState = motorOn;
            updateTakeOffButton(true);
            if (device.isTossSupported()) {
                takeOffHint.setMotorOn(true);
            }
        }
    }


    /**
     * The first status re-enables the camcorder controls and mode switch. The tone button shows
     * only in mode 0.
     */
    @Override
    protected void onFirstStatus() {
        super.onFirstStatus();

        camcorderFragment.setToggleEnabled(true);
        camcorderFragment.setProgressEnabled(true);
        switchModeCamButton.setEnabled(true);

        cameraToneButton.setVisibility(currentMode==0 ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Only shown on the event bar. It does not change the error count.
     */
    @Override
    protected void onSonarErrorChanged(boolean error) {
        super.onSonarErrorChanged(error);

        Event event = new Event(getString(R.string.rc_sonar_error), 4);
        if (error) {
            eventBar.addEvent(event);
        } else {
            eventBar.removeEvent(event);
        }
    }

    /**
     * The landing button is hidden unless it is both supported and ready. Go-home is hidden unless
     * supported. Debug mode shows flight info even on devices that lack it, because it is checked
     * last.
     */
    @Override
    protected void onDeviceReady() {
        super.onDeviceReady();

        if (device.isLandingSupported() && device.isLandingReady()) {
            landingButton.setEnabled(true);
        } else {
            landingButton.setVisibility(View.GONE);
        }

        if (!device.isGoHomeSupported()) {
            goHomeButton.setVisibility(View.GONE);
        } else {
            goHomeButton.setEnabled(true);
        }

        if (!device.supportsFlightInfo()) {
            flightInfoView.setVisibility(View.GONE);
        }

        if (config.isDebugMode()) {
            flightInfoView.setVisibility(View.VISIBLE);
        }

        flightInfoButton.setEnabled(true);
    }

    /**
     * Only shown on the event bar. It does not change the error count.
     */
    @Override
    protected void onOpticFlowErrorChanged(boolean error) {
        super.onOpticFlowErrorChanged(error);

        Event event = new Event(getString(R.string.rc_optic_flow_error), 4);
        if (error) {
            eventBar.addEvent(event);
        } else {
            eventBar.removeEvent(event);
        }
    }

    /**
     * Disables every flight and camera control, zeroes the battery and signal bars, stops feedback
     * and resets the event bar. Later status callbacks such as onFirstStatus and onDeviceReady
     * re-enable them.
     */
    @Override
    protected void cancelRecordTick() {
        super.cancelRecordTick();

        camcorderFragment.setProgressEnabled(false);
        camcorderFragment.setToggleEnabled(false);

        switchModeCamButton.setEnabled(false);
        takeOffButton.setEnabled(false);
        landingButton.setEnabled(false);
        goHomeButton.setEnabled(false);

        statusBar.setBatteryLevel(0);
        statusBar.setSignalLevel(0);
        flightInfoButton.setEnabled(false);

        stopFeedback();
        eventBar.reset();
    }

    /**
     * Counts as an error and adds a level 4 event.
     */
    @Override
    protected void onAccelErrorChanged(boolean error) {
        super.onAccelErrorChanged(error);

        Event event = new Event(getString(R.string.rc_accel_error), 4);
        adjustErrorCount(error);
        if (error) {
            eventBar.addEvent(event);
        } else {
            eventBar.removeEvent(event);
        }
    }

    /**
     * Counts as an error and adds a level 4 event.
     */
    @Override
    protected void onMagErrorChanged(boolean error) {
        super.onMagErrorChanged(error);

        Event event = new Event(getString(R.string.rc_mag_error), 4);
        adjustErrorCount(error);
        if (error) {
            eventBar.addEvent(event);
        } else {
            eventBar.removeEvent(event);
        }
    }

    /**
     * Counts as an error and adds a level 4 event.
     */
    @Override
    protected void onBaroErrorChanged(boolean error) {
        super.onBaroErrorChanged(error);

        Event event = new Event(getString(R.string.rc_baro_error), 4);
        adjustErrorCount(error);
        if (error) {
            eventBar.addEvent(event);
        } else {
            eventBar.removeEvent(event);
        }
    }

    /**
     * A weak signal adds an event, vibrates and loops its sound every 3 s. Recovery removes and
     * stops all three.
     */
    @Override
    protected void onRssiWarning(boolean weak) {
        super.onRssiWarning(weak);

        if (weak) {
            eventBar.addEvent(new Event(getString(R.string.rc_weak_signal), 2));
            vibrate(shortBeepPattern);
            playSoundEffect(soundRcWeak, 3 * 1000, true);
            Log.v("test","20200819----------onRssiWarning=true");
        } else {
            eventBar.removeEvent(new Event(getString(R.string.rc_weak_signal), 2));
            stopVibration(shortBeepPattern);
            stopSoundLoop(soundRcWeak);
            Log.v("test","20200819----------onRssiWarning=fasle");
        }

    }

    /**
     * Counts as an error and shows a level 4 event while it lasts.
     */
    @Override
    protected void onUnauthorizedChanged(boolean unauthorized) {
        super.onUnauthorizedChanged(unauthorized);

        adjustErrorCount(unauthorized);
        if (unauthorized) {
            eventBar.addEvent(new Event(getString(R.string.rc_unauthorized), 4));
        } else {
            eventBar.removeEvent(new Event(getString(R.string.rc_unauthorized), 4));
        }
    }

    /**
     * Raises or lowers the error count only, so a locked motor keeps takeoff disabled.
     */
    @Override
    protected void onMotorLockChanged(boolean locked) {
        super.onMotorLockChanged(locked);
        adjustErrorCount(locked);
    }

    /**
     * Runs on the Timer thread, not the UI thread. It checks the flag on each 60 ms tick.
     */
    private class FaceTrackTask extends TimerTask {

        @Override
        public void run() {
            if (faceTrackEnabled) {
                try {
                    trackFace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


}
