/*
 * Inflates the status bar layout and stores its signal, battery and storage rows, icons and value
 * texts in fields inherited from BaseHintFragment.
 */
package com.melnovio.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnovio.aeeduo.R;

/**
 * The flight screens' status bar: signal, battery and SD card levels, with their raw values.
 */
public class StatusBarFragment extends BaseHintFragment {

  @Override
  protected View createContentView(LayoutInflater inflater, ViewGroup container) {
    View root = inflater.inflate(R.layout.fragment_status_bar, container, false);
    signalRow = (ViewGroup) root.findViewById(R.id.status_signal_row);
    signalIcon = (ImageView) root.findViewById(R.id.status_signal_icon);
    // The signal value is kept in countText, the battery value in percentText, and the storage
    // icon and value in statusIcon and sizeText.
    countText = (TextView) root.findViewById(R.id.status_signal_value);
    batteryRow = (ViewGroup) root.findViewById(R.id.status_battery_row);
    batteryIcon = (ImageView) root.findViewById(R.id.status_battery_icon);
    percentText = (TextView) root.findViewById(R.id.status_battery_value);
    storageRow = (ViewGroup) root.findViewById(R.id.status_storage_row);
    statusIcon = (ImageView) root.findViewById(R.id.status_storage_icon);
    sizeText = (TextView) root.findViewById(R.id.status_storage_value);
    return root;
  }
}
