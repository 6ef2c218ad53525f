/*
 * Runs a one-hand flying screen for a drone. On-screen taps, long presses and a double-tap
 * broadcast become device commands through inherited calls such as setTargetMode, applyPendingMode
 * and deviceLink. Inherited status callbacks (motor, battery, signal, storage, sensor errors,
 * recording and capture progress) become button states, status-bar levels and EventBar messages.
 * Stick input comes from a control fragment chosen in initViews, and the getThrottle, getYaw,
 * getPitch and getRoll overrides scale it by speedFactor. Shared fields such as motorState,
 * takeoffCount, landingRequested and the two storage-block flags let the status callbacks and the
 * click handlers agree on what is currently allowed.
 */
package com.melnovio.airduo;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.Display;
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
import com.melnovio.control.SingleHandMotionFragment;
import com.melnovio.control.SingleHandSelfieFragment;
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
import com.dalrorio.network.FlightStatus;
import com.dalrorio.remote.BaseControlFragment;

import java.util.Timer;
import java.util.TimerTask;

public class SingleHandRCActivity extends FlyActivity implements View.OnClickListener, View.OnTouchListener, Switch.OnCheckedChangeListener, SpeedSelectFragment.SpeedListener, PreCheckToggleButton.PreCheckListener {
    private static final String TAG = "SingleHandRCActivity";
    /**
     * Android vibration pattern of alternating off and on times in milliseconds: wait 100, buzz
     * 10, wait 100, buzz 80.
     */
    private static final long[] VIBRATE_PATTERN = new long[]{100, 10,100, 80};

    private ImageButton modeSwitchButton;
    private ImageButton takeOffButton;
    private BaseControlFragment controlFragment;
    private TossHintFragment tossHint;
    private TossHintFragment throwHint;
    private ImageButton throwButton;
    private ImageButton recentPhotoButton;
    private RecordBaseFragment camcorderFragment;
    private ImageButton cameraToneButton;
    private PreCheckToggleButton landingButton;
    private PreCheckToggleButton faceTrackButton;
    private PreCheckToggleButton goHomeButton;
    private BaseHintFragment statusBar;
    private ViewGroup cameraToneFrame;
    private ViewGroup flyingSpeedFrame;
    private ViewGroup eventListFrame;
    private TextView flyingSpeedText;
    private TextView delayHint;
    private EventBar eventBar;
    private FrameLayout videoView;
    private Button emergencyStopButton;
    private TextView battDebugInfo;

    /**
     * Set by onRecordStorageLowChanged. While it is true, a video-view tap in record mode does not
     * start a recording, and onRecordStopped leaves the record toggle disabled.
     */
    private boolean recordBlockedByStorage = false;
    /**
     * Set and cleared by onSnapshotStorageLowChanged. While it is true, a shutter tap only logs,
     * and the capture progress control stays off after each capture and after a dropped countdown.
     */
    private boolean snapshotBlockedByStorage = false;

    /**
     * Flipped by each landing tap while the motor is on, and cleared when the reported flight mode
     * returns to 0 or a crash is reported. isLandKillEnabled returns true while it is set, before
     * it looks at the landing button.
     */
    private boolean landingRequested = false;
    /**
     * Number of blocking conditions currently counted through adjustTakeoffCount (sensor errors,
     * locks, alarm, crash and so on). While it is above zero and the motor is off, the takeoff
     * button is disabled.
     */
    private int takeoffCount = 0;

    /**
     * Incremented on each camera switch. Only its parity is used, because the next camera index is
     * (cameraModeIndex + 1) % 2.
     */
    private int cameraModeIndex = 0;
    /**
     * The EventBar entry that shows the current flight-mode text. It is kept so handleStatus can
     * remove it before adding the next one.
     */
    private EventBar.Event flightEvent;
    private ImageButton tofButton;
    private Vibrator vibrator;
    private Switch speedSwitch;
    /**
     * Speed level loaded from config in initViews and cycled through 1, 2 and 3 by the speed
     * button.
     */
    private int speedLevel = 0;

    private ImageButton record360Button, camSwitchButton, faceButton, speedButton;
    /**
     * Multiplier applied to every stick axis returned by the four control getters. setSpeedLevel
     * sets it to 0.8, 1.0 or 1.2, and it starts at 1.0.
     */
    private float speedFactor = 1.0f;
    /**
     * Read every 60 ms by FlightStatusTask to decide whether trackFace runs. It is toggled by the
     * face button and cleared by the confirm dialog's cancel path and by cancelRecordTick.
     */
    private boolean faceTrackingEnabled = false;
    /**
     * Runs FlightStatusTask on the Timer's own background thread. It is created in onCreate and
     * cancelled in onDestroy.
     */
    private Timer timer;
    /**
     * The slide-to-take-off dialog, kept so the handler's slider message and the Cancel button can
     * dismiss it.
     */
    Dialog takeoffDialog = null;
    private SliderRelativeLayout sliderLayout;
    /**
     * Press position on the takeoff or throw button, used by onTouch to measure how far the finger
     * has moved since the press.
     */
    private float touchDownX, touchDownY;
    Dialog faceTrackDialog = null;

    /**
     * Countdown for a delayed snapshot started by takeSnapshot. Each tick writes the remaining
     * count into delayHint and beeps.
     */
    private CountdownTimer.CountdownListener delayCallback = new CountdownTimer.CountdownListener() {

        @Override
        public void onTick(int remains) {
            delayHint.setText(String.valueOf(remains));
            playSound(soundDelayHint);
        }

        @Override
        public void onFinish() {
            // Runs the same capture request as the immediate path in takeSnapshot, then hides the
            // countdown text.
            int target = config.getContinuousShot();
            requestMode(target);
            playSound(soundFocus);
            delayHint.setVisibility(View.INVISIBLE);
        }
    };
    private CountdownTimer delayTimer = new CountdownTimer(delayCallback);

    private RecordBaseFragment.ActionListener recordListener = new RecordBaseFragment.ActionListener() {

        @Override
        public void onStartRecording() {
            Log.d(TAG, "onStartRecord");
            // The toggle stays disabled until onRecordToggle reports the device's answer, which
            // keeps a second start from being sent while one is pending.
            camcorderFragment.setToggleEnabled(false);
            // A start goes through the storage check, the same path a video-view tap uses in
            // record mode.
            checkStorage();
        }

        @Override
        public void onStopRecording() {
            Log.d(TAG, "onStopRecord");
            // onRecordStopped enables the toggle again when the device answers.
            camcorderFragment.setToggleEnabled(false);
            stopRecording();
        }

        @Override
        public void onProgressClick() {
            // A tap on the progress control takes a still through the normal snapshot path,
            // including its rate check and delay.
            takeSnapshot();
        }
    };

    /**
     * Created with the no-argument constructor, so it handles messages on the looper of the thread
     * that builds the activity. Touch holds and the takeoff slider post their messages to it.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Posted 2400 ms after a press on the takeoff button. A release, or a move of more
                // than 50 px, removes it first, so only a full, steady hold vibrates.
                case 1:
                    AppLog.debug("test", "20191204---------msgtakeoff");
                    vibrateOnce();
                    break;
                // Posted 2400 ms after a press on the throw button. A release before then removes
                // it, so only a full hold starts the throw.
                case 20:
                    startThrow();
                    break;
                case 112:
                    // slider on the takeoff dialog was completed
                    if (takeoffDialog != null) {
                        takeoffDialog.dismiss();
                    }
                    vibrateOnce();
                    toggleTakeOff();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * With the motor off, the button shows the takeoff image and is enabled only when takeoffCount
     * is zero. With the motor on, it shows the land image and is enabled whatever the count, and
     * the inherited baseLevel is reset to 0. Example: motor off with takeoffCount 2 gives a
     * disabled takeoff button.
     */
    private void updateTakeoffUI(boolean on) {
        AppLog.debug("test", "20191204------------updateTakeoffUI");
        if (!on) {
            if (takeoffCount > 0) {
                takeOffButton.setEnabled(false);
            } else {
                takeOffButton.setEnabled(true);
            }
            takeOffButton.setImageResource(R.drawable.rc_takeoff_port_normal);
        } else {
            baseLevel = 0;
            takeOffButton.setEnabled(true);
            takeOffButton.setImageResource(R.drawable.rc_goto_land_port_normal);
        }
    }

