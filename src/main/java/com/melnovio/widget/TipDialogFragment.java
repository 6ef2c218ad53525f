/*
 * Dialog showing one of six tips, chosen entirely by the fragment tag given when it is shown. Each
 * tag maps to a layout and to a fixed value (1, 2, 4, 8, 16 or 32) used as the key for its stored
 * unchecked flag. The checkbox reads that flag when the view is built and writes it back on every
 * change. The action button dismisses the dialog and, for the first three tags only, first starts
 * a remote-control activity.
 */
package com.melnovio.widget;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.melnovio.aeeduo.R;
import com.melnovio.airduo.DualHandsRCActivity;
import com.melnovio.airduo.SingleHandRCActivity;
import com.melnovio.settings.AppSettings;

public class TipDialogFragment extends android.support.v4.app.DialogFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private Button actionButton;
    private CheckBox checkBox;
    private AppSettings droneSettings;

    public TipDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Settings are fetched here because onCreate runs before onCreateView and the checkbox
        // callbacks, which all use them.
        droneSettings = AppSettings.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The title feature must be requested before the dialog's content is set, so this comes
        // first.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = null;
        boolean uncheck = false;
        String tag = getTag();
        // An unrecognized or null tag throws, so callers must use one of the six strings.
        if ("tip_easy_single_hand".equals(tag)) {
            view = inflater.inflate(R.layout.tip_easy_single_hand, container, false);
            uncheck = droneSettings.isTipUnchecked(1);
        } else if ("tip_medium_single_hand".equals(tag)) {
            view = inflater.inflate(R.layout.tip_medium_single_hand, container, false);
            uncheck = droneSettings.isTipUnchecked(2);
        } else if ("tip_expert_dual_hand".equals(tag)) {
            view = inflater.inflate(R.layout.tip_expert_dual_hand, container, false);
            uncheck = droneSettings.isTipUnchecked(4);
        } else if ("tip_dual_hand_motion_mode".equals(tag)) {
            view = inflater.inflate(R.layout.tip_dual_hand_motion_mode, container, false);
            uncheck = droneSettings.isTipUnchecked(8);
        } else if ("tip_dual_hand_joystick_mode".equals(tag)) {
            view = inflater.inflate(R.layout.tip_dual_hand_joystick_mode, container, false);
            uncheck = droneSettings.isTipUnchecked(16);
        } else if ("tip_face_tracking".equals(tag)) {
            view = inflater.inflate(R.layout.tip_face_tracking, container, false);
            uncheck = droneSettings.isTipUnchecked(32);
            actionButton = (Button) view.findViewById(R.id.tip_button);
            actionButton.setOnClickListener(this);
        } else {
            throw new IllegalArgumentException("corresponding view should be assigned");
        }

        checkBox = (CheckBox) view.findViewById(R.id.tip_checked);
        checkBox.setOnCheckedChangeListener(this);
        // Set after the listener is attached. If this changes the checkbox, onCheckedChanged
        // stores the inverse of the new state, which equals the value just read, so the stored
        // flag is unchanged. A checked box means the stored flag is false.
        checkBox.setChecked(!uncheck);
        actionButton = (Button) view.findViewById(R.id.tip_button);
        actionButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.equals(actionButton)) {
            String tag = getTag();
            Intent intent = null;
            // Easy and medium both open the single-hand activity, with mode extra 0 and 1; expert
            // opens the dual-hands activity; other tags start nothing but still dismiss.
            if ("tip_easy_single_hand".equals(tag)) {
                intent = new Intent(getActivity(), SingleHandRCActivity.class);
                intent.putExtra("single_hand_mode", 0);
            } else if ("tip_medium_single_hand".equals(tag)) {
                intent = new Intent(getActivity(), SingleHandRCActivity.class);
                intent.putExtra("single_hand_mode", 1);
            } else if ("tip_expert_dual_hand".equals(tag)) {
                intent = new Intent(getActivity(),DualHandsRCActivity.class);
            } else if ("tip_dual_hand_motion_mode".equals(tag)) {
            } else if ("tip_dual_hand_joystick_mode".equals(tag)) {
            }
            if (intent != null) {
                startActivity(intent);
            }
            dismiss();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The stored flag is the inverse of the box, e.g. unchecking the easy tip stores true
        // under key 1.
        if (buttonView.equals(checkBox)) {
            String tag = getTag();
            if ("tip_easy_single_hand".equals(tag)) {
                droneSettings.setTipUnchecked(1, !isChecked);
            } else if ("tip_medium_single_hand".equals(tag)) {
                droneSettings.setTipUnchecked(2, !isChecked);
            } else if ("tip_expert_dual_hand".equals(tag)) {
                droneSettings.setTipUnchecked(4, !isChecked);
            } else if ("tip_dual_hand_motion_mode".equals(tag)) {
                droneSettings.setTipUnchecked(8, !isChecked);
            } else if ("tip_dual_hand_joystick_mode".equals(tag)) {
                droneSettings.setTipUnchecked(16, !isChecked);
            } else if ("tip_face_tracking".equals(tag)) {
                droneSettings.setTipUnchecked(32, !isChecked);
            }
        }
    }
}
