/*
 * Lite-layout variant of the camera mode screen, which binds the same two radio group ids that the
 * base class requires.
 */
package com.melnovio.airduo;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.melnovio.aeeduo.R;

public class CameraModeLiteFragment extends CameraModeBaseFragment {
    @Override
    protected View inflateContent(LayoutInflater inflater, ViewGroup container) {
        // The lite layout must still contain both group ids, or the base onCreateView throws.
        View rootView = inflater.inflate(R.layout.fragment_camera_tone2_lite, container, false);

        continuousShotGroup = (RadioGroup) rootView.findViewById(R.id.camera_continuous_shot_group);
        timeLapseGroup = (RadioGroup) rootView.findViewById(R.id.camera_time_lapse_group);
        return rootView;
    }
}
