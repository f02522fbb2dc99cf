/*
 * Holds one bound device's identity, net status and version strings, and parcels them in a fixed
 * field order. Data points become P0 bytes, and P0 bytes become data points again, using the attrs
 * of the cached product file. Outgoing data goes through getP0Data or getStatusP0Data to
 * receiveP0Data or receiveStatusP0Data, which here answer GIZ_SDK_DEVICE_NOT_READY. The public
 * write, getDeviceStatus and getHardwareInfo also answer not-ready at once. Incoming messages pass
 * through updateDataRecive, getP0CmdJson, receiveJsonData and parseDeviceStatusForKey to the
 * listener. Each onDid method logs the callback and skips it when no listener is set.
 */
package com.gizwits.gizwifisdk.api;

import android.os.Bundle;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;

import com.gizwits.gizwifisdk.enumration.GizWifiDeviceNetStatus;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.gizwits.gizwifisdk.listener.GizWifiDeviceListener;
import com.gizwits.gizwifisdk.log.SDKLog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A device bound to the user. Data points are coded as P0 through the product file of its
 * product key: byte 0 is the action, then the values of the attrs in file order.
 */
public class GizWifiDevice implements Parcelable {

	/**
	 * These values sit in p0[0]. Write and read go to the device, while a read reply or a report
	 * comes back. getP0CmdJson decodes only the last two.
	 */
	static final int P0_ACTION_WRITE = 0x01;
	static final int P0_ACTION_READ = 0x02;
	static final int P0_ACTION_READ_REPLY = 0x03;
	static final int P0_ACTION_REPORT = 0x04;

	private String did;
	private String macAddress;
	private String productKey;
	private String productName;
	/**
	 * The device counts as offline until setNetStatus is called.
	 */
	private GizWifiDeviceNetStatus netStatus = GizWifiDeviceNetStatus.GizDeviceOffline;
	private String deviceModuleHardVer;
	private String deviceModuleFirmwareVer;
	private String deviceMcuHardVer;
	private String deviceMcuFirmwareVer;

	/**
	 * Stays null until setListener is called; until then the onDid methods only log.
	 */
	protected GizWifiDeviceListener mListener;

	public GizWifiDevice() {
	}

	/**
	 * Fields must be read in exactly the order writeToParcel writes them, so adding a field means
	 * changing both. netStatus travels as its ordinal, so both sides need the same enum order.
	 */
	protected GizWifiDevice(Parcel in) {
		did = in.readString();
		macAddress = in.readString();
		productKey = in.readString();
		productName = in.readString();
		netStatus = GizWifiDeviceNetStatus.values()[in.readInt()];
		deviceModuleHardVer = in.readString();
		deviceModuleFirmwareVer = in.readString();
		deviceMcuHardVer = in.readString();
		deviceMcuFirmwareVer = in.readString();
	}

