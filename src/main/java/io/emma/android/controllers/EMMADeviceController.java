/*
 * Builds one EMMADevice describing this device and obtains the device identifier the SDK reports.
 * The constructor picks a DeviceType from the services present, then fills the device from stored
 * IDs, Build fields and stored software info. obtainDeviceId either reuses a stored advertising ID
 * or starts a FetchDeviceIds thread. That thread asks the Google or HMS advertising client, falls
 * back to an MD5 hash of hardware values, persists the ID and its type, and notifies
 * EMMAController. Location updates land in currentDevice and feed addDeviceInfoKeys, while user
 * info is a JSON string in the data controller that addDataToUserInfo merges into.
 */
package io.emma.android.controllers;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.emma.android.interfaces.EMMADeviceIdListener;
import io.emma.android.interfaces.EMMADeviceInfoUpdated;
import io.emma.android.interfaces.EMMAUserInfoInterface;
import io.emma.android.interfaces.EMMAUserLocationChangedInterface;
import io.emma.android.model.internal.EMMADevice;
import io.emma.android.model.internal.EMMAFirmwareInfo;
import io.emma.android.model.internal.EMMALocationPrecision;
import io.emma.android.model.internal.EMMASoftwareInfo;
import io.emma.android.model.internal.EMMAUserLocationInfo;
import io.emma.android.utils.EMMALog;
import io.emma.android.utils.EMMAUtils;

