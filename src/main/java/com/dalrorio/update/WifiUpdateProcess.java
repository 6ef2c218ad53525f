/*
 * Drives an upload-based update over Wi-Fi and reports each stage to a UI handler through numbered
 * messages. As a CameraProtocol.Command it receives results. A successful command 6 starts an
 * UploadTask on a new thread, which sends the file over HTTP to a fixed URL and reports message
 * 42. Successes for 29 and 30 post a waiting text as message 46 and arm a 120-second message 41.
 * Command 31 sends a power-off prompt as 47, and failures send 45 with an error code.
 */
package com.dalrorio.update;

import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dalrorio.camera.CameraProtocol;
import com.dalrorio.remote.R;

import java.io.File;
import java.io.IOException;

public class WifiUpdateProcess implements CameraProtocol.Command {
    /**
     * Public and non-final; sendWaitingMessage compares its argument against these to choose the
     * waiting text.
     */
    public static int TYPE_CAMERA = 0;
    public static int TYPE_FC = 1;
    private static final String UPDATE_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/dalrorio/update/";

    private Context appContext;
    private Handler uiHandler;
    /**
     * Set when a waiting message is sent and cleared by stopUpdate or finishWithError; isUpdating
     * reports it, and the upload thread never writes it.
     */
    private boolean updating;
    private String uploadName;
    private UploadTask uploadTask;
    private boolean isFirmwareUpdate;

    public WifiUpdateProcess(Context context, Handler handler) {
        appContext = context;
        uiHandler = handler;
    }

    /**
     * Picks one source in order: an asset name if set, else a raw resource id other than -1, else
     * a file. rawResId must be set to -1 to reach the file branch, since an int field starts at 0.
     * Each path sends message 42 with arg1 1 on success and arg2 carrying restartOnFail. If no
     * source applies, no message is sent.
     */
    class UploadTask implements Runnable {
        int rawResId;
        String assetName;
        File firmwareFile;
        boolean restartOnFail;
        WifiUpdateProcess owner;

        @Override
        public void run() {
            boolean result = false;
            if (assetName != null) {
                HttpUpload.UploadRequest request = new HttpUpload.UploadRequest();
                Log.v("test","2020------WifiUpdateProcess");
                request.url = "http://192.168.1.254/";
                request.header = "Content-Disposition: form-data; name=\"fileupload1\"; filename=\""
                        + owner.uploadName + "\"";
                request.extra = "";

                // A failed open leaves result false, so message 42 still goes out, with arg1 0.
                boolean isOK = false;
                try {
                    request.stream = owner.appContext.getAssets().open(assetName);
                    isOK = true;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                if(isOK){
                    result = HttpUpload.send(request);
                }
                // Built on the upload thread; sendMessage queues it to run on the handler's own
                // thread.
                Message complete = new Message();
                complete.what = 42;
                complete.arg1 = result ? 1 : 0;
                complete.arg2 = restartOnFail ? 1 : 0;
                owner.uiHandler.sendMessage(complete);
            } else {
                if (rawResId != -1) {
                    HttpUpload.UploadRequest request = new HttpUpload.UploadRequest();
                    request.url = "http://192.168.1.254/";
                    request.header = "Content-Disposition: form-data; name=\"fileupload1\"; filename=\""
                            + owner.uploadName + "\"";
                    request.extra = "";

                    boolean readOK = false;
                    try {
                        // openRawResource reports a missing id with the unchecked
                        // Resources.NotFoundException, unlike the asset branch's IOException.
                        request.stream = owner.appContext.getResources().openRawResource(rawResId);
                        readOK = true;
                    } catch (Resources.NotFoundException ex) {
                        ex.printStackTrace();
                    }
                    if (readOK) {
                        result = HttpUpload.send(request);
                    }
                    Message complete = new Message();
                    complete.what = 42;
                    complete.arg1 = result ? 1 : 0;
                    complete.arg2 = restartOnFail ? 1 : 0;
                    owner.uiHandler.sendMessage(complete);
                } else if ((rawResId == -1) && (firmwareFile != null)) {
                    {
                        HttpUpload.UploadRequest request = new HttpUpload.UploadRequest();
                        request.url = "http://192.168.1.254/";
                        request.header = "Content-Disposition: form-data; name=\"fileupload1\"; filename=\""
                                + owner.uploadName + "\"";
                        request.extra = "";

                        // The file goes through HttpUpload's File overload instead of an opened
                        // stream.
                        final Boolean uploadOK = HttpUpload.send(firmwareFile, request);
                        Message complete = new Message();
                        complete.what = 42;
                        complete.arg1 = uploadOK ? 1 : 0;
                        complete.arg2 = restartOnFail ? 1 : 0;
                        owner.uiHandler.sendMessage(complete);
                    }
                }
            }
        }
    }

