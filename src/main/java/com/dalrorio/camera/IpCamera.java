package com.dalrorio.camera;

/**
 * Camera client of type 101: the same client as WifiCamera.
 */
public class IpCamera extends WifiCamera {
}