    /**
     * Counts a blocking condition in (true) or out (false), then refreshes the takeoff button. The
     * count never goes below zero, and each true report adds one even if the same condition is
     * already counted. Example: mag error on gives 1, baro error on gives 2, mag error off gives
     * 1, so takeoff stays disabled until the baro error clears. If motorState is neither value,
     * the button is left as it is.
     */
    private void adjustTakeoffCount(boolean takeoff) {
        if (takeoff) {
            takeoffCount++;
        } else {
            if(takeoffCount > 0) {
                takeoffCount--;
            }
        }

        if (motorState == motorOn) {
            updateTakeoffUI(true);
        } else if (motorState == motorOff) {
            updateTakeoffUI(false);
        }
    }

    /**
     * Takes a still either at once or after the configured delay. It disables the mode switch and
     * the progress control; onCaptureState enables them again, or onPause does when the countdown
     * is dropped.
     */
    private void takeSnapshot() {
        if (!cameraAllowed) {
            Log.i(TAG, "snapshot operation too frequency");
            // The toast text depends on the inherited recordFlag: the card-not-detected message
            // when it is set, the too-frequent message otherwise.
            AppUtils.showToast(this, recordFlag ? R.string.hint_sdcard_not_detected : R.string.hint_snapshot_too_frequency);
            return;
        }
        modeSwitchButton.setEnabled(false);
        camcorderFragment.setProgressEnabled(false);
        camcorderFragment.setProgress(0);
        int target = config.getContinuousShot();
        // Delay in seconds; 0 takes the capture immediately and never shows the countdown text.
        int delay = config.getTimeLapseInterval();
        if (delay == 0) {
            requestMode(target);
            playSound(soundFocus);
            return;
        }
        delayHint.setVisibility(View.VISIBLE);

        // The configured seconds are turned into milliseconds, so a delay of 3 passes 3000, with
        // 1000 as the first argument.
        delayTimer.start(1000L, delay*1000);
    }

    private void startThrow() {
        // Sends target mode 4 to the device. This is reached when the throw button has been held
        // for 2400 ms.
        setTargetMode(4);
    }