import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class EMMADeviceController extends EMMABaseController implements EMMAUserLocationChangedInterface, EMMADeviceInfoUpdated {

	/**
	 * Sentinel compared against stored and fetched IDs; a match is treated as having no usable
	 * advertising ID.
	 */
	private static final UUID ZERO_UUID = new UUID(0, 0);
	private EMMALocationController locationController;
	private EMMADevice currentDevice;
	private DeviceType deviceType;
	/**
	 * Set only when getDeviceId runs before a UDID exists, and never cleared, so each later
	 * onDeviceInfoUpdated calls it again.
	 */
	private EMMADeviceIdListener deviceIdListener;

	public EMMADeviceController(EMMAController emmaController) {
		super(emmaController);
		locationController = new EMMALocationController(emmaController);
		currentDevice = new EMMADevice();
		// Must be set here, because obtainDeviceId hands this value to each FetchDeviceIds it
		// creates.
		deviceType = getDeviceType();
		// Fills currentDevice with whatever IDs are stored now; onDeviceInfoUpdated repeats this
		// once a new ID is known.
		getDeviceData();
	}

	/**
	 * Returns the device unique ID of the current device
	 *
	 * @return the device ID
	 */
	public String getUDID() {
		return getDataController().getUDID();
	}

	public String getUdidType() {
		return getDataController().getUdidType();
	}

	public String getAndroidDeviceId() {
		// The Undefined default means nothing is cached yet, so the secure setting is read only
		// until a value is stored under eMMa_DeviceID.
		String androidDeviceID = getDataController().getStringValueFromKey("eMMa_DeviceID", "Undefined");
		if (androidDeviceID.equals("Undefined")) {
			androidDeviceID =
					Settings.Secure.getString(getEMMAController().getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

			// Known shared Android ID value, fall back to the UDID
			if (androidDeviceID == null || "9774d56d682e549c".equals(androidDeviceID)) {
				androidDeviceID = getUDID();
			}
			// Whichever value was chosen is cached, so later calls return it without rereading the
			// setting.
			getEMMAController().getDataController().commitValueToKey("eMMa_DeviceID", androidDeviceID);
		}
		return androidDeviceID;
	}

	/**
	 * Returns the current device model
	 *
	 * @return the device model
	 */
	public String getModel() {
		String model = Build.MODEL;

		return model == null ? "Undefined" : model;
	}

	/**
	 * Fills all the properties of the EMMADevice
	 */
	private void getDeviceData() {
		// Each setter reads the data controller at call time, so calling this again after the
		// stored IDs change refreshes the device.
		currentDevice.setUUID(getUDID());
		currentDevice.setUidType(getUdidType());
		currentDevice.setDeviceId(getAndroidDeviceId());
		currentDevice.setModel(getModel());

		// Firmware info is rebuilt from Build on every call, while software info comes from the
		// data controller.
		EMMAFirmwareInfo firmwareInfo = new EMMAFirmwareInfo(getOSVersion(), getOsBuild());
		EMMASoftwareInfo softwareInfo = getEMMAController().getDataController().getSoftwareInfo();

		currentDevice.setFirmwareInfo(firmwareInfo);
		currentDevice.setSoftwareInfo(softwareInfo);
	}

	/**
	 * Returns the OS version
	 *
	 * @return the OS version
	 */
	private String getOSVersion() {
		String osVersion = Build.VERSION.RELEASE;

		// A null or empty release gives Android undefined instead of a bare prefix; for example,
		// release 13 gives Android 13.
		if (osVersion != null && !osVersion.isEmpty()) {
			return "Android " + osVersion;
		}

		return "Android undefined";
	}

	/**
	 * Returns the OS build
	 *
	 * @return the OS build
	 */
	private String getOsBuild() {
		return Build.ID;
	}

	/**
	 * Returns the current device info in the EMMADevice object
	 *
	 * @return the current EMMADevice object
	 */
	public EMMADevice getCurrentDevice() {
		return currentDevice;
	}

	/**
	 * Tracks the current device localisation with an expected level of precision
	 *
	 * @param precision the level of precision in which to track the device's localisation
	 */
	public void trackLocation(EMMALocationPrecision precision) {
		locationController.startTrackingLocation(precision);
		// Registers this controller so later location updates reach currentDevice through
		// userLocationChangedListener.
		locationController.setUserLocationUpdatedCallback(this);
	}

	public void stopTrackLocation() {
		locationController.stopTrackingLocation();
	}

	/**
	 * Try to start tracking location with permissions
	 */
	public void startTrackingLocationWithPermissions() {
		locationController.startTrackingLocationWithPermission();
	}

	/**
	 * Callback when the user location has changed
	 *
	 * @param userLocationInfo information about the user localisation
	 */
	@Override
	public void userLocationChangedListener(EMMAUserLocationInfo userLocationInfo) {
		EMMADevice currentDevice = getCurrentDevice();
		// Replaces any previous location; addDeviceInfoKeys reads it when request parameters are
		// built.
		currentDevice.setLocationInfo(userLocationInfo);
	}

	@Override
	public void onDeviceInfoUpdated() {
		// Hands the UDID to a listener left waiting by getDeviceId, then refreshes currentDevice
		// so it carries the new ID and type.
		String udid = getUDID();

		if (deviceIdListener != null) {
			this.deviceIdListener.onObtained(udid);
		}

		getDeviceData();
	}

	public String generateRandomUUID(Context context) {
		String androidId = null;
		String serial = null;
		String macAddress = null;
		final Context ctx = context;
		try {
			// Builds a digit string from the prefix 35 followed by each Build field's length mod
			// 10; for example, a BOARD of length 12 adds the digit 2. If this throws, serial stays
			// null, and string concatenation turns it into the text null.
			serial = "35" + Build.BOARD.length() % 10 + Build.BRAND.length() % 10 + Build.CPU_ABI.length() % 10 + Build.DEVICE.length() % 10 + Build.DISPLAY.length() % 10 + Build.HOST.length() % 10 + Build.ID.length() % 10 + Build.MANUFACTURER.length() % 10 + Build.MODEL.length() % 10 + Build.PRODUCT.length() % 10 + Build.TAGS.length() % 10 + Build.TYPE.length() % 10 + Build.USER.length() % 10;
		} catch (Exception e) {
			EMMALog.e(e.getMessage());
		}
		try {
			// Each source has its own try, so a failure in one still lets the others contribute to
			// the hash.
			androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);

		} catch (Exception e) {
			EMMALog.e(e.getMessage());
		}
		try {
			WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
			macAddress = wm.getConnectionInfo().getMacAddress();
		} catch (Exception e) {
			EMMALog.e(e.getMessage());
		}

		// The same Build values, Android ID and MAC always produce the same 32-character
		// upper-case hex ID.
		return md5(serial + androidId + macAddress);
	}

	/**
	 * Returns the MD5 digest as upper-case hex with two characters per byte.
	 */
	private String md5(String uuid) {
		MessageDigest md5 = null;

		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			EMMALog.e(e);
		}

		// Hashes the string's bytes in the platform default charset.
		md5.update(uuid.getBytes(), 0, uuid.length());
		byte[] md5sum = md5.digest();
		StringBuffer hexString = new StringBuffer();
		for (int i = 0; i < md5sum.length; i++) {
			int byteValue = md5sum[i] & 0xff;
			// Pads bytes below 0x10; for example, 0x0A becomes 0a rather than a, which keeps the
			// 16-byte digest at 32 characters.
			if (byteValue <= 0xF) hexString.append("0");
			hexString.append(Integer.toHexString(byteValue));
		}

		String udid = hexString.toString();

		return udid.toUpperCase();
	}

	/**
	 * Adds only the location fields that are present, keyed by the server names from
	 * EMMAKeysController, and leaves the map unchanged when there is no location info. Latitude
	 * and longitude are added as strings.
	 */
	public void addDeviceInfoKeys(Map<String, Object> dic) {
		if (currentDevice != null && currentDevice.getLocationInfo() != null) {
			if (currentDevice.getLocationInfo().getLocation() != null) {
				dic.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.LATITUDE), String.valueOf(currentDevice.getLocationInfo().getLocation().getLatitude()));
				dic.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.LONGITUDE), String.valueOf(currentDevice.getLocationInfo().getLocation().getLongitude()));
			}
			if (currentDevice.getLocationInfo().getCity() != null) {
				dic.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.CITY), currentDevice.getLocationInfo().getCity());
			}
			if (currentDevice.getLocationInfo().getCountry() != null) {
				dic.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.COUNTRY), currentDevice.getLocationInfo().getCountry());
			}
			if (currentDevice.getLocationInfo().getState() != null) {
				dic.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.STATE), currentDevice.getLocationInfo().getState());
			}
		}
	}

	public void getUserInfo() {
		JSONObject ret = new JSONObject();
		try {
			// If parsing throws JSONException, ret stays an empty object, so the callback still
			// receives a JSONObject.
			ret = new JSONObject(this.getEMMAController().getDataController().getInternalUserInfo());
		} catch (JSONException e) { }

		Context context = this.getEMMAController().getCurrentActivity();
		// Only the current activity can receive the info, and only if it implements
		// EMMAUserInfoInterface; otherwise the call just logs.
		if (context instanceof EMMAUserInfoInterface) {
			((EMMAUserInfoInterface) context).OnGetUserInfo(ret);
		} else {
			EMMALog.d("getUserInfo: context is not an EMMAUserInfoInterface!");
		}
	}

	/**
	 * Synchronized so concurrent read-merge-save cycles on this instance do not lose each other's
	 * keys. Incoming keys overwrite stored ones; for example, stored {a:1} merged with {a:2,b:3}
	 * saves {a:2,b:3}. A null or empty stored string starts from an empty object.
	 */
	synchronized void addDataToUserInfo(Map<String, ?> data) throws JSONException {
		String userInfo = this.getEMMAController().getDataController().getInternalUserInfo();
		JSONObject currentUserInfo;
		if (userInfo == null || userInfo.isEmpty()) {
			currentUserInfo = new JSONObject();
		} else {
			currentUserInfo = new JSONObject(userInfo);
		}

		for(Map.Entry<String, ?> entry: data.entrySet()) {
			currentUserInfo.put(entry.getKey(), entry.getValue());
		}

		this.getEMMAController().getDataController().saveInternalData(currentUserInfo);
	}

	void processUpdateUserInfoData(JSONObject data) throws JSONException {
		if (data.has("TOKEN")) {
			// Removes TOKEN from the caller's own JSONObject, so it is never merged into user
			// info.
			data.remove("TOKEN");
		}

		// Round-trips through JSON text into a map that addDataToUserInfo can merge; Gson maps
		// JSON numbers to Double here.
		HashMap<String, ?> userDataKeyValue = new Gson().fromJson(data
				.toString(), new TypeToken<HashMap<String, Object>>() {
		}.getType());

		addDataToUserInfo(userDataKeyValue);
	}

	public void obtainDeviceId() {

		// A stored advertising-derived ID means no fetch is needed.
		String deviceId = getDataController().getStringValueFromKey("eMMa_GoogleAID");
		// Base request data is merged into user info on every call, before any ID work.
		saveInitialUserInfo();

		if (deviceId == null || deviceId.isEmpty()) {
			// The advertising clients run off the calling thread, and the result reaches
			// EMMAController later through onObtainedDeviceId.
			Thread thread = new Thread(new FetchDeviceIds(deviceType));
			thread.start();
		} else {
			// A stored value equal to ZERO_UUID is unusable, so the internal ID is reset to 0 and
			// a fresh fetch starts.
			if (deviceId.equals(ZERO_UUID.toString())) {
				//Reset
				getEMMAController().getDataController().saveInternalID(0);

				Thread thread = new Thread(new FetchDeviceIds(deviceType));
				thread.start();
			} else {
				// With a valid stored ID, EMMAController is notified at once on the calling
				// thread.
				getEMMAController().onObtainedDeviceId();
			}
		}
	}

	// Save the base request data into the user info before init
	private void saveInitialUserInfo(){
		Map<String, Object> params = getEMMAController().getWebServiceController().getBaseRequestMap();
		try {
			addDataToUserInfo(params);
		} catch (JSONException e) {
			EMMALog.e(e);
		}
	}

	/**
	 * Runs on its own thread. It resolves an ID for the device type captured at creation, commits
	 * the ID and its type, then notifies EMMAController.
	 */
	private class FetchDeviceIds implements Runnable {

		private DeviceType deviceType;

		public FetchDeviceIds(DeviceType deviceType) {
			this.deviceType = deviceType;
		}

		private String getGoogleAdvertisingId(Context context) throws Exception {
			String googleAdvertisingId = null;
			String advertisingIdClientClassName = "com.google.android.gms.ads.identifier.AdvertisingIdClient";
			// The reflective lookup throws if the client class or method is absent; run catches
			// that as a Throwable.
			Method getAdvertisingInfo = Class.forName(advertisingIdClientClassName).getMethod("getAdvertisingIdInfo", Context.class);
			Object obj = getAdvertisingInfo.invoke(null, context);
			Method isLimitAdTrackingEnabled = obj.getClass().getMethod("isLimitAdTrackingEnabled");

			Boolean limitAdTracking = (Boolean) isLimitAdTrackingEnabled.invoke(obj);
			// The ID is read only when limit-ad-tracking is off or unknown (null); otherwise null
			// is returned and run falls back to a generated ID.
			if (limitAdTracking == null || !limitAdTracking) {
				AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
				googleAdvertisingId = info.getId();
			}

			// ZERO_UUID is normalised to null, so run checks only for null.
			if(googleAdvertisingId == null || googleAdvertisingId.equals(ZERO_UUID.toString())){
				googleAdvertisingId = null;
			}

			return googleAdvertisingId;
		}

		/**
		 * Same steps as getGoogleAdvertisingId, but through the HMS advertising client.
		 */
		private String getHmsOaId(Context context) throws Exception {
			String oaId = null;
			String advertisingIdClientClassName = "com.huawei.hms.ads.identifier.AdvertisingIdClient";
			Method getAdvertisingInfo = Class.forName(advertisingIdClientClassName).getMethod("getAdvertisingIdInfo", Context.class);
			Object obj = getAdvertisingInfo.invoke(null, context);
			Method isLimitAdTrackingEnabled = obj.getClass().getMethod("isLimitAdTrackingEnabled");

			Boolean limitAdTracking = (Boolean) isLimitAdTrackingEnabled.invoke(obj);
			if (limitAdTracking == null || !limitAdTracking) {
				com.huawei.hms.ads.identifier.AdvertisingIdClient.Info info = com.huawei.hms.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(context);
				oaId = info.getId();
			}

			if (oaId == null || oaId.equals(ZERO_UUID.toString())) {
				oaId = null;
			}

			return oaId;
		}

		@Override
		public void run() {
			Context context = getEMMAController().getApplicationContext();
			// With no application context, nothing is stored and onObtainedDeviceId is never
			// called.
			if(context != null){
				String tmpDeviceId = null;
				// Starts as AUTO, so the warning still names a type even if the lookup fails
				// before a type is chosen.
				UdidType retrievedType = UdidType.AUTO;

				try {
					if (DeviceType.ANDROID == deviceType) {
						retrievedType = UdidType.GAID;
						tmpDeviceId = getGoogleAdvertisingId(context);
					} else if (DeviceType.HUAWEI == deviceType) {
						// On HMS devices below KitKat no lookup is tried, and the generated
						// fallback is used.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
							retrievedType = UdidType.OAID;
							tmpDeviceId = getHmsOaId(context);
						}
					}
				} catch (Throwable e) {
					// Any failure, including missing classes, is only logged; tmpDeviceId stays
					// null and triggers the fallback.
					EMMALog.w("Error recovering " + retrievedType.get() + ":" + e.getLocalizedMessage());
				}

				// The fallback reports type AUTO and uses the hash from generateRandomUUID, so a
				// value is always committed.
				if (tmpDeviceId == null) {
					retrievedType = UdidType.AUTO;
					tmpDeviceId = generateRandomUUID(context);
				}

				// Type and ID are both committed before onObtainedDeviceId, so anything it
				// triggers reads the new values.
				getDataController().commitValueToKey("EMMAUdidType", retrievedType.get());
				getDataController().commitValueToKey("eMMa_GoogleAID", tmpDeviceId);
				EMMALog.d("Obtained new udid: " + " " + tmpDeviceId + " type:" + retrievedType.get());
				getEMMAController().onObtainedDeviceId();
			}

		}
	}

	private EMMADataController getDataController() {
		return getEMMAController().getDataController();
	}

	enum DeviceType {
		ANDROID, HUAWEI;
	}

	enum UdidType {
		GAID("gaid"),
		AUTO("auto"),
		OAID("oaid");

		private final String type;

		UdidType(final String type) {
			this.type = type;
		}

		public String get() {
			return type;
		}

	}

	/**
	 * Google Play Services wins when both services are present. With neither, ANDROID is returned,
	 * so FetchDeviceIds tries the Google client and then falls back.
	 */
	private DeviceType getDeviceType() {
		if (EMMAUtils.checkGooglePlayServices(getEMMAController().getApplicationContext())) {
			return DeviceType.ANDROID;
		} else if (EMMAUtils.checkHuaweiPlayServices(getEMMAController().getApplicationContext())) {
			return DeviceType.HUAWEI;
		}
		return DeviceType.ANDROID;
	}

	/**
	 * If a UDID is already known, the listener is called at once. Otherwise it is stored for
	 * onDeviceInfoUpdated, and only the last waiting listener is kept.
	 */
	public void getDeviceId(EMMADeviceIdListener deviceIdListener) {
		String deviceId = getUDID();
		if (deviceId == null || deviceId.isEmpty()) {
			this.deviceIdListener = deviceIdListener;
		} else {
			deviceIdListener.onObtained(deviceId);
		}
	}

}
