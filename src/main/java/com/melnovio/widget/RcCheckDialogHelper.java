/*
 * Builds and shows a modal dialog summarizing the stored remote-control settings: drone face,
 * joystick mode and sensitivity, read from AppSettings and mapped to display strings from array
 * resources. The dialog's checkbox writes the don't-show-again setting at once on each toggle,
 * independent of the OK button.
 */
package com.melnovio.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.melnovio.aeeduo.R;
import com.melnovio.settings.AppSettings;
import com.melnovio.util.DisplayUtils;

public class RcCheckDialogHelper {

    public static void showRcStatus(final Context context, boolean used) {
        final AppSettings droneSettings = AppSettings.getInstance(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View content = inflater.inflate(R.layout.app_rc_status_check, null);
        TextView droneFaceValue = (TextView) content.findViewById(R.id.drone_face_value);
        TextView operateTypeValue = (TextView) content.findViewById(R.id.operate_type_value);
        TextView sensitivityValue = (TextView) content.findViewById(R.id.sensitivity_value);
        CheckBox dontShowAgain = (CheckBox) content.findViewById(R.id.dont_show_again);
        dontShowAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                droneSettings.setDontShowRcCheck(b);
            }
        });

        // When used is false the operate-type label and value are GONE, so that row takes no
        // space.
        if (!used) {
            content.findViewById(R.id.operate_type).setVisibility(View.GONE);
            operateTypeValue.setVisibility(View.GONE);
        }

        String[] droneFaceEntries = context.getResources().getStringArray(R.array.pref_drone_face_entries);
        int droneFace;
        // Without the drone-face switch the index comes from used: true maps to entry 0, false to
        // entry 1.
        if (context.getResources().getBoolean(R.bool.drone_face_switch)) {
            droneFace = droneSettings.getDroneFace();
        } else {
            droneFace = used ? 0 : 1;
        }
        // Indexes are checked only against the array length; with three entries, index 3 is logged
        // and the text keeps whatever the layout set.
        if (droneFace >= droneFaceEntries.length) {
            Log.e("RCCheckDialogHelper", "droneFace index out of boundary :" + droneFace);
        } else {
            droneFaceValue.setText(droneFaceEntries[droneFace]);
        }

        String[] modeEntries = context.getResources().getStringArray(R.array.pref_joystick_mode_entries);
        int index = droneSettings.getJoystickMode();
        if (index >= modeEntries.length) {
            Log.e("RCCheckDialogHelper", "mode index out of boundary :" + index);
        } else {
            operateTypeValue.setText(modeEntries[index]);
        }

        // Flying speed is shown as a raw number with a percent sign, e.g. 50 becomes "50%".
        sensitivityValue.setText(droneSettings.getFlyingSpeed() + "%");

        // Not cancelable, so the dialog closes only through OK.
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setCancelable(false)
                .setTitle(R.string.rc_check_title)
                .setView(content)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .create();
        dialog.show();
        // The window size is set after show(), converting 350 by 370 dp to pixels for the current
        // screen density.
        dialog.getWindow().setLayout(DisplayUtils.dpToPx(context, 350.0F), DisplayUtils.dpToPx(context, 370.0F));
    }
}
