/*
 * Confirm dialog with the default layout and the take-off confirmation title and message.
 */
package com.melnovio.airduo;

import android.content.Context;

import com.melnovio.aeeduo.R;

public class TkoDialog extends ConfirmDialog {

    public TkoDialog(Context context) {
        super(context, 0, context.getString(R.string.rc_confirm_tko_title),
                       context.getString(R.string.rc_confirm_tko_msg));
    }
}
