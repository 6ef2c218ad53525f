/*
 * Shows a cancelable, untitled dialog with a title, a message, a slide-to-confirm control and a
 * cancel button. Completing the slide reports true to the registered listener. Pressing cancel, or
 * cancelling by back or an outside touch, reports false. Each outcome notifies the listener at
 * most once, because dismiss() does not fire the cancel listener.
 */
package com.melnovio.airduo;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.melnovio.aeeduo.R;
import com.melnovio.widget.SlideView;

public class ConfirmDialog extends Dialog implements DialogInterface.OnCancelListener,
        View.OnClickListener, SlideView.SlideListener {

    /**
     * Three-colour gradient handed to the slider in the constructor.
     */
    private static final int[] sliderColors = new int[] {
            Color.argb(255, 255, 255, 255), Color.argb(255, 225, 225, 225), Color.argb(255, 255, 255, 255),
    };

    private ConfirmListener listener;

    public ConfirmDialog(Context context, int resId, String title, String msg) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(true);

        // A resId of 0 selects the default layout. Any custom layout must still provide the title,
        // message, confirm_slider and cancel_button ids that are looked up below.
        if (resId == 0)
            setContentView(R.layout.rc_confirm_dialog);
        else
            setContentView(resId);

        // A null title or message keeps whatever text the layout defines.
        if (title != null) {
            TextView titleView = (TextView) findViewById(R.id.title);
            titleView.setText(title);
        }

        if (msg != null) {
            TextView msgView = (TextView) findViewById(R.id.message);
            msgView.setText(msg);
        }

        SlideView slider = (SlideView) findViewById(R.id.confirm_slider);
        Button cancelBtn = (Button) findViewById(R.id.cancel_button);

        slider.setColors(null, 0, sliderColors);
        slider.setSlideListener(this);
        cancelBtn.setOnClickListener(this);

        setOnCancelListener(this);
    }

    /**
     * The listener is told before dismiss, so it can still act on the showing dialog.
     */
    @Override
    public void onSlideComplete() {
        if (listener != null)
            listener.onConfirmResult(this, true);
        dismiss();
    }


    /**
     * May be null or left unset, in which case the dialog just closes without reporting.
     */
    public void setConfirmListener(ConfirmListener listener) {
        this.listener = listener;
    }

    /**
     * Runs on back or an outside touch because the dialog is cancelable. It does not dismiss,
     * since cancelling already does.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if (listener != null)
            listener.onConfirmResult(this, false);
    }

    /**
     * The only click source registered is the cancel button, so any click counts as a refusal.
     */
    @Override
    public void onClick(View v) {
        if (listener != null)
            listener.onConfirmResult(this, false);
        dismiss();
    }


    public interface ConfirmListener {
        void onConfirmResult(Dialog dialog, boolean confirmed);
    }
}
