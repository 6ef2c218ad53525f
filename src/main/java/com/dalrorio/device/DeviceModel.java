/*
 * Maps the Wi-Fi network name the phone is joined to onto a device model object, which says what
 * the connected device can do and which camera controller and control-data object to use.
 * fromContext reads the SSID from WifiManager and passes it to fromSsid. fromSsid strips quotes,
 * takes the text before the first underscore and looks it up in MODELS, and the matched entry's
 * factory builds the model. Each factory keeps a single instance, so every lookup through the same
 * factory returns the same object, and the ssid written last is seen by every holder. Subclasses
 * set the capability fields in their constructors and supply the signal and battery level
 * mappings.
 */
package com.dalrorio.device;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.dalrorio.camera.CameraFactory;
import com.dalrorio.remote.ControlDataFactory;
import com.dalrorio.remote.ResourceIds;
import com.dalrorio.remote.SendControlData;

import java.util.HashMap;

public abstract class DeviceModel {
	/**
	 * Table entry that pairs a display name, numeric id and image resource with the factory that
	 * builds the model. factory is package-private, so only code in this package, such as
	 * fromSsid, calls it.
	 */
	public static class ModelInfo {
		public String displayName;
		public int modelId;
		public int imageRes;

		ModelFactory factory;
        
        public ModelInfo(int id, String name, int imgResId, ModelFactory modelFactory) {
        	displayName = name;
        	imageRes = imgResId;
        	factory = modelFactory;
        	modelId = id;
        	
        }
    }

	interface ModelFactory {
		DeviceModel create();
	}

	/**
	 * Every factory here works the same way: the first call creates the model and every later call
	 * returns that same object.
	 */
	private static ModelFactory genericFactory = new ModelFactory() {
		private DeviceModel instance = null;
		@Override
		public DeviceModel create() {
			if (instance == null) instance = new GenericDevice();
			return instance;
		}
	};

	private static ModelFactory basicFactory = new ModelFactory() {
		private DeviceModel instance = null;
		@Override
		public DeviceModel create() {
			if (instance == null) instance = new BasicDevice();
			return instance;
		}
	};

	private static ModelFactory selfieFactory = new ModelFactory() {
		private DeviceModel instance = null;
		@Override
		public DeviceModel create() {
			if (instance == null) instance = new SelfieDevice();
			return instance;
		}
	};

	private static ModelFactory funFactory = new ModelFactory() {
		private DeviceModel instance = null;
		@Override
		public DeviceModel create() {
			if (instance == null) instance = new FunDevice();
			return instance;
		}
	};

	private static ModelFactory defaultFactory = new ModelFactory() {
		private DeviceModel instance = null;
		@Override
		public DeviceModel create() {
			if (instance == null) instance = new EmulatedDevice();
			return instance;
		}
	};
	
	/**
	 * Keys are SSID prefixes. Several keys share selfieFactory or funFactory, so different
	 * prefixes served by one factory yield one shared object.
	 */
	private static final HashMap<String, ModelInfo> MODELS = new HashMap<String, ModelInfo>();
	static {
		MODELS.put("ES-More", new ModelInfo(0, "Elan Selfie More", ResourceIds.Drawables.img_esmore, selfieFactory));
		MODELS.put("ES-Ultra", new ModelInfo(1, "Elan Selfie Ultra", ResourceIds.Drawables.img_esultra, defaultFactory));
		MODELS.put("ES-Fun", new ModelInfo(2, "Elan Selfie Fun", ResourceIds.Drawables.img_esfun, funFactory));
		MODELS.put("AirSelfie2", new ModelInfo(3, "AirSelfie2", ResourceIds.Drawables.img_airselfie2, selfieFactory));
		MODELS.put("UAV", new ModelInfo(4, "FERRY", ResourceIds.Drawables.img_esfun, funFactory));
		MODELS.put("ES-Fun2", new ModelInfo(5, "Elan Selfie Fun2", ResourceIds.Drawables.img_esfun, funFactory));
		MODELS.put("AIRDUO", new ModelInfo(6, "AIRDUO", ResourceIds.Drawables.airduo, selfieFactory));
		MODELS.put("AirDuo", new ModelInfo(7, "AirDuo", ResourceIds.Drawables.airduo, selfieFactory));
	}

	/**
	 * A null context leaves ssid null, which fromSsid turns into a new UnknownDevice.
	 */
	public static DeviceModel fromContext(Context context) {
		String ssid = null;
		if (context != null) {
			final WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			final WifiInfo wifiInfo = manager.getConnectionInfo();
			ssid = wifiInfo.getSSID();
		}
		return fromSsid(ssid);
	}

	/**
	 * Shared UnknownDevice for SSIDs that have an underscore but an unlisted prefix. A missing or
	 * leading underscore instead yields a fresh UnknownDevice on each call.
	 */
	private static DeviceModel fallbackModel;

