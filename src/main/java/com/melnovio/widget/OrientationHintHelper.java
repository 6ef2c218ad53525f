/*
 * Shows a centered, long toast with an image telling which way the drone faces. It reuses one
 * static toast, so a new hint cancels the previous one instead of queuing behind it.
 */
package com.melnovio.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.melnovio.aeeduo.R;
import com.melnovio.settings.AppSettings;

public class OrientationHintHelper {
    private static Toast toast;

    public static void showOrientationHint(Context context, boolean forEncoder) {
        AppSettings droneSettings = AppSettings.getInstance(context);
        int droneFace;
        // With the drone-face switch resource off, the caller decides: forEncoder true gives 0
        // (forwards image) and false gives 1 (face-me image). Any value other than 0 selects
        // face-me.
        if (context.getResources().getBoolean(R.bool.drone_face_switch)) {
            droneFace = droneSettings.getDroneFace();
        } else {
            droneFace = forEncoder ? 0 : 1;
        }
        if (toast != null) {
            toast.cancel();
        }
        toast = new Toast(context);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        //noinspection ConstantConditions
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.camera_orientation_hint, null);
        ImageView icon = (ImageView) layout.findViewById(R.id.camera_orientation_hint);
        icon.setImageResource(droneFace == 0 ? R.drawable.hint_face_forwards : R.drawable.hint_face_me);

        toast.setView(icon);
        toast.show();
    }
}