    /**
     * Clearing the flag and removing any pending 41 first stops the 120-second message from firing
     * after error 45 has been reported.
     */
    private void finishWithError(int errorCode) {
        updating = false;
        uiHandler.removeMessages(41);
        Message msgErr = new Message();
        msgErr.what = 45;
        msgErr.arg1 = errorCode;
        uiHandler.sendMessage(msgErr);
    }

    /**
     * Marks the update active and arms message 41 for 120,000 ms; stopUpdate or an error cancels
     * it. With isFirmwareUpdate true, both types show the same firmware text, and a type matching
     * neither constant sends an empty string.
     */
    private void sendWaitingMessage(int type) {
        String text = "";

        updating = true;
        uiHandler.sendEmptyMessageDelayed(41, 120 * 1000);

        if (type == TYPE_CAMERA) {
            if (isFirmwareUpdate == false) {
                text = appContext.getString(R.string.upd_cam_waiting);
            } else {
                text = appContext.getString(R.string.upd_fw_waiting);
            }
        } else if (type == TYPE_FC) {
            if (isFirmwareUpdate == false) {
                text = appContext.getString(R.string.upd_fc_op_waiting);
            } else {
                text = appContext.getString(R.string.upd_fw_waiting);
            }
        }
        Message msgWaiting = uiHandler.obtainMessage(46, text);
        uiHandler.sendMessage(msgWaiting);
    }

    /**
     * An error code of 0 means normal completion and sends 43. Any other code goes through
     * finishWithError, which repeats the flag and message 41 clean-up.
     */
    public void stopUpdate(int errorCode) {
        updating = false;
        uiHandler.removeMessages(41);
        if (errorCode == 0) {
            uiHandler.sendEmptyMessage(43);
        } else {
            finishWithError(errorCode);
        }
    }

    // a result_code of 100 means the command succeeded
    @Override
    public void onCommandResult(int command_code, int result_code, Object extra_info) {
        // errorCode stays 0 on success, so each case reports an error only when its result was not
        // 100: cases 6 and 29 give 8, case 30 gives 9.
        int errorCode = 0;
        Log.d("WifiUpdateProcess", " @@@@ command_code = " + command_code + ", result_code = " + result_code + ", extra_info = " + extra_info);
        switch (command_code) {
            case 6:
                if (result_code == 100) {
                    // The upload runs on its own thread, so this callback returns at once; the
                    // outcome arrives later as message 42.
                    new Thread(uploadTask).start();
                } else {
                    errorCode = 8;
                }
                if (errorCode != 0) {
                    finishWithError(errorCode);
                }
                break;
            case 29:
                if (result_code == 100) {
                    sendWaitingMessage(TYPE_CAMERA);
                } else {
                    errorCode = 8;
                }
                if (errorCode != 0) {
                    finishWithError(errorCode);
                }
                break;
            case 30:
                if (result_code == 100) {
                    sendWaitingMessage(TYPE_FC);
                } else {
                    errorCode = 9;
                }
                if (errorCode != 0) {
                    finishWithError(errorCode);
                }
                break;
            case 31:
                // Reports to the UI whatever the result, with a different text, and never calls
                // finishWithError or changes updating.
                Message msgPowerOff = null;
                if (result_code == 100) {
                    msgPowerOff = uiHandler.obtainMessage(47, appContext.getString(R.string.upd_power_off_drone));
                } else {
                    msgPowerOff = uiHandler.obtainMessage(47, appContext.getString(R.string.upd_power_off_drone_failed));
                }
                uiHandler.sendMessage(msgPowerOff);
                break;
            // Other command codes are ignored.
            default:
                break;
        }
    }

    public boolean isUpdating() {
        return updating;
    }
}
