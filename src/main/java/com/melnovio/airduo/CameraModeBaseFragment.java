/*
 * Base for fragments that let the user pick a continuous-shot count and a time-lapse interval,
 * each from a radio group. Subclasses inflate the layout and assign both groups. onCreateView then
 * checks that both exist and selects the buttons that match the stored AppSettings values. After
 * that, each change is mapped back to a number and saved. The settings object comes from onCreate,
 * which the fragment lifecycle runs before onCreateView.
 */
package com.melnovio.airduo;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.melnovio.aeeduo.R;
import com.melnovio.settings.AppSettings;

public abstract class CameraModeBaseFragment extends Fragment implements RadioGroup.OnCheckedChangeListener {

    /**
     * Obtained in onCreate and read in restoreSelections, so it is already set by the time
     * onCreateView runs.
     */
    private AppSettings settings;
    protected RadioGroup continuousShotGroup;
    protected RadioGroup timeLapseGroup;

    /**
     * Must assign both continuousShotGroup and timeLapseGroup before returning. Otherwise
     * onCreateView throws.
     */
    protected abstract View inflateContent(LayoutInflater inflater, ViewGroup container);

    /**
     * The listener is attached before check(), so the check fires onCheckedChanged and writes the
     * mapped value back. A stored count of 4 selects "off" and is saved as 0. Likewise, a stored
     * interval of 7 selects "off" and is saved as 0.
     */
    private void restoreSelections() {
        int mode;
        if (continuousShotGroup != null) {
            continuousShotGroup.setOnCheckedChangeListener(this);
            mode = settings.getContinuousShot();
            switch (mode) {
                case 0:
                    mode = R.id.camera_continuous_shot_off;
                    break;
                case 2:
                    mode = R.id.camera_continuous_shot_2pics;
                    break;
                case 3:
                    mode = R.id.camera_continuous_shot_3pics;
                    break;
                case 5:
                    mode = R.id.camera_continuous_shot_5pics;
                    break;
                default:
                    mode = R.id.camera_continuous_shot_off;
                    break;
            }

            continuousShotGroup.check(mode);
        }

        if (timeLapseGroup != null) {
            timeLapseGroup.setOnCheckedChangeListener(this);
            mode = settings.getTimeLapseInterval();
            if (mode != 0) {
                if (mode == 3) {
                    timeLapseGroup.check(R.id.camera_time_lapse_3sec);
                } else if (mode == 5) {
                    timeLapseGroup.check(R.id.camera_time_lapse_5sec);
                } else if (mode == 10) {
                    timeLapseGroup.check(R.id.camera_time_lapse_10sec);
                } else {
                    timeLapseGroup.check(R.id.camera_time_lapse_off);
                }
            } else {
                timeLapseGroup.check(R.id.camera_time_lapse_off);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = AppSettings.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflateContent(inflater, container);

        // Enforces the subclass contract, which lets restoreSelections and onCheckedChanged rely
        // on both groups.
        if (continuousShotGroup == null || timeLapseGroup == null) {
            throw new IllegalArgumentException("corresponding view should be assigned");
        }

        restoreSelections();
        return rootView;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        int mode;

        // The group is told apart by identity with the two fields, so one listener serves both
        // groups.
        if (group.equals(continuousShotGroup)) {
            mode = 0;
            switch (checkedId) {
                case R.id.camera_continuous_shot_off:
                    mode = 0;
                    break;

                case R.id.camera_continuous_shot_2pics:
                    mode = 2;
                    break;

                case R.id.camera_continuous_shot_3pics:
                    mode = 3;
                    break;

                case R.id.camera_continuous_shot_5pics:
                    mode = 5;
                    break;


                // Any unrecognised button id stores 0, the same value as "off".
                default:
                    mode = 0;
            }

            settings.setContinuousShot(mode);
        } else if (group.equals(timeLapseGroup)) {
            mode = 0;
            switch (checkedId) {
                case R.id.camera_time_lapse_3sec:
                    mode = 3;
                    break;

                case R.id.camera_time_lapse_5sec:
                    mode = 5;
                    break;

                case R.id.camera_time_lapse_10sec:
                    mode = 10;
                    break;

                // Covers the "off" button and unknown ids, so the stored interval is always one of
                // 0, 3, 5 or 10.
                default:
                    mode = 0;
            }

            settings.setTimeLapseInterval(mode);
        }
    }
}
