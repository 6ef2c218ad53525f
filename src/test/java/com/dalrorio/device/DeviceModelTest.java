/*
 * Checks how DeviceModel picks a device type from the Wi-Fi SSID, and what each type reports:
 * controllers, flags and signal and battery levels. joinWifi fakes the phone's current Wi-Fi
 * connection through Robolectric's WifiManager shadow; DroneRule uses it as well. The prefix that
 * picks the type matches whatever its case and with Android's surrounding quotes, while
 * findModelInfo gave nothing for a lower-case SSID.
 */
package com.dalrorio.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import com.dalrorio.camera.AlternateCameraController;
import com.dalrorio.camera.EnhancedCamera;
import com.dalrorio.camera.NullCameraController;
import com.dalrorio.remote.ElinkControlData;
import com.dalrorio.remote.NullControlData;
import com.dalrorio.remote.ResourceIds;
import java.net.InetAddress;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class DeviceModelTest {

    /** Joins the phone to a Wi-Fi network, as the host does. */
    public static void joinWifi(String ssid) {
        Application app = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        info.setInetAddress(InetAddress.getLoopbackAddress());
        info.setNetworkId(1);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);
    }

    @Test
    public void joinedNetworkGivesTheModelItsImageControllerAndSender() {
        joinWifi("AirDuo_1234");
        Application app = RuntimeEnvironment.getApplication();
        DeviceModel model = DeviceModel.fromContext(app);
        assertTrue(model instanceof SelfieDevice);
        assertEquals("AirDuo_1234", model.getSsid());
        // An AirDuo is a selfie device in mode 0 that supports toss, uses the
        // AlternateCameraController singleton and sends through Elink control data.
        assertEquals(0, model.getMode());
        assertTrue(model.isTossSupported());
        assertSame(AlternateCameraController.getInstance(), model.getCameraController());
        assertTrue(model.getControlData() instanceof ElinkControlData);
        DeviceModel.ModelInfo info = DeviceModel.findModelInfo(app);
        assertEquals("AirDuo", info.displayName);
        assertEquals(ResourceIds.Drawables.airduo, info.imageRes);
    }

    @Test
    public void prefixMatchesWhateverItsCaseButTheInfoLookupIsExact() {
        // The quotes Android puts around an SSID and lower case still select a selfie device.
        assertTrue(DeviceModel.fromSsid("\"es-more_77\"") instanceof SelfieDevice);
        assertTrue(DeviceModel.fromSsid("ES-Fun_1") instanceof FunDevice);
        assertTrue(DeviceModel.fromSsid("UAV_1").isTakeoffConfirmRequired());
        assertSame(EnhancedCamera.getInstance(), DeviceModel.fromSsid("ES-Fun_1").getCameraController());
        joinWifi("es-more_77");
        // The lower-case SSID finds no model info, while "AIRDUO_5" does, and its display name
        // comes back as "AIRDUO".
        assertNull(DeviceModel.findModelInfo(RuntimeEnvironment.getApplication()));
        joinWifi("AIRDUO_5");
        assertEquals("AIRDUO", DeviceModel.findModelInfo(RuntimeEnvironment.getApplication()).displayName);
    }

    @Test
    public void unknownNetworksGiveAnUnknownDeviceWithNullControllers() {
        DeviceModel noPrefix = DeviceModel.fromSsid("HomeWifi");
        assertTrue(noPrefix instanceof UnknownDevice);
        // The prefix must start the SSID: "_AirDuo" is unknown.
        assertTrue(DeviceModel.fromSsid("_AirDuo") instanceof UnknownDevice);
        DeviceModel other = DeviceModel.fromSsid("Cafe_Guest");
        // Every unknown SSID yields the same instance, which has a null SSID and null controllers.
        // A null SSID is accepted.
        assertSame(other, DeviceModel.fromSsid("Shop_1"));
        assertNull(other.getSsid());
        assertTrue(other.getCameraController() instanceof NullCameraController);
        assertTrue(other.getControlData() instanceof NullControlData);
        assertTrue(DeviceModel.fromSsid(null) instanceof UnknownDevice);
    }

    @Test
    public void levelThresholds() {
        DeviceModel selfie = new SelfieDevice();
        // For a selfie device, -49 dBm gives level 5 and -50 gives 4, so the step lies between
        // them. -75 gives 2 and -90 gives 0.
        assertEquals(5, selfie.getLevelFromRssi(-49));
        assertEquals(4, selfie.getLevelFromRssi(-50));
        assertEquals(2, selfie.getLevelFromRssi(-75));
        assertEquals(0, selfie.getLevelFromRssi(-90));
        // A signal counts as weak from -79 dBm down; -78 is not weak.
        assertTrue(selfie.isWeakSignal(-79));
        assertFalse(selfie.isWeakSignal(-78));
        // With 0 and false as the first arguments, 80 % battery gives level 6, 15 % gives 2 and 1
        // % gives 0.
        assertEquals(6, selfie.getLevelFromPercent(0, false, 80));
        assertEquals(2, selfie.getLevelFromPercent(0, false, 15));
        assertEquals(0, selfie.getLevelFromPercent(0, false, 1));
        // Warnings start at 20 %: 21 gives 0, 20 gives 1 and 10 gives 2.
        assertEquals(0, selfie.getWarnLevel(0, false, 21));
        assertEquals(1, selfie.getWarnLevel(0, false, 20));
        assertEquals(2, selfie.getWarnLevel(0, false, 10));
        DeviceModel fun = new FunDevice();
        // A fun device uses other thresholds: -59 dBm gives 3 and 15 % gives 1. An unknown device
        // gives 0 even at -30 dBm.
        assertEquals(3, fun.getLevelFromRssi(-59));
        assertEquals(1, fun.getLevelFromPercent(0, false, 15));
        assertEquals(0, new UnknownDevice().getLevelFromRssi(-30));
    }
}
