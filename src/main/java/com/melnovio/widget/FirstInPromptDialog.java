/*
 * Full-screen first-run walkthrough that shows one prompt group at a time. onCreateView inflates
 * the layout, makes the gallery group visible and hooks the button. Each button click in onClick
 * hides the visible group and shows the next, in the order gallery, settings, find-drone, wifi. A
 * click when none of the first three is visible dismisses the dialog.
 */
package com.melnovio.widget;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.melnovio.aeeduo.R;

public class FirstInPromptDialog extends android.support.v4.app.DialogFragment implements View.OnClickListener {

    private ViewGroup galleryGroup;
    private ViewGroup settingsGroup;
    private ViewGroup findDroneGroup;
    private ViewGroup wifiGroup;

    private Button nextButton;

    public FirstInPromptDialog() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.main_first_in_prompt, container, false);
        galleryGroup = (ViewGroup) view.findViewById(R.id.first_in_prompt_gallery_group);
        settingsGroup = (ViewGroup) view.findViewById(R.id.first_in_prompt_settings_group);
        findDroneGroup = (ViewGroup) view.findViewById(R.id.first_in_prompt_find_my_drone_group);
        wifiGroup = (ViewGroup) view.findViewById(R.id.first_in_prompt_wifi_group);

        // Below API 23 the wifi hint text is replaced with a string resource parsed as HTML, so
        // its markup renders as styled text.
        if (Build.VERSION.SDK_INT < 23) {
            TextView hint = (TextView) view.findViewById(R.id.first_in_prompt_wifi_hint);
            String text = getResources().getString(R.string.hint_android_wifi_switch);
            hint.setText(Html.fromHtml(text));
        }

        galleryGroup.setVisibility(View.VISIBLE);

        nextButton = (Button) view.findViewById(R.id.first_in_prompt_button);
        nextButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No frame plus the full-screen style, and not cancelable, so back presses and outside
        // touches cannot skip the walkthrough; only the last step's click dismisses it.
        setStyle(STYLE_NO_FRAME, R.style.FullscreenPromptStyle);
        setCancelable(false);
    }

    @Override
    public void onClick(View v) {
        if (v.equals(nextButton)) {
            // Groups are tested in walkthrough order, so if several were visible the earliest one
            // advances first. Starting with only the gallery shown, the fourth click reaches the
            // else branch and dismisses.
            if (galleryGroup.getVisibility() == View.VISIBLE) {
                galleryGroup.setVisibility(View.INVISIBLE);
                settingsGroup.setVisibility(View.VISIBLE);
            } else if (settingsGroup.getVisibility() == View.VISIBLE) {
                settingsGroup.setVisibility(View.INVISIBLE);
                findDroneGroup.setVisibility(View.VISIBLE);
            }  else if (findDroneGroup.getVisibility() == View.VISIBLE) {
                findDroneGroup.setVisibility(View.INVISIBLE);
                wifiGroup.setVisibility(View.VISIBLE);
            } else {
                if (wifiGroup.getVisibility() == View.VISIBLE) {
                    wifiGroup.setVisibility(View.INVISIBLE);
                }
                dismiss();
            }
        }
    }
}
