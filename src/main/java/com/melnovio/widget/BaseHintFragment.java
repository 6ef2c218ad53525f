/*
 * Abstract status-panel fragment. A subclass builds the view in createContentView and must assign
 * all nine protected view fields there, or onCreateView throws. After that, the setters write
 * signal, battery, count, percent, size and status values straight into those views, so they may
 * be called only once the view exists.
 */
package com.melnovio.widget;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnovio.util.AppUtils;

public abstract class BaseHintFragment extends Fragment {
  protected ViewGroup signalRow;
  protected TextView countText;
  protected ImageView signalIcon;
  protected ViewGroup batteryRow;
  protected TextView percentText;
  protected ImageView batteryIcon;
  @SuppressWarnings("CanBeFinal")
  protected ViewGroup storageRow;
  protected TextView sizeText;
  protected ImageView statusIcon;

  public BaseHintFragment() {

  }

  @SuppressLint({"DefaultLocale", "SetTextI18n"})
  public void setPercent(float percent) {
    // The cast truncates toward zero, so 87.9 shows "87%" and -0.4 shows "0%".
    percentText.setText(String.valueOf((int)percent) + "%");
  }

  public void setBatteryLevel(int level) {
    batteryIcon.setImageLevel(level);
  }

  public void setDataSize(long bytes) {
    // A negative value means no size is known, so -1 shows "N/A", while 0 goes to the formatter
    // like any other size.
    if (bytes >= 0) {
      sizeText.setText(AppUtils.formatSize(bytes));
    } else {
      sizeText.setText("N/A");
    }
  }

  public void setPercentVisible(boolean visible) {
    // INVISIBLE rather than GONE keeps the text's space, so the row does not shift when it is
    // hidden.
    percentText.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
  }

  public void setSignalLevel(int level) {
    signalIcon.setImageLevel(level);
  }

  public void setCountVisible(boolean visible) {
    countText.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
  }

  public void setCount(int count) {
    countText.setText(String.valueOf(count));
  }

  public void setSizeVisible(boolean visible) {
    sizeText.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
  }

  public void setStatusLevel(int level) {
    statusIcon.setImageLevel(level);
  }


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = createContentView(inflater, container);

    // Checked right after createContentView, so a subclass that leaves any field unset fails here
    // rather than later inside a setter.
    if (signalRow == null || countText == null || signalIcon == null || batteryRow == null
        || percentText == null || batteryIcon == null || storageRow == null || sizeText == null
        || statusIcon == null) {
      throw new IllegalArgumentException("corresponding view should be assigned");
    }
    return rootView;
  }

  protected abstract View createContentView(LayoutInflater inflater, ViewGroup container);
}
