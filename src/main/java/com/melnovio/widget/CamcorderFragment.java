package com.melnovio.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.melnovio.aeeduo.R;
import com.melnovio.airduo.RecordBaseFragment;

/**
 * The flight screens' shutter: the progress ring takes photos, the toggle starts and stops a
 * video, the time shows how long it runs.
 */
public class CamcorderFragment extends RecordBaseFragment {

    @Override
    protected View inflateContent(LayoutInflater inflater, ViewGroup container) {
        View root = inflater.inflate(R.layout.fragment_camcorder, container, false);
        progressBar = (NumberCircleProgressBar) root.findViewById(R.id.camcorder_progress);
        toggleButton = (ToggleButton) root.findViewById(R.id.camcorder_toggle);
        timeView = (TextView) root.findViewById(R.id.camcorder_time);
        return root;
    }
}
