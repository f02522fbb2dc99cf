/*
 * Routes messages posted to one main-looper Handler to the SDK listener, or, for BLE scan changes,
 * to the BLE devices. The listener is fetched from SDKEventManager for each message. Listener
 * messages that arrive before one is set are dropped; the BLE update runs without a listener.
 */
package com.gizwits.gizwifisdk.api;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.gizwits.gizwifisdk.enumration.GizConfigureProcess;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.gizwits.gizwifisdk.listener.GizWifiSDKListener;
import com.gizwits.gizwifisdk.log.SDKLog;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands the engine's and the NFC screen's messages to the devices and the app on the main looper:
 * 5 NFC result, 8 BLE scan list changed, 9 passcode result, 10 configure progress.
 */
public class MessageHandler {
	public static final int MSG_NFC_RESULT = 5;
	public static final int MSG_BLE_STATUS = 8;
	public static final int MSG_PASSCODE = 9;
	public static final int MSG_CONFIGURE_PROCESS = 10;
	public static final int CMD_NFC_CONFIG = 1012;

	private static MessageHandler mInstance;

	/**
	 * Created lazily under the class lock. The Handler is bound to the main looper whichever
	 * thread creates it.
	 */
	public static synchronized MessageHandler getSingleInstance() {
		if (mInstance == null) {
			mInstance = new MessageHandler();
		}
		return mInstance;
	}

	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			GizWifiSDKListener listener = SDKEventManager.getInstance().getListener();
			switch (msg.what) {
				case MSG_BLE_STATUS:
					updateBleStatus();
					break;
				case MSG_PASSCODE:
					Bundle data = msg.getData();
					if (listener != null) {
						listener.didGetPasscode((GizWifiErrorCode) msg.obj, data.getString("passcode"),
								data.getString("mac"), data.getString("productKey"));
					}
					break;
				case MSG_NFC_RESULT:
					try {
						// msg.obj must be a JSON string with cmd, errorCode and sn. Results for
						// other cmd values are ignored, and malformed JSON is only logged.
						JSONObject json = new JSONObject((String) msg.obj);
						if (json.getInt("cmd") == CMD_NFC_CONFIG && listener != null) {
							listener.didNFCConfigResult(GizWifiErrorCode.valueOf(json.getInt("errorCode")), json.getInt("sn"));
						}
					} catch (JSONException e) {
						SDKLog.e("nfc result error:" + e);
					}
					break;
				case MSG_CONFIGURE_PROCESS:
					if (listener != null) {
						listener.didUpdateConfigureProcess((GizConfigureProcess) msg.obj);
					}
					break;
				default:
					break;
			}
		}
	};

	public Handler getHandler() {
		return handler;
	}

	/**
	 * Every BLE device takes its work status from the scan list and recomputes its net status.
	 */
	private void updateBleStatus() {
		List<BluetoothChannelEngine.BleDeviceModel> scanList = BluetoothChannelEngine.getInstance().getScanDeviceList();
		for (GizWifiDevice device : SDKEventManager.getInstance().getBleDeviceList()) {
			if (!(device instanceof GizWifiBleDevice)) continue;
			GizWifiBleDevice bleDevice = (GizWifiBleDevice) device;
			// A device missing from the scan list keeps its previous work status. If several
			// entries match, the last one wins, and setBleStatus runs either way.
			for (BluetoothChannelEngine.BleDeviceModel model : scanList) {
				if (Utils.isMacEqual(model.getMac(), device.getMacAddress())) {
					bleDevice.setBleWorkStatus(model.getWorkStatus());
				}
			}
			bleDevice.setBleStatus();
		}
	}
}
