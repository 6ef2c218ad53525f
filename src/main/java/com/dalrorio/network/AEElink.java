package com.dalrorio.network;

/**
 * Handle for native flight controller calls. It holds no Java state, so every instance behaves the
 * same.
 */
public class AEElink {

    private AEElink()
     {
     }

    public static AEElink instance;

    /**
     *  A static method returns the instance of singleton
     */
    public static AEElink getInstance() {
        // Created on the first call and reused after that.
        if (instance == null) {
            instance = new AEElink();
        }
        return instance;
    }

    /*************************************************************************
    /* Set the IMU Error Calibation Request
    /* */
    public native void SetCalibationRequest(int calibation);

    /*************************************************************************
    /* Create the messaage packet to receive the Hearbeat message Once
    /* initialization is performed
    /* */
    public native void GetHeartMsg(int seq);

    /*************************************************************************
    /* Enable the transmission of various messages to flight controller
    /*number 1: on the transmission 0: suspend the tranmission */
    public native void SetMsgEnable(int id, int onNop);

	public native void enableTOF(int tof_onoff);

    public native void calibationRequest(int type, int argument);

    /** Sets the flight controller's control mode; 32 makes the drone signal where it is. */
    public native int setControlMode(int mode);

}