    /**
     * Builds the slide-to-take-off dialog. The slider reports completion through uiHandler, and
     * its handler case dismisses the dialog and calls toggleTakeOff.
     */
    private void showTakeOffSlider() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View takeoffUI = LayoutInflater.from(this).inflate(R.layout.takeoff_ui, null);
        ImageView loveView = (ImageView) takeoffUI.findViewById(R.id.loveView);
        Button btnCancel = (Button) takeoffUI.findViewById(R.id.btnCancel);
        sliderLayout = (SliderRelativeLayout) takeoffUI.findViewById(R.id.sliderLayout);
        // Without the handler the slider would have no way to signal completion, and no takeoff
        // would follow.
        sliderLayout.setMainHandler(uiHandler);
        takeoffDialog = builder.create();
        takeoffDialog.show();
        // The content is set after show() because an AlertDialog installs its own layout when it
        // is first shown, which would replace a view set earlier.
        takeoffDialog.getWindow().setContentView(takeoffUI);
        WindowManager m = getWindowManager();
        Display d = m.getDefaultDisplay();
        WindowManager.LayoutParams p = takeoffDialog.getWindow().getAttributes();
        // The dialog is four fifths of the display width, so a 1080 px display gives 864 px.
        p.width = (d.getWidth()*4)/5;  // Width
        p.height = WindowManager.LayoutParams.WRAP_CONTENT;  // Height
        takeoffDialog.getWindow().setAttributes(p);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                takeoffDialog.dismiss();
            }
        });

    }

    /**
     * Asks before face tracking starts. OK sets preview mode 50, shows the preview and switches
     * the face icon. The flag was already set by the face button, so only the cancel paths change
     * it back.
     */
    private void showFaceTrackConfirm() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        View dialogLayout = LayoutInflater.from(this).inflate(R.layout.tip_face_tracking, null);
        Button btnCancel = (Button) dialogLayout.findViewById(R.id.button_cancel);
        Button btnOk = (Button) dialogLayout.findViewById(R.id.button_confirm);

        faceTrackDialog = builder.create();
        faceTrackDialog.show();
        faceTrackDialog.getWindow().setContentView(dialogLayout);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setPreviewMode(50);
                setPreviewVisible(true);
                faceButton.setImageDrawable(getDrawable(R.drawable.rc_ft_disabled));
                faceTrackDialog.dismiss();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel leaves tracking off, as it was before the tap.
                faceTrackingEnabled = false;
                setEnabled(false);
                faceTrackDialog.dismiss();
            }
        });
        // Back or a touch outside cancels the dialog, as its Cancel button does.
        faceTrackDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                faceTrackingEnabled = false;
                setEnabled(false);
            }
        });

    }

    /**
     * Warns that gyro calibration is needed. OK opens the settings screen on its gyro calibration
     * page, passing sub_from 3. Cancel, or a touch outside, only closes the dialog.
     */
    private void showGyroCalibrationPrompt() {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_warning, null);
        final Dialog dialog = new Dialog(this, R.style.transparent_dialog);
        dialog.setContentView(dialogView);
        dialog.setCanceledOnTouchOutside(true);
        TextView tvCancel = (TextView) dialogView.findViewById(R.id.tv_cancel);
        TextView tvOk = (TextView) dialogView.findViewById(R.id.tv_ok);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                return;
            }
        });
        tvOk.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dialog.dismiss();
                                        Intent intent = new Intent(SingleHandRCActivity.this, SubSettingsActivity.class);
                                        intent.putExtra("sub_fragment","gyro_calibration_fragment");
                                        intent.putExtra("sub_from", 3);
                                        startActivity(intent);
                                    }
                                }
        );
        dialog.show();

    }
    /**
     * Reports true from showCameraTone until the pop-out animation has ended, because
     * hideCameraTone hides the frame only at that point.
     */
    private boolean isCameraToneShown() {
        return (cameraToneFrame.getVisibility() == View.VISIBLE);
    }

    /**
     * Pops the camera tone panel in and adds its fragment under the tag "CameraTone", which
     * hideCameraTone later uses to find and remove it. While it is shown, clicks on the frame
     * reach onClick.
     */
    private void showCameraTone() {
        Animator animator = AnimatorInflater.loadAnimator(this, R.animator.animator_pop_in);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Each call loads a fresh animator, so the listener removes itself once it has
                // run.
                animator.removeAllListeners();
            }
        });
        animator.setTarget(cameraToneFrame);
        animator.start();

        cameraToneFrame.setVisibility(View.VISIBLE);
        cameraToneFrame.setOnClickListener(this);
        CameraModeLiteFragment fragment = new CameraModeLiteFragment();
        android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.camera_tone_frame, fragment, "CameraTone");
        transaction.commit();
    }

    /**
     * Pops the panel out. Only when the animation ends does it remove the tagged fragment, hide
     * the frame and drop its click listener, so the panel stays visible through the whole
     * animation.
     */
    private void hideCameraTone() {
        Animator animator = AnimatorInflater.loadAnimator(this, R.animator.animator_pop_out);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                animator.removeAllListeners();

                android.support.v4.app.Fragment fragment = getSupportFragmentManager().findFragmentByTag("CameraTone");
                if (fragment != null) {
                    android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.remove(fragment);
                    transaction.commit();
                }

                cameraToneFrame.setVisibility(View.GONE);
                cameraToneFrame.setOnClickListener(null);
            }
        });
        animator.setTarget(cameraToneFrame);
        animator.start();
    }

    private boolean isFlyingSpeedShown() {
        return (flyingSpeedFrame.getVisibility() == View.VISIBLE);
    }

    /**
     * Follows the camera tone pattern for the flying speed panel under the tag "FlyingSpeed". The
     * activity is registered as the fragment's listener, so a choice there reaches onSpeedChanged.
     */
    private void showFlyingSpeed() {
        Animator animator = AnimatorInflater.loadAnimator(this, R.animator.animator_pop_in);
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
        FlyingSpeedLiteFragment fragment = new FlyingSpeedLiteFragment();
        fragment.setListener(this);
        android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.flying_speed_frame, fragment, "FlyingSpeed");
        transaction.commit();
    }

    /**
     * Mirrors hideCameraTone for the flying speed panel and its "FlyingSpeed" fragment.
     */
    private void hideFlyingSpeed() {
        Animator animator = AnimatorInflater.loadAnimator(this, R.animator.animator_pop_out);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                animator.removeAllListeners();

                android.support.v4.app.Fragment fragment = getSupportFragmentManager().findFragmentByTag("FlyingSpeed");
                if (fragment != null) {
                    android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.remove(fragment);
                    transaction.commit();
                }

                flyingSpeedFrame.setVisibility(View.GONE);
                flyingSpeedFrame.setOnClickListener(null);
            }
        });
        animator.setTarget(flyingSpeedFrame);
        animator.start();
    }

    private boolean isEventListShown() {
        return (eventListFrame.getVisibility() == View.VISIBLE);
    }

    /**
     * Opens the full event list only when the bar holds at least two events; with one or none the
     * call does nothing.
     */
    private void showEventList() {
        if (eventBar.getEvents().size() <= 1) {
            return;
        }

        Animator animator = AnimatorInflater.loadAnimator(this, R.animator.animator_top_in);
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
        EventBar.EventListFragment fragment = eventBar.createEventList();
        android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.event_list_frame, fragment, "EventList");
        transaction.commit();
    }

    /**
     * Slides the list out. When the animation ends, it tells the EventBar the list is closed,
     * removes the "EventList" fragment if present and hides the frame.
     */
    private void hideEventList() {
        Animator animator = AnimatorInflater.loadAnimator(this, R.animator.animator_top_out);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                animator.removeAllListeners();

                android.support.v4.app.Fragment fragment = getSupportFragmentManager().findFragmentByTag("EventList");
                eventBar.closeEventList();
                if (fragment != null) {
                    android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.remove(fragment);
                    transaction.commit();
                }

                eventListFrame.setVisibility(View.GONE);
            }
        });
        animator.setTarget(eventListFrame);
        animator.start();
    }

    private void initExtras() {}

    /**
     * With the motor off and confirmation required, a TkoDialog asks first. Otherwise motor off
     * sends target mode 1 at once and motor on sends target mode 2. The confirm branch is tested
     * first, so it wins over the plain motor-off branch.
     */
    private void toggleTakeOff() {// 起飞
        String msg;
        if (device.isTakeoffConfirmRequired() && motorState == motorOff) {
            TkoDialog dialog = new TkoDialog(this);
            dialog.setConfirmListener(takeoffConfirmListener);
            dialog.show();
        } else if (motorState == motorOn) {
            // Each landing tap flips the flag, so a second tap while the motor is still on clears
            // it again.
            if (!landingRequested) {
                landingRequested = true;
            } else {
                landingRequested = false;
            }
            updateTakeoffUI(true);
            setTargetMode(2);
            msg = "20191115---------switchon";
            AppLog.debug("test",msg);
        } else if (motorState == motorOff) {
            setTargetMode(1);
            // motorState is set here before the device reports it, so the button turns to land at
            // once; onMotorStateChanged later overwrites it with the device's value.
            motorState = motorOn;
            updateTakeoffUI(true);
            if(device.isTossSupported()) {
                tossHint.setMotorOn(true);
            }
            msg = "20191115---------switchoff";
            AppLog.debug("test",msg);
        }
    }

    /**
     * OK does what an unconfirmed takeoff does, and also starts the flight logger and flight timer
     * and hands the log to the EventBar. Declining restores the takeoff button.
     */
    private ConfirmDialog.ConfirmListener takeoffConfirmListener = new ConfirmDialog.ConfirmListener() {
        @Override
        public void onConfirmResult(Dialog dialog, boolean ok) {
            if (ok) {
                setTargetMode(1);
                motorState = motorOn;
                updateTakeoffUI(true);
                startLogger();
                if (eventBar != null) {
                    eventBar.setFlightRecord(getLogger());
                }
                startTimer();
            } else {
                updateTakeoffUI(false);
            }
        }
    };

    /**
     * OK marks the motor off, restores the takeoff button, sets flightStage to 100 and resets the
     * toss hint when tossing is supported. Declining changes nothing.
     */
    private ConfirmDialog.ConfirmListener landConfirmListener = new ConfirmDialog.ConfirmListener() {
        @Override
        public void onConfirmResult(Dialog dialog, boolean ok) {
            if (ok) {
                motorState = motorOff;
                updateTakeoffUI(false);
                flightStage = 100;
                if(device.isTossSupported()) {
                    tossHint.reset();
                    tossHint.setMotorOn(false);
                }
            }
        }
    };

    private void vibrateOnce() {
        // A repeat index of -1 tells Vibrator to play the pattern once without looping.
        vibrator.vibrate(VIBRATE_PATTERN, -1);
    }

    /**
     * Shutter action for a video-view tap, chosen by currentMode. Mode 1, the one onModeChanged
     * shows with the record icon, stops or starts a recording; mode 0 takes a snapshot; any other
     * mode does nothing. After a request the view is made unclickable until onRecordToggle,
     * onRecordStopped or onCaptureState restores it, which absorbs double taps.
     */
    private void handleRecordClick(View view) {
        if (currentMode == 1) {
            if (!cameraAllowed) {
                Log.i(TAG, "record operation too frequency");
                AppUtils.showToast(this, recordFlag ? R.string.hint_sdcard_not_detected : R.string.hint_snapshot_too_frequency);
                return;
            }
            if (recording) {
                Log.i(TAG, "click action : stop  record");
                stopRecording();
                view.setClickable(false);
            } else {
                Log.i(TAG, "click action : start record");
                if (!recordBlockedByStorage) {
                    checkStorage();
                    view.setClickable(false);
                } else {
                    // A storage block only logs here; no toast is shown.
                    Log.i(TAG, "storage full, record abort");
                }
            }
        } else if (currentMode == 0) {
            Log.i(TAG, "click action : snapshot");
            if (!snapshotBlockedByStorage) {
              if (!cameraAllowed) {
                    Log.i(TAG, "snapshot operation too frequency");
                    AppUtils.showToast(this, recordFlag ? R.string.hint_sdcard_not_detected : R.string.hint_snapshot_too_frequency);
                    return;
                }
                takeSnapshot();
                view.setClickable(false);
            } else {

                Log.i(TAG, "storage full, snapshot abort");
            }
        }
    }

    @Override
    protected void onPhotoProgress(int complete, int total) {
        Log.e(TAG, "onCaptureStateUpdate :" + complete + " , " + total);
        super.onPhotoProgress(complete, total);
        // Progress is a percentage and needs total above zero. Example: 2 of 5 shots gives 40.
        int progress = (complete * 100) / total;
        camcorderFragment.setProgress(progress);
        // Each shot but the last plays a click here; onCaptureState plays the final one.
        if (complete != total) {
            playSound(soundCameraClick);
        }
    }

    @Override
    protected void loadSounds(SoundPool pool) {
        super.loadSounds(pool);
    }

    /**
     * Gives back the controls takeSnapshot disabled and resets progress to 0. The progress control
     * stays off while storage blocks snapshots, and a failed capture also shows a toast.
     */
    @Override
    protected void onCaptureState(boolean success) {
        super.onCaptureState(success);
        videoView.setClickable(true);
        camcorderFragment.setProgressEnabled(true);
        modeSwitchButton.setEnabled(true);
        if (snapshotBlockedByStorage){
            camcorderFragment.setProgressEnabled(false);
        }
        camcorderFragment.setProgress(0);
        playSound(soundCameraClick);
        if (!success) {
            AppUtils.showToast(this, R.string.rc_capture_failed, 2);
        }
    }

    @Override
    protected void handleRssi(boolean valid, int rssi) {
        super.handleRssi(valid, rssi);
        // An invalid reading leaves the signal level as it was. In debug mode the raw RSSI is
        // shown as the count.
        if (valid) {
            int level = device.getLevelFromRssi(rssi);
            statusBar.setSignalLevel(level);
            statusBar.setCountVisible(config.isDebugMode());
            if (config.isDebugMode()) {
                statusBar.setCount(rssi);
            }
        }
    }

    @Override
    protected void handleBattery(boolean valid, int battery, int batteryCap) {
        super.handleBattery(valid, battery, batteryCap);
        if (valid) {
            // The level depends on whether the motor is on, passed as the discharging flag.
            boolean discharging = (motorState == motorOn);
            int level = device.getLevelFromPercent(battery, discharging, batteryCap);
            statusBar.setBatteryLevel(level);
            statusBar.setPercentVisible(config.isDebugMode());
            if (config.isDebugMode()) {
                statusBar.setPercent((float) batteryCap);
            }
            // The raw battery value goes to the debug text, which initViews hides outside debug
            // mode.
            battDebugInfo.setText(String.valueOf(battery));
        }
    }

    @Override
    protected void handleFreeSpace(boolean valid, long freeSize) {
        super.handleFreeSpace(valid, freeSize);

        if (valid) {
            // Used space is totalSpace minus freeSize. Example: total 100 with 25 free passes 75
            // of 100 to computeLevel.
            statusBar.setStatusLevel(computeLevel(totalSpace - freeSize, totalSpace));
            statusBar.setSizeVisible(config.isDebugMode());
            if (config.isDebugMode()) {
                statusBar.setDataSize(freeSize);
            }
        } else {
            // An invalid reading sets status level 99 and, in debug mode, a data size of -1.
            statusBar.setStatusLevel(99);
            statusBar.setSizeVisible(config.isDebugMode());
            if (config.isDebugMode()) {
                statusBar.setDataSize(-1);
            }
        }
    }

    @Override
    protected void handleStatus(boolean valid, FlightStatus status) {
        super.handleStatus(valid, status);

        // Acts only when the reported flight mode differs from the previous one. The old mode
        // event is replaced by the new text, and none is added when getFlightModeText returns
        // null.
        if (previousFlight != status.flight) {
            if (flightEvent != null) {
                eventBar.removeEvent(flightEvent);
            }
            String flightText = getFlightModeText(status.flight);
            if (flightText != null) {
                flightEvent = new EventBar.Event(flightText, 0);
                eventBar.addEvent(flightEvent);
            }
            // Leaving mode 0 starts the logger and flight timer. Entering mode 0 clears the
            // events, stops both and clears landingRequested.
            if (previousFlight == 0) { // Down, start logger
                startLogger();
                if (eventBar != null) {
                    eventBar.setFlightRecord(getLogger());
                }
                startTimer();
            } else if (status.flight == 0) { // Up, stop logger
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
        Log.i(TAG, "onMotorLockUpdate :" + valid + " motor on:" + motorOnNow);

        // The button is first enabled according to the report's validity, then updateTakeoffUI
        // sets it again from the motor state and takeoffCount. A motor-on report therefore leaves
        // it enabled even when invalid.
        takeOffButton.setEnabled(valid);
        // The device's report replaces any local value, including the optimistic one set by
        // toggleTakeOff.
        motorState = motorOnNow ? motorOn : motorOff;
        updateTakeoffUI(motorOnNow);
        if(device.isTossSupported() && tossHint != null) {
            tossHint.setMotorOn(motorOnNow);
        }
    }

    @Override
    public boolean onPreCheck(View view) {
        // Only the landing button is vetoed, with a hint toast, and only while the motor is off.
        // Every other button passes.
        if (view.equals(landingButton)) {
            if (motorState == motorOff) {
                AppUtils.showToast(this, R.string.rc_landing_disable_hint);
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onRecordToggle(boolean started) {
        super.onRecordToggle(started);
        // The video view and the toggle are usable again whatever the answer. A failed start
        // leaves the toggle unchecked and shows a toast.
        videoView.setClickable(true);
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

    @Override
    protected void onRecordSeconds(boolean status, int second) {
        super.onRecordSeconds(status, second);

        // While recording, the toggle stays checked and shows the elapsed seconds; otherwise it is
        // unchecked and the timer is reset.
        if (status) {
            camcorderFragment.setToggleChecked(true);
            camcorderFragment.setElapsedTime(second);
        } else {
            camcorderFragment.setToggleChecked(false);
            camcorderFragment.resetTimer();
        }
    }

    @Override
    protected void onHeading(int heading) {
        // Heading 1 while the head is not turned sends setHeadForward(0); other values do nothing
        // here.
        if (heading == 1 && !headTurned) {
            setHeadForward(0);
        }
    }

    @Override
    protected void onRecordStopped(boolean success) {
        super.onRecordStopped(success);
        videoView.setClickable(true);
        camcorderFragment.setToggleEnabled(true);
        // A successful stop unchecks the toggle and resets the timer, but disables the toggle
        // again while storage blocks recording. A failed stop puts the toggle back to checked and
        // shows a toast.
        if (success) {
            camcorderFragment.setToggleChecked(false);
            camcorderFragment.resetTimer();
            if (recordBlockedByStorage) {
                camcorderFragment.setToggleEnabled(false);
            }
            playSound(soundRecord);
        } else {
            camcorderFragment.setToggleChecked(true);
            AppUtils.showToast(this, R.string.rc_record_failed, 2);
        }
    }

    @Override
    protected void onModeChanged(boolean valid, int mode) {
        super.onModeChanged(valid, mode);
        // Any answer re-enables the mode switch that onClick disabled, even when the mode is
        // invalid.
        modeSwitchButton.setEnabled(true);
        if (valid) {
            // Mode 1 shows the record icon, hides the tone button and closes the tone panel if it
            // is open. Mode 0 shows the capture icon, resets the camcorder to idle and shows the
            // tone button.
            if (mode == 1) {
                modeSwitchButton.setImageResource(R.drawable.rc_sm_record_port);
                camcorderFragment.showRecording();
                cameraToneButton.setVisibility(View.INVISIBLE);
                if (isCameraToneShown()) {
                    hideCameraTone();
                }
            } else if (mode == 0) {
                modeSwitchButton.setImageResource(R.drawable.rc_sm_capture_port);
                camcorderFragment.resetToIdle();
                cameraToneButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onTof(int state) {
        // A positive state shows the obstacle icon as open; zero or below shows it as closed.
        if (state > 0) {
            tofButton.setImageDrawable(getDrawable(R.drawable.obstacle_icon_open));
        } else {
            tofButton.setImageDrawable(getDrawable(R.drawable.obstacle_icon_close));
        }
    }

    @Override
    protected void onSnapshotStorageLowChanged(boolean low) {
        super.onSnapshotStorageLowChanged(low);
        // Adds or removes the low-storage event and blocks or unblocks snapshots. The removal
        // passes a new Event with the same text and level as the one added.
        if (low) {
            eventBar.addEvent(new EventBar.Event(getString(R.string.rc_sd_card_low_storage), 2));
            camcorderFragment.setProgressEnabled(false);
            snapshotBlockedByStorage = true;
        } else {
            eventBar.removeEvent(new EventBar.Event(getString(R.string.rc_sd_card_low_storage), 2));
            snapshotBlockedByStorage = false;
            camcorderFragment.setProgressEnabled(true);
        }
    }

    @Override
    protected void onLowBatteryChanged(boolean lowBattery, int level) {
        super.onLowBatteryChanged(lowBattery, level);
        EventBar.Event lowBat = new EventBar.Event(getString(R.string.rc_low_battery), 2);
        EventBar.Event critical = new EventBar.Event(getString(R.string.rc_critical_low_battery), 3);

        // Two stages. Level 1 shows the low event and loops the low sound; level 2 shows the
        // critical event and loops the critical sound with 5000 instead of 10000. Each stage first
        // removes the other's event and stops its loop, so only one stage is active. Any other
        // level while low only vibrates.
        if (lowBattery) {
            vibrate(longBeepPattern);
            if (level == 1) {
                eventBar.removeEvent(critical);
                eventBar.addEvent(lowBat);
                stopSoundLoop(soundCriBat);
                playSoundEffect(soundLowBat, 10000, true);
            } else if (level == 2) {
                eventBar.removeEvent(lowBat);
                eventBar.addEvent(critical);
                stopSoundLoop(soundLowBat);
                playSoundEffect(soundCriBat, 5000, true);
            }
        } else {
            stopVibration(longBeepPattern);
            stopSoundLoop(soundLowBat);
            stopSoundLoop(soundCriBat);
            eventBar.removeEvent(lowBat);
            eventBar.removeEvent(critical);
        }
    }

    @Override
    protected void onRemoteRecordChanged(int mode) {
        // 0 stops a running recording; 1 starts one through checkStorage when none is running.
        // Repeating the current state, or any other value, does nothing.
        if (mode == 0) {
            if (recording) {
                stopRecording();
            }
        } else if ((mode == 1) && !recording) {
            checkStorage();
        }
    }

    @Override
    protected void onRecordStorageLowChanged(boolean low) {
        super.onRecordStorageLowChanged(low);

        // Low record storage adds the event, disables the record toggle and sets
        // recordBlockedByStorage.
        if (low) {
            eventBar.addEvent(new EventBar.Event(getString(R.string.rc_sd_card_low_storage), 2));
            camcorderFragment.setToggleEnabled(false);
            recordBlockedByStorage = true;
        } else {
            eventBar.removeEvent(new EventBar.Event(getString(R.string.rc_sd_card_low_storage), 2));
        }
    }

    @Override
    public void onSpeedChanged(int speedMode) {
        // Called from the flying speed panel. The control fragment reloads its settings, and
        // nothing happens without a fragment.
        if (controlFragment != null) {
            controlFragment.loadSettings(this);
        }
    }

    @Override
    protected void onStorageChanged(boolean failed) {
        super.onStorageChanged(failed);

        // A storage failure disables both camcorder controls and the video-view shutter; recovery
        // enables all three.
        if (camcorderFragment != null) {
            camcorderFragment.setProgressEnabled(!failed);
            camcorderFragment.setToggleEnabled(!failed);
        }
        videoView.setClickable(!failed);
    }

    @Override
    protected void onCrashChanged(boolean crashed) {
        super.onCrashChanged(crashed);

        EventBar.Event event = new EventBar.Event(getString(R.string.rc_drone_crashed), 4);
        // A crash counts as a takeoff blocker while it is set.
        adjustTakeoffCount(crashed);
        // On a crash the logger, flight timer and landingRequested are reset, as when the flight
        // mode returns to 0.
        if (crashed) {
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
     * Maps the level to an icon and a stick factor: 1 gives 0.8, 2 gives 1.0 and 3 gives 1.2. Any
     * other level shows the middle icon and leaves speedFactor unchanged, but is still stored in
     * config and speedLevel.
     */
    public void setSpeedLevel(int level) {
        if (level == 1) {
            speedButton.setImageDrawable(getDrawable(R.drawable.speed_slow_icon_pre));
            speedFactor = 0.8f;
        } else if (level == 2) {
            speedButton.setImageDrawable(getDrawable(R.drawable.speed_middle_icon_pre));
            speedFactor = 1.0f;
        } else if (level == 3) {
            speedButton.setImageDrawable(getDrawable(R.drawable.speed_fast_icon_pre));
            speedFactor = 1.2f;
        } else {
            speedButton.setImageDrawable(getDrawable(R.drawable.speed_middle_icon_pre));
        }
        config.setSpeedLevel(level);
        speedLevel = level;
    }

    @Override
    protected void onMagInterferenceChanged(boolean interfered) {
        super.onMagInterferenceChanged(interfered);

        // The event is shown only while interference is reported; it does not block takeoff.
        EventBar.Event magInterfered = new EventBar.Event(getString(R.string.rc_mag_interfered), 3);
        if (interfered) {
            eventBar.addEvent(magInterfered);
        } else {
            eventBar.removeEvent(magInterfered);
        }
    }

    @Override
    public FrameLayout getPreviewLayout() {
        // The preview container is looked up on every call rather than taken from the videoView
        // field.
        return (FrameLayout) findViewById(R.id.video_view);
    }

    @Override
    protected void onInitializingChanged(boolean initializing) {
        super.onInitializingChanged(initializing);

        EventBar.Event calibrate = new EventBar.Event(getString(R.string.rc_drone_initializing), 4);
        // Initialization counts as a takeoff blocker while it lasts.
        adjustTakeoffCount(initializing);
        if (initializing) {
            eventBar.addEvent(calibrate);
        } else {
            eventBar.removeEvent(calibrate);
        }
    }

    /**
     * Binds the layout, fragments and listeners. The control fragment depends on the intent extra
     * single_hand_mode, default 1: 0 adds the selfie fragment, 1 adds the motion fragment. Any
     * other value leaves controlFragment null, so all four stick getters return 0.
     */
    @Override
    protected void initViews() {
        setContentView(R.layout.fly_activity);
        modeSwitchButton = (ImageButton) findViewById(R.id.switch_mode);
        modeSwitchButton.setOnClickListener(this);
        int HandMode = getIntent().getIntExtra("single_hand_mode", 1);
        android.support.v4.app.FragmentTransaction transaction;
        BaseControlFragment fragment;
        String tag;
        if (HandMode == 0) {
            transaction = getSupportFragmentManager().beginTransaction();
            fragment = new SingleHandSelfieFragment();
            tag = "SelfieFragment";
            transaction.add(R.id.control_fragment, fragment, tag);
            transaction.commit();
            controlFragment = fragment;
        } else if (HandMode == 1) {
            transaction = getSupportFragmentManager().beginTransaction();
            fragment = new SingleHandMotionFragment();
            tag = "MotionFragment";
            transaction.add(R.id.control_fragment, fragment, tag);
            transaction.commit();
            controlFragment = fragment;
        }
        tossHint = (TossHintFragment) getSupportFragmentManager().findFragmentById(R.id.toss_hint);
        throwHint = (TossHintFragment) getSupportFragmentManager().findFragmentById(R.id.throw_hint);
        camcorderFragment = (RecordBaseFragment) getSupportFragmentManager().findFragmentById(R.id.camcorder_fragment);
        // The camcorder fragment's controls report to recordListener from here on.
        camcorderFragment.setListener(recordListener);
        takeOffButton = (ImageButton) findViewById(R.id.btn_take_off);
        takeOffButton.setOnClickListener(this);
        recentPhotoButton = (ImageButton) findViewById(R.id.recent_photo);
        recentPhotoButton.setOnClickListener(this);
        record360Button = (ImageButton) findViewById(R.id.btnRecord360);
        camSwitchButton = (ImageButton) findViewById(R.id.btncamswitch);
        tofButton = (ImageButton) findViewById(R.id.btntof);
        speedButton = (ImageButton) findViewById(R.id.btn_speed);
        faceButton = (ImageButton) findViewById(R.id.btnface);
        // faceTrackingEnabled still holds its initial false at this point, so the preview is made
        // visible with the normal face icon.
        if(!faceTrackingEnabled) {
            setPreviewVisible(true);
            faceButton.setImageDrawable(getDrawable(R.drawable.rc_ft_normal));
        } else {
            faceButton.setImageDrawable(getDrawable(R.drawable.rc_ft_disabled));
            setPreviewVisible(false);
        }
        camSwitchButton.setOnClickListener(this);
        tofButton.setOnClickListener(this);
        record360Button.setOnClickListener(this);
        speedButton.setOnClickListener(this);
        faceButton.setOnClickListener(this);

        faceTrackButton = (PreCheckToggleButton) findViewById(R.id.btn_ft);
        faceTrackButton.setOnClickListener(this);
        faceTrackButton.setPreCheckListener(this);

        throwButton = (ImageButton) findViewById(R.id.btn_throw);
        // The throw button uses the touch listener, so a long hold, not a click, starts the throw.
        throwButton.setOnTouchListener(this);

        ((ImageButton) findViewById(R.id.btn_home)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        eventBar = (EventBar) findViewById(R.id.event_bar);
        eventBar.setAnimation(2);
        eventBar.setOnClickListener(this);

        statusBar = (BaseHintFragment) getSupportFragmentManager().findFragmentById(R.id.status_bar);

        landingButton = (PreCheckToggleButton) findViewById(R.id.btn_landing);
        goHomeButton = (PreCheckToggleButton) findViewById(R.id.btn_go_home);

        cameraToneButton = (ImageButton) findViewById(R.id.btn_camera_tone);
        delayHint = (TextView) findViewById(R.id.delay_hint);
        cameraToneFrame = (ViewGroup) findViewById(R.id.camera_tone_frame);
        eventListFrame = (ViewGroup) findViewById(R.id.event_list_frame);
        videoView = (FrameLayout) findViewById(R.id.video_view);

        landingButton.setPreCheckListener(this);
        goHomeButton.setPreCheckListener(this);

        cameraToneButton.setOnClickListener(this);
        videoView.setOnClickListener(this);

        flyingSpeedText = (TextView) findViewById(R.id.flying_speed);
        flyingSpeedText.setOnClickListener(this);
        flyingSpeedFrame = (ViewGroup) findViewById(R.id.flying_speed_frame);

        emergencyStopButton = (Button) findViewById(R.id.btn_emergency_stop);
        emergencyStopButton.setOnClickListener(this);

        battDebugInfo = (TextView) findViewById(R.id.batt_debug_info);
        // Outside debug mode the battery debug text is removed from the layout.
        if (!config.isDebugMode()) {
            battDebugInfo.setVisibility(View.GONE);
        }
        speedLevel = config.getSpeedLevel();
        speedSwitch = (Switch) findViewById(R.id.speedswitch);
        // Checked stores speed level 3 and unchecked stores 2, and the thumb image is swapped.
        // speedFactor and speedLevel are not changed here.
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
        // The listener is already attached, and setChecked fires it only when the state actually
        // changes, so the thumb follows the stored level only if it differs from the layout's
        // initial state.
        if (speedLevel == 3) {
            speedSwitch.setChecked(true);
        } else {
            speedSwitch.setChecked(false);
        }
        VideoOverlayView videoOverlay = (VideoOverlayView) findViewById(R.id.video_overlay);
        // The overlay is put on top of the video view before being handed to the inherited
        // setOverlayView.
        videoOverlay.setZOrderOnTop(true);
        setOverlayView(videoOverlay);
        initExtras();
    }

    @Override
    protected void onGyroCalibrationChanged(boolean required) {
        super.onGyroCalibrationChanged(required);

        EventBar.Event program = new EventBar.Event(getString(R.string.rc_gyro_calibration_required), 4);
        // A required gyro calibration counts as a takeoff blocker until it clears.
        adjustTakeoffCount(required);
        if (required) {
            eventBar.addEvent(program);
        } else {
            eventBar.removeEvent(program);
        }
    }

    @Override
    public float getThrottle() {
        if (controlFragment != null) {
            // The fragment's throttle is scaled, so 0.5 at level 3 gives 0.6. A product of -0.0
            // compares equal to 0.0f and is returned as plain 0.
            float _throttle = controlFragment.getThrottle() * speedFactor;
            if (_throttle == 0.0f) {
                return 0;
            } else {
                return _throttle;
            }
        } else {
            return 0;
        }
    }

    @Override
    protected void onAlarmChanged(boolean alarm) {
        super.onAlarmChanged(alarm);
        // An alarm only counts as a takeoff blocker; it adds no event.
        adjustTakeoffCount(alarm);
    }

    @Override
    public float getYaw() {
        // Zero is returned when no fragment exists or its yaw is 0; otherwise the yaw is scaled by
        // speedFactor.
        if (controlFragment != null && controlFragment.getYaw() != 0.0f) {
            return controlFragment.getYaw() * speedFactor;
        }
        return 0;
    }

    @Override
    protected void onTakingOffChanged(boolean takingOff) {
        super.onTakingOffChanged(takingOff);
        EventBar.Event message = new EventBar.Event(getString(R.string.rc_taking_off), 1);
        // The taking-off event has level 1 and does not block takeoff.
        if (takingOff) {
            eventBar.addEvent(message);
        } else {
            eventBar.removeEvent(message);
        }
    }

    @Override
    public float getPitch() {
        if (controlFragment != null) {
            // Pitch comes from the fragment's roll, negated and scaled, so roll 0.5 at factor 0.8
            // gives -0.4.
            float _pitch = -controlFragment.getRoll() * speedFactor;
            return _pitch;
        } else {
            return 0;
        }
    }

    @Override
    protected void onLandingChanged(boolean landing) {
        super.onLandingChanged(landing);
        EventBar.Event message = new EventBar.Event(getString(R.string.rc_landing), 1);
        // The landing event has level 1 and is shown only while the device reports landing.
        if (landing) {
            eventBar.addEvent(message);
        } else {
            eventBar.removeEvent(message);
        }
    }

    @Override
    public float getRoll() {
        if (controlFragment != null) {
            // Roll comes from the fragment's pitch, negated and scaled, so pitch -0.25 at factor
            // 1.2 gives 0.3.
            float _roll = -controlFragment.getPitch() * speedFactor;
            return _roll;
        } else {
            return 0;
        }
    }

    @Override
    protected void onElevationTooHighChanged(boolean tooHigh) {
        super.onElevationTooHighChanged(tooHigh);

        EventBar.Event event = new EventBar.Event(getString(R.string.rc_elevation_too_high), 4);
        // Excess elevation counts as a takeoff blocker while it lasts.
        adjustTakeoffCount(tooHigh);
        if (tooHigh) {
            eventBar.addEvent(event);
        } else {
            eventBar.removeEvent(event);
        }
    }

    @Override
    protected void onSdCardErrorChanged(boolean failed) {
        super.onSdCardErrorChanged(failed);
        EventBar.Event event = new EventBar.Event(getString(R.string.rc_sd_card_error), 4);

        // A card error only shows an event; it neither blocks takeoff nor changes the camcorder
        // controls.
        if (failed) {
            eventBar.addEvent(event);
        } else {
            eventBar.removeEvent(event);
        }
    }

    @Override
    protected boolean isLandKillEnabled() {
        // landingRequested takes precedence. Otherwise a visible landing button gives its checked
        // state, and one hidden by onDeviceReady gives false.
        if (landingRequested) {
            return true;
        } else if (landingButton.getVisibility() == View.VISIBLE) {
            return landingButton.isChecked();
        } else {
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open tone or speed panel, and the activity leaves only when neither
        // was open. An open event list does not stop Back.
        boolean toneShown = isCameraToneShown();
        if (toneShown) {
            hideCameraTone();
        }
        boolean speedShown = isFlyingSpeedShown();
        if (speedShown) {
            hideFlyingSpeed();
        }

        if (!toneShown && !speedShown) {
            super.onBackPressed();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {}

    @Override
    public void onClick(final View btn) {
        if (btn.equals(takeOffButton)) {
            if (motorState == motorOff) {
                // Error ids 3 and 4 open the gyro calibration prompt, 2 shows a toast, and
                // anything else opens the takeoff slider. With the motor on, the tap goes straight
                // to toggleTakeOff.
                int error = getErrorId();
                if(error == 3 || error == 4) {
                    showGyroCalibrationPrompt();
                }else if (error == 2) {
                    AppUtils.showToast(this, getResources().getString(R.string.rc_unable_to_flight));
                } else {
                    showTakeOffSlider();// 起飞
                }
            } else {
                toggleTakeOff();
            }
        } else if (btn.equals(modeSwitchButton)) {
            if (recording) {
                AppUtils.showToast(this, R.string.rc_exit_recording);
                return;
            }
            // Flips between modes 0 and 1. The switch is disabled until onModeChanged answers, and
            // any other mode throws IllegalStateException.
            if (currentMode == 1) {
                applyPendingMode(0);
            } else if (currentMode == 0) {
                applyPendingMode(1);
            } else {
                throw new IllegalStateException("unexpected mCurrentMode:" + currentMode);
            }
            modeSwitchButton.setEnabled(false);
        } else if (btn.equals(cameraToneButton)) {
            // An open event list is closed first so two panels are not shown together.
            if (isEventListShown()) {
                hideEventList();
            }
            if (!isCameraToneShown()) {
                showCameraTone();
            } else {
                hideCameraTone();
            }
        } else if (btn.equals(videoView)) {
            boolean toneShown = isCameraToneShown();
            if (toneShown) {
                hideCameraTone();
            }

            boolean speedShown = isFlyingSpeedShown();
            if (speedShown) {
                hideFlyingSpeed();
            }

            boolean eventListShown = isEventListShown();
            if (eventListShown) {
                hideEventList();
            }

            // A tap on the video first closes any open panel. It acts as the shutter only when no
            // panel was open and a connection exists.
            if (!(toneShown || speedShown || eventListShown) && connected) {
                handleRecordClick(btn);
            }
        } else if (btn.equals(eventBar)) {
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
        } else if (btn.equals(emergencyStopButton)) {

            // Sends target mode 0 and resets local state without waiting for the device: motor
            // off, head not turned, flightStage 100 and the toss hint cleared.
            setTargetMode(0);
            motorState = motorOff;
            headTurned = false;
            updateTakeoffUI(false);
            flightStage = 100;
            if(device.isTossSupported()) {
                tossHint.reset();
                tossHint.setMotorOn(false);
            }

        } else if (btn.equals(flyingSpeedText)) {
            if (isEventListShown()) {
                hideEventList();
            }
            if (!isFlyingSpeedShown()) {
                showFlyingSpeed();
            } else {
                hideFlyingSpeed();
            }
        } else if (btn.equals(recentPhotoButton)) {

            // The gallery is blocked while recording or with the motor on, but only when
            // connected. Otherwise the main screen opens on the gallery and this activity
            // finishes.
            if (recording && connected) {
                AppUtils.showToast(this, R.string.rc_exit_recording, 2);
                return;
            }
            if (motorState == motorOn && connected) {
                AppUtils.showToast(this, R.string.rc_exit_motor_on, 2);
                return;
            }
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("current_fragment", "Gallery");
            startActivity(intent);
            finish();
        } else if (btn.equals(camSwitchButton)) {
            if (recording) {
                AppUtils.showToast(this, R.string.rc_exit_recording);
                return;
            }

            // The next index alternates, 0 giving 1 and 1 giving 0. It is captured before
            // cameraModeIndex is incremented below.
            final int index = (cameraModeIndex + 1) % 2;
            pausePreview();
            // The waits of 500 ms before and 1000 ms after the switch are posted, so the screen
            // stays live meanwhile.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    deviceLink.sendWithArg(index, SingleHandRCActivity.this);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startPreview();
                        }
                    }, 1000);
                }
            }, 500);
            cameraModeIndex++;
        } else if (btn.equals(tofButton)) {
            // The toast is chosen from the inherited toggle value before toggleObstacleAvoidance
            // changes it.
            AppUtils.showToast(this, toggle == 0 ? R.string.top_open : R.string.top_close);
            toggleObstacleAvoidance();
        } else if (btn.equals(record360Button)) {
            if (recording) {
                AppUtils.showToast(this, R.string.rc_exit_recording);
                return;
            }
            // A 360 video first switches to mode 1 if needed, then is refused with a toast unless
            // the drone is flying.
            if (currentMode != 1) {
                applyPendingMode(1);
            }

            if (!isFlying()) {
                AppUtils.showToast(this, R.string.rc_landing_disable_hint);
                return;
            }
            request360Video();
        } else if (btn.equals(faceTrackButton)) {
            // The face-track toggle sends the same throw-launch request as the throw button,
            // without the flying check.
            requestThrowLaunch();
        } else if (btn.equals(throwButton)) {

                // A throw launch is refused while flying.
                if (isFlying()) {
                    AppUtils.showToast(this, R.string.rc_exit_motor_on);
                    return;
                }
            requestThrowLaunch();
        } else if (btn.equals(speedButton)) {
            // Cycles 1, 2, 3 and back to 1; a stored 0 moves to 1.
            speedLevel++;
            if (speedLevel > 3) {
                speedLevel = 1;
            }
            setSpeedLevel(speedLevel);
        } else if (btn.equals(faceButton)) {
            // Turning tracking on opens the confirm dialog, which may turn it back off. Turning it
            // off hides the preview and restores the normal icon right away.
            faceTrackingEnabled = !faceTrackingEnabled;
            if (faceTrackingEnabled) {
                showFaceTrackConfirm();
            } else {
                setPreviewVisible(false);
                faceButton.setImageDrawable(getDrawable(R.drawable.rc_ft_normal));
            }
            // Passes the new flag on, even when the confirm dialog may still reset it.
            setEnabled(faceTrackingEnabled);
        }

        }

        /**
         * Runs on the Timer thread every 60 ms, not on the UI thread. It calls trackFace only
         * while face tracking is enabled.
         */
        private class FlightStatusTask extends TimerTask {
            @Override
        public void run() {
            if(faceTrackingEnabled) {
                trackFace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // When enabled in config, the RC status check dialog appears as the screen opens.
        if (config.isRcCheckEnabled()) {
            RcCheckDialogHelper.showRcStatus(this, false);
        }

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        timer = new Timer();
        // The first run is immediate, then one every 60 ms until onDestroy cancels the timer.
        timer.schedule(new FlightStatusTask(), 0L, 60L);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops further runs of the face-tracking task.
        timer.cancel();
        // A camera switch still waiting must not reach the released camera link.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A running countdown is cancelled so no capture fires while the screen is paused.
        delayTimer.cancel();
        // The delayed capture is dropped: the capture controls it held come back, as after a
        // capture (progress stays off while storage blocks snapshots).
        if (delayHint.getVisibility() == View.VISIBLE) {
            delayHint.setVisibility(View.INVISIBLE);
            camcorderFragment.setProgressEnabled(!snapshotBlockedByStorage);
            modeSwitchButton.setEnabled(true);
        }
        // Pairs with the registration in onResume, so the receiver is registered only while the
        // screen is resumed.
        unregisterReceiver(doubleTapReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered with an action filter; onReceive checks the action again before acting.
        registerReceiver(doubleTapReceiver, new IntentFilter("com.dalrorio.broadcast.double_tap"));
    }

    // Turns the drone's face (head direction) 180 degrees on a double tap while the motor is on
    private BroadcastReceiver doubleTapReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Double taps are ignored while the motor is off. The emergency stop resets
            // headTurned, so the next turn starts from the forward value.
            if ("com.dalrorio.broadcast.double_tap".equals(action) && (motorState == motorOn)) {
                headTurned = !headTurned;
                setHeadForward(headTurned ? 1 : 0);
                Log.i(TAG, "turn 180 :" + headTurned);
            }
        }
    };

    /**
     * Long-press handling. Every path returns false, so the view's own press handling still runs
     * alongside.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        boolean show = false;
        if (view.equals(takeOffButton)) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    vibrateOnce();
                    touchDownX = event.getX();
                    touchDownY = event.getY();
                    // Any earlier pending message is removed so a new press restarts the 2400 ms
                    // hold.
                    if (uiHandler.hasMessages(1)) {
                        uiHandler.removeMessages(1);
                    }
                    uiHandler.sendEmptyMessageDelayed(1, 2400);
                    if (device.isTossSupported()) {
                        tossHint.getView().bringToFront();
                        tossHint.showHint(motorState == motorOff);
                    } else {
                        // Without toss support the press returns right after posting the vibrate
                        // message, without showing a hint.
                        return false;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    show = false;
                    // A move of more than 50 px on either axis cancels the hold. Example: a 60 px
                    // sideways slide removes the pending message and resets the toss hint.
                    if (Math.abs(event.getX() - touchDownX) > 50) {
                        show = true;
                    }
                    if (Math.abs(event.getY() - touchDownY) > 50) {
                        show = true;
                    }
                    if (show) {
                        if (uiHandler.hasMessages(1)) {
                            uiHandler.removeMessages(1);
                        } else {
                            return false;
                        }

                        if (device.isTossSupported()) {
                            tossHint.reset();
                        } else {
                            return false;
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                   // Releasing before 2400 ms removes the pending message and resets the hint. A
                   // release after it has fired changes nothing.
                   if (uiHandler.hasMessages(1)) {
                        uiHandler.removeMessages(1);
                    } else {
                        return false;
                    }

                    if (device.isTossSupported()) {
                        tossHint.reset();
                    } else {
                        return false;
                    }
                    break;
                default:
                    return false;
            }
        } else if (view.equals(throwButton)) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    vibrateOnce();
                    touchDownX = event.getX();
                    touchDownY = event.getY();
                    // Same hold timing as the takeoff button; when the message fires it starts the
                    // throw through startThrow.
                    if (uiHandler.hasMessages(20)) {
                        uiHandler.removeMessages(20);
                    }
                    uiHandler.sendEmptyMessageDelayed(20, 2400);
                    throwHint.showHint(true);
                    break;
                case MotionEvent.ACTION_MOVE:
                    break;
                case MotionEvent.ACTION_UP:
                    // Releasing early cancels the throw and resets its hint. After the throw has
                    // started the hint is left as it is.
                    if (uiHandler.hasMessages(20)) {
                        Log.w(TAG, "## Cancel Takeoff!");
                        uiHandler.removeMessages(20);
                    } else {
                        return false;
                    }
                    throwHint.reset();
                    break;
                default:
                    return false;
            }
        } else {
            return false;
        }

        return false;
    }

    @Override
    protected void onFirstStatus() {
        super.onFirstStatus();
        // The first status enables the capture controls and the mode switch. The tone button is
        // shown only in mode 0.
        camcorderFragment.setToggleEnabled(true);
        camcorderFragment.setProgressEnabled(true);
        modeSwitchButton.setEnabled(true);
        cameraToneButton.setVisibility((currentMode == 0)?View.VISIBLE:View.INVISIBLE);
    }

    @Override
    protected void onSonarErrorChanged(boolean error) {
        super.onSonarErrorChanged(error);

        EventBar.Event sonarError = new EventBar.Event(getString(R.string.rc_sonar_error), 4);
        if (error) {
            eventBar.addEvent(sonarError);
        } else {
            eventBar.removeEvent(sonarError);
        }
    }

    @Override
    protected void onDeviceReady() {
        super.onDeviceReady();

        // The landing button is enabled only when landing is both supported and ready; otherwise
        // it is made invisible but keeps its space, and isLandKillEnabled then ignores it.
        if (device.isLandingSupported() && device.isLandingReady()) {
            landingButton.setEnabled(true);
        } else {
            landingButton.setVisibility(View.INVISIBLE);
        }

        // Without go-home support the button is hidden; otherwise it is enabled.
        if (!device.isGoHomeSupported()) {
            goHomeButton.setVisibility(View.INVISIBLE);
        } else {
            goHomeButton.setEnabled(true);
        }
    }

    @Override
    protected void onOpticFlowErrorChanged(boolean error) {
        super.onOpticFlowErrorChanged(error);

        EventBar.Event program = new EventBar.Event(getString(R.string.rc_optic_flow_error), 4);
        // An optic-flow error only shows an event; it does not count as a takeoff blocker.
        if (error) {
            eventBar.addEvent(program);
        } else {
            eventBar.removeEvent(program);
        }
    }

    @Override
    protected void cancelRecordTick() {
        // Puts the screen into an idle state: face tracking off, capture, mode, takeoff, landing
        // and go-home controls disabled, signal and battery levels zeroed, feedback stopped and
        // the event bar reset.
        super.cancelRecordTick();
        faceTrackingEnabled = false;
        camcorderFragment.setProgressEnabled(false);
        camcorderFragment.setToggleEnabled(false);
        modeSwitchButton.setEnabled(false);
        takeOffButton.setEnabled(false);
        landingButton.setEnabled(false);
        goHomeButton.setEnabled(false);
        statusBar.setBatteryLevel(0);
        statusBar.setSignalLevel(0);
        stopFeedback();
        eventBar.reset();
    }

    @Override
    protected void onAccelErrorChanged(boolean error) {
        super.onAccelErrorChanged(error);

        EventBar.Event accelError = new EventBar.Event(getString(R.string.rc_accel_error), 4);
        // An accelerometer error counts as a takeoff blocker while it lasts.
        adjustTakeoffCount(error);
        if (error) {
            eventBar.addEvent(accelError);
        } else {
            eventBar.removeEvent(accelError);
        }
    }

    @Override
    protected void onFlightStart() {
        super.onFlightStart();

        // When the drone_face_switch resource is true, the stored drone face flips, 0 becoming 1
        // and any other value becoming 0, and the orientation hint is shown.
        if (getResources().getBoolean(R.bool.drone_face_switch)) {
            if (config.getDroneFace() == 0) {
                config.setDroneFace(1);
            } else {
                config.setDroneFace(0);
            }
            OrientationHintHelper.showOrientationHint(this, false);
        }

        // The control fragment reloads its settings so the new flight starts with the current
        // configuration.
        if (controlFragment != null) {
            controlFragment.loadSettings(this);
        }
    }

    @Override
    protected void onMagErrorChanged(boolean error) {
        super.onMagErrorChanged(error);

        EventBar.Event magError = new EventBar.Event(getString(R.string.rc_mag_error), 4);
        // A magnetometer error counts as a takeoff blocker while it lasts.
        adjustTakeoffCount(error);
        if (error) {
            eventBar.addEvent(magError);
        } else {
            eventBar.removeEvent(magError);
        }
    }

    @Override
    protected void onBaroErrorChanged(boolean baro) {
        super.onBaroErrorChanged(baro);

        EventBar.Event pressure = new EventBar.Event(getString(R.string.rc_baro_error), 4);
        // A barometer error counts as a takeoff blocker while it lasts.
        adjustTakeoffCount(baro);
        if (baro) {
            eventBar.addEvent(pressure);
        } else {
            eventBar.removeEvent(pressure);
        }
    }

    @Override
    protected void onRssiWarning(boolean weak) {
        super.onRssiWarning(weak);

        // A weak signal adds an event, vibrates with the short pattern and loops the weak-signal
        // sound with 3000. Recovery undoes all three.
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

    @Override
    protected void onUnauthorizedChanged(boolean unauthorized) {
        super.onUnauthorizedChanged(unauthorized);
        // Lack of authorization counts as a takeoff blocker while it lasts.
        adjustTakeoffCount(unauthorized);
        if (unauthorized) {
            eventBar.addEvent(new EventBar.Event(getString(R.string.rc_unauthorized), 4));
        } else {
            eventBar.removeEvent(new EventBar.Event(getString(R.string.rc_unauthorized), 4));
        }
    }

    @Override
    protected void onMotorLockChanged(boolean locked) {
        super.onMotorLockChanged(locked);
        // A motor lock only counts as a takeoff blocker; no event is shown.
        adjustTakeoffCount(locked);
    }
}