	public static DeviceModel fromSsid(String ssid) {
		// idx stays 0 for a null ssid, indexOf gives -1 with no underscore and 0 when the name
		// starts with one, so all three cases fail the idx <= 0 check.
		int idx = 0;
		if (ssid != null) {
			ssid = ssid.replaceAll("\"", "").trim();
			idx = ssid.indexOf('_');
		}
		// Unknown model
		if (idx <= 0) return new UnknownDevice();

		// The prefix matches a key whatever its case. Example: "\"es-more_1234\"" gives "ES-More".
		String prefix = ssid.substring(0, idx);
		ModelInfo modelInfo = null;
		// Every key is compared and a later match replaces an earlier one. Two keys differ only in
		// case, but both map to selfieFactory, so the result is the same object either way.
		for (String key : MODELS.keySet()) {
			if (key.equalsIgnoreCase(prefix)) modelInfo = MODELS.get(key);
		}
		if (modelInfo == null) { // Default model
			if (fallbackModel == null) {
				fallbackModel = new UnknownDevice();
			}
			return fallbackModel;
		}

		DeviceModel model = modelInfo.factory.create();
		// The cleaned SSID, without quotes, is written onto the shared instance.
		model.ssid = ssid;

		return model;
	}

	/**
	 * Order follows HashMap iteration, not modelId or insertion order.
	 */
	public static ModelInfo[] getAllModels() {
		ModelInfo[] infos = new ModelInfo[MODELS.size()];
		Object[] objects = MODELS.values().toArray();
		for (int i = 0; i < infos.length; i++) {
			infos[i] = (ModelInfo) objects[i];
		}
		return infos;
	}

	/**
	 * Cleans the SSID the same way as fromSsid, but this lookup is case-sensitive and returns null
	 * for an unlisted prefix instead of a fallback model.
	 */
	public static ModelInfo findModelInfo(Context context) {
		String ssid = null;
		if (context != null) {
			final WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			final WifiInfo wifiInfo = manager.getConnectionInfo();
			ssid = wifiInfo.getSSID();
		}

		int idx = 0;
		// Replace double quote
		if (ssid != null) {
			ssid = ssid.replaceAll("\"", "").trim();
			idx = ssid.indexOf('_');
		}
		if (idx <= 0) {
			return null;
		}

		String prefix = ssid.substring(0, idx);
		return MODELS.get(prefix);
	}

	/*
     *  -----变量定义-----
	 */
    protected String ssid;
    /**
     * Defaults for a plain model. Each subclass constructor overrides the subset it needs before
     * the object is handed out.
     */
    protected int typeId = 1;
    protected int levelCount = 3;
    protected int mode = 1;
    protected boolean needsLink = false;
    protected boolean emulated = false;
    protected boolean wifiOnly = false;
    protected boolean ftpEnabled = false;
    protected boolean rebooting = false;
    protected boolean connected = false;

	protected boolean showBattery = true;
	protected boolean hidden = false;

	protected boolean previewEnabled = true;
	protected boolean recordingAllowed = false;
	protected boolean photoAllowed = false;
	protected boolean videoAllowed = false;
	protected boolean hasHdr = false;

	protected boolean showStorage = true;
	protected boolean showGps = true;
	protected boolean sdCardPresent = false;
	protected boolean liveView = false;
	protected boolean flash = false;

	protected boolean lowBattery = false;

	protected boolean tossSupported = false;
	protected boolean takeoffConfirmRequired = false;
	protected boolean landingSupported = true;
	protected boolean landingReady = true;
	protected boolean goHomeSupported = false;
	protected boolean flightInfoSupported = false;

	/**
	 * Subclasses map a raw RSSI reading or a battery percentage onto display levels. The base
	 * class gives no default.
	 */
	public abstract int getLevelFromRssi(int rssi);
    public abstract int getLevelFromPercent(int batteryWarnType, boolean lowBattery, int percent);
    public abstract int getWarnLevel(int batteryWarnType, boolean lowBattery, int percent);
    public abstract boolean isWeakSignal(int rssi);

	public boolean isConnected() {
		return connected;
	}

	public int getMode() {
		return mode;
	}

	public String getSsid() {
		return ssid;
	}

	public boolean isPreviewEnabled() {
		return previewEnabled;
	}

	public boolean isRecordingAllowed() {
		return recordingAllowed;
	}

	public boolean isPhotoAllowed() {
		return photoAllowed;
	}

	public boolean isVideoAllowed() {
		return videoAllowed;
	}

	public boolean isHasHdr() {
		return hasHdr;
	}

	public boolean isShowStorage() {
		return showStorage;
	}

	public boolean isShowGps() {
		return showGps;
	}

	public boolean isSdCardPresent() {
		return sdCardPresent;
	}

	public boolean isNeedsLink() {
		return needsLink;
	}

	public boolean isLiveView() {
		return liveView;
	}

	/** Throw launch. */
	public boolean isTossSupported() {
		return tossSupported;
	}

	public boolean isTakeoffConfirmRequired() {
		return takeoffConfirmRequired;
	}

	public boolean isLandingSupported() {
		return landingSupported;
	}

	/** Auto landing. */
	public boolean isLandingReady() {
		return landingReady;
	}

	public boolean isGoHomeSupported() {
		return goHomeSupported;
	}

	public boolean supportsFlightInfo() {
		return flightInfoSupported;
	}

	/**
	 * Default controller and control data. SelfieDevice and UnknownDevice override both with their
	 * own codes.
	 */
	public CameraFactory.CameraController getCameraController() {
		return CameraFactory.getController(100);
	}

	public SendControlData getControlData() {
		return ControlDataFactory.getControlData(1);
	}
}