	public static final Creator<GizWifiDevice> CREATOR = new Creator<GizWifiDevice>() {
		@Override
		public GizWifiDevice createFromParcel(Parcel in) {
			return new GizWifiDevice(in);
		}

		@Override
		public GizWifiDevice[] newArray(int size) {
			return new GizWifiDevice[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(did);
		dest.writeString(macAddress);
		dest.writeString(productKey);
		dest.writeString(productName);
		dest.writeInt(netStatus.ordinal());
		dest.writeString(deviceModuleHardVer);
		dest.writeString(deviceModuleFirmwareVer);
		dest.writeString(deviceMcuHardVer);
		dest.writeString(deviceMcuFirmwareVer);
	}

	public void setListener(GizWifiDeviceListener listener) {
		mListener = listener;
	}

	/**
	 * Fills the device from one entry of the cloud's bindings: did, mac and product_key.
	 */
	protected void syncDeviceInfoFromJson(JSONObject deviceModel) throws JSONException {
		// getString throws JSONException when a key is missing, keeping the fields already set.
		// The caller then reports GIZ_SDK_OTHERWISE.
		did = deviceModel.getString("did");
		macAddress = deviceModel.getString("mac");
		productKey = deviceModel.getString("product_key");
	}

	public String getDid() {
		return did;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public String getProductKey() {
		return productKey;
	}

	public String getProductName() {
		return productName;
	}

	protected void setProductName(String productName) {
		this.productName = productName;
	}

	public GizWifiDeviceNetStatus getNetStatus() {
		return netStatus;
	}

	protected void setNetStatus(GizWifiDeviceNetStatus netStatus) {
		this.netStatus = netStatus;
	}

	public String getDeviceModuleHardVer() {
		return deviceModuleHardVer;
	}

	protected void setDeviceModuleHardVer(String ver) {
		deviceModuleHardVer = ver;
	}

	public String getDeviceModuleFirmwareVer() {
		return deviceModuleFirmwareVer;
	}

	protected void setDeviceModuleFirmwareVer(String ver) {
		deviceModuleFirmwareVer = ver;
	}

	public String getDeviceMcuHardVer() {
		return deviceMcuHardVer;
	}

	protected void setDeviceMcuHardVer(String ver) {
		deviceMcuHardVer = ver;
	}

	public String getDeviceMcuFirmwareVer() {
		return deviceMcuFirmwareVer;
	}

	protected void setDeviceMcuFirmwareVer(String ver) {
		deviceMcuFirmwareVer = ver;
	}

	/**
	 * Without a link to the device, commands report GIZ_SDK_DEVICE_NOT_READY with their sn.
	 */
	public void write(ConcurrentHashMap<String, Object> command, int sn) {
		onDidReceiveData(GizWifiErrorCode.GIZ_SDK_DEVICE_NOT_READY, this, null, null, null, sn);
	}

	public void getDeviceStatus(List<String> values, Integer sn) {
		// A null sn is reported as 0. The values list is not used here.
		onDidReceiveData(GizWifiErrorCode.GIZ_SDK_DEVICE_NOT_READY, this, null, null, null, sn == null ? 0 : sn);
	}

	public void getDeviceStatus() {
		getDeviceStatus(null, 0);
	}

	public void getHardwareInfo() {
		onDidGetHardwareInfo(GizWifiErrorCode.GIZ_SDK_DEVICE_NOT_READY, this, null, null);
	}

	/**
	 * A data message carries "sn", "errorCode" and the P0 under "bussiness". Enum valueOf needs
	 * the exact constant name, so a null or unknown error string throws instead of mapping to an
	 * error code.
	 */
	protected void updateDataRecive(Message msg) {
		Bundle bundle = msg.getData();
		int sn = bundle.getInt("sn");
		GizWifiErrorCode errorCode = GizWifiErrorCode.valueOf(bundle.getString("errorCode"));
		byte[] p0 = bundle.getByteArray("bussiness");
		// An absent or empty P0, or any error code, skips decoding and reports the code with null
		// maps.
		if (errorCode == GizWifiErrorCode.GIZ_SDK_SUCCESS && p0 != null && p0.length != 0) {
			getP0CmdJson(p0, sn);
		} else {
			onDidReceiveData(errorCode, this, null, null, null, sn);
		}
	}

	/**
	 * Write P0: the action, one flag byte per 8 writable attrs (bit i%8 of byte i/8 marks writable
	 * attr i as set), then the values of all writable attrs, unset ones as 0.
	 */
	protected void getP0Data(ConcurrentHashMap<String, Object> command, int sn) {
		try {
			List<JSONObject> writable = new ArrayList<JSONObject>();
			for (JSONObject attr : getAttrs()) {
				if ("status_writable".equals(attr.getString("type"))) writable.add(attr);
			}
			// One flag byte per started group of 8 writable attrs: 2 writable attrs give (2+7)/8 =
			// 1 byte, and 9 give 2.
			byte[] flags = new byte[(writable.size() + 7) / 8];
			ByteArrayOutputStream values = new ByteArrayOutputStream();
			for (int i = 0; i < writable.size(); i++) {
				JSONObject attr = writable.get(i);
				Object value = command.get(attr.getString("name"));
				// Trace for the lamp product with {switch: true, brightness: 80}. The writable
				// attrs are switch then brightness, so flags = 0x01|0x02 = 0x03 and the values are
				// 01 50. The result is P0 01 03 01 50.
				if (value != null) flags[i / 8] |= (byte) (1 << (i % 8));
				// Unset attrs are still written, as 0, so every value keeps its position.
				writeValue(values, attr.getString("data_type"), value);
			}
			ByteArrayOutputStream p0 = new ByteArrayOutputStream();
			p0.write(P0_ACTION_WRITE);
			p0.write(flags);
			p0.write(values.toByteArray());
			receiveP0Data(p0.toByteArray(), sn);
		} catch (Exception e) {
			SDKLog.e("write p0 error:" + e);
			onDidReceiveData(GizWifiErrorCode.GIZ_SDK_OTHERWISE, this, null, null, null, sn);
		}
	}

	/**
	 * Read P0: the action alone.
	 */
	protected void getStatusP0Data(List<String> values) {
		// The requested names are not coded, so a read asks for every value.
		receiveStatusP0Data(new byte[]{P0_ACTION_READ});
	}

	protected void receiveP0Data(byte[] command, int sn) {
		// The sn passed in is handed back unchanged on the reply.
		onDidReceiveData(GizWifiErrorCode.GIZ_SDK_DEVICE_NOT_READY, this, null, null, null, sn);
	}

	protected void receiveStatusP0Data(byte[] data) {
		// A read result is always reported with sn 0.
		onDidReceiveData(GizWifiErrorCode.GIZ_SDK_DEVICE_NOT_READY, this, null, null, null, 0);
	}

	/**
	 * Decodes a read reply or report into {"attrStatus": {status attrs}, "adapterAttrStatus":
	 * {alert attrs}}; other actions give both empty.
	 */
	protected void getP0CmdJson(byte[] p0, int sn) {
		JSONObject dataJson = new JSONObject();
		try {
			JSONObject attrStatus = new JSONObject();
			JSONObject alertStatus = new JSONObject();
			// Masking with 0xFF treats the byte as unsigned before comparing it with the action
			// constants.
			int action = p0[0] & 0xFF;
			if (action == P0_ACTION_READ_REPLY || action == P0_ACTION_REPORT) {
				int pos = 1;
				for (JSONObject attr : getAttrs()) {
					String dataType = attr.getString("data_type");
					// uint16 takes two bytes big-endian and every other data type takes one; for
					// example, 01 2C for temperature decodes to 300.
					int size = "uint16".equals(dataType) ? 2 : 1;
					// A short P0 stops at the first attr that does not fit, keeping the values
					// already read.
					if (pos + size > p0.length) break;
					int raw = size == 2 ? ((p0[pos] & 0xFF) << 8) | (p0[pos + 1] & 0xFF) : p0[pos] & 0xFF;
					pos += size;
					// bool is true for any non-zero byte; other types stay ints.
					Object value = "bool".equals(dataType) ? (Object) (raw != 0) : (Object) raw;
					("alert".equals(attr.getString("type")) ? alertStatus : attrStatus).put(attr.getString("name"), value);
				}
			}
			dataJson.put("attrStatus", attrStatus);
			dataJson.put("adapterAttrStatus", alertStatus);
		} catch (JSONException e) {
			SDKLog.e("p0 decode error:" + e);
		}
		// This runs even after a decode error. Whatever was put so far is passed on, and a missing
		// key later yields empty maps.
		receiveJsonData(dataJson, sn);
	}

	protected void receiveJsonData(JSONObject dataJson, int sn) {
		try {
			List<ConcurrentHashMap<String, Object>> status = parseDeviceStatusForKey(dataJson, "attrStatus");
			List<ConcurrentHashMap<String, Object>> alerts = parseDeviceStatusForKey(dataJson, "adapterAttrStatus");
			// dataMap gets every status value and devStatus only the set ones. alerts gets only
			// the set alert attrs, so an overheat of false is not reported.
			onDidReceiveData(GizWifiErrorCode.GIZ_SDK_SUCCESS, this, status.get(0), status.get(1), alerts.get(1), sn);
		} catch (JSONException e) {
			SDKLog.e("p0 json error:" + e);
		}
	}

	/**
	 * Index 0 holds every value under key, index 1 those that are set (true or non-zero).
	 */
	protected List<ConcurrentHashMap<String, Object>> parseDeviceStatusForKey(JSONObject dataJson, String key)
			throws JSONException {
		ConcurrentHashMap<String, Object> all = new ConcurrentHashMap<String, Object>();
		ConcurrentHashMap<String, Object> set = new ConcurrentHashMap<String, Object>();
		// A missing key yields empty maps rather than an error.
		JSONObject values = dataJson.has(key) ? dataJson.getJSONObject(key) : new JSONObject();
		JSONArray names = values.names();
		for (int i = 0; names != null && i < names.length(); i++) {
			String name = names.getString(i);
			Object value = values.get(name);
			all.put(name, value);
			// Example: {switch: false, brightness: 80} puts both values in index 0 but only
			// brightness in index 1. Strings never count as set.
			if (Boolean.TRUE.equals(value) || (value instanceof Number && ((Number) value).intValue() != 0)) {
				set.put(name, value);
			}
		}
		List<ConcurrentHashMap<String, Object>> result = new ArrayList<ConcurrentHashMap<String, Object>>();
		result.add(all);
		result.add(set);
		return result;
	}

	private List<JSONObject> getAttrs() throws JSONException {
		// The product file is read again on every call. When the file is missing, parsing throws
		// JSONException to the caller.
		String content = Utils.readFileContentStr(SDKEventManager.getProductFile(productKey).toString());
		JSONArray attrs = new JSONObject(content).getJSONArray("attrs");
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; i < attrs.length(); i++) {
			list.add(attrs.getJSONObject(i));
		}
		return list;
	}

	private static void writeValue(ByteArrayOutputStream out, String dataType, Object value) {
		int raw = 0;
		if (value instanceof Boolean) {
			raw = (Boolean) value ? 1 : 0;
		} else if (value instanceof Number) {
			raw = ((Number) value).intValue();
		}
		// uint16 writes the high byte first. ByteArrayOutputStream.write keeps only the low 8
		// bits, so 300 becomes 01 2C and a uint8 value keeps only its low byte. Values that are
		// neither Boolean nor Number are written as 0.
		if ("uint16".equals(dataType)) out.write(raw >>> 8);
		out.write(raw);
	}

	protected void onDidReceiveData(GizWifiErrorCode result, GizWifiDevice device, ConcurrentHashMap<String, Object> dataMap,
									ConcurrentHashMap<String, Object> devStatus, ConcurrentHashMap<String, Object> alerts, int sn) {
		SDKLog.d("didReceiveData " + result + " sn:" + sn + " data:" + dataMap);
		if (mListener != null) {
			mListener.didReceiveData(result, device, dataMap, devStatus, alerts, sn);
		}
	}

	protected void onDidGetHardwareInfo(GizWifiErrorCode result, GizWifiDevice device, String mac,
										ConcurrentHashMap<String, String> hardwareInfo) {
		SDKLog.d("didGetHardwareInfo " + result + " " + hardwareInfo);
		if (mListener != null) {
			mListener.didGetHardwareInfo(result, device, hardwareInfo);
		}
	}

	protected void onDidUpdateNetStatus(GizWifiDeviceNetStatus netStatus) {
		SDKLog.d("didUpdateNetStatus " + macAddress + " " + netStatus);
		if (mListener != null) {
			mListener.didUpdateNetStatus(this, netStatus);
		}
	}
}
