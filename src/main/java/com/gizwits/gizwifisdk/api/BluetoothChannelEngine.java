/*
 * Runs one Bluetooth LE link to a device, along with a running list of devices that are
 * advertising. Scanning happens in timed rounds on SearchDeviceThread. A connection goes through a
 * passcode-then-login handshake on LoginDeviceThread, which parks after each step and is woken by
 * the GATT callbacks, the frame parser or timeoutHandler; it reads the shared currentState to
 * learn the outcome. Outgoing frames queue in sendCommandList and are written in mtuSize chunks by
 * one SendCommandThread. Incoming notifications are reassembled by mergeCmd and dispatched by
 * command code to the matching device's handler or to MessageHandler.
 */
package com.gizwits.gizwifisdk.api;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.gizwits.gizwifisdk.enumration.GizBleWorkStatusType;
import com.gizwits.gizwifisdk.enumration.GizOTAFirmwareType;
import com.gizwits.gizwifisdk.enumration.GizWifiDeviceNetStatus;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.gizwits.gizwifisdk.log.SDKLog;
import com.gizwits.gizwifisdk.protocol.BleConfigParse;
import com.gizwits.gizwifisdk.protocol.CanUpdateInfo;
import com.gizwits.gizwifisdk.protocol.HardWareInfo;
import com.gizwits.gizwifisdk.protocol.OTACompleteParse;
import com.gizwits.gizwifisdk.protocol.OTAContinueParse;
import com.gizwits.gizwifisdk.protocol.OTAPreCheckParse;
import com.gizwits.gizwifisdk.protocol.OTAResetParse;
import com.gizwits.gizwifisdk.protocol.OTASendDataReplyParse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.LockSupport;

/**
 * One engine per process, reached through getInstance. timeoutHandler is built in a field
 * initializer with the no-argument Handler constructor, so the instance must be created on a
 * thread that has a Looper.
 */
class BluetoothChannelEngine {
	/**
	 * Device picked by connectDevice(); startConnect opens GATT on it, so it must be set before
	 * LoginDeviceThread starts.
	 */
	BluetoothDevice connectDevice;
	/**
	 * Scanned model of the chosen device. Its mac selects the receiving handler in
	 * getDeviceHandler, and it is cleared when the adapter turns off.
	 */
	BleDeviceModel connectBleModel;

	/**
	 * Serial reported with a request timeout; SendCommandThread moves the oldest snList entry here
	 * after each frame is written.
	 */
	int currentSn;
	/**
	 * Content of the passcode reply. It is sent back as the content of the login command and
	 * exposed as hex by getPasscodeStr.
	 */
	byte[] passcode;

	/**
	 * Chunk size for each characteristic write. It is private and never reassigned in this class,
	 * so every write carries 20 bytes.
	 */
	private int mtuSize = 20;

	private Context mContext;
	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;
	private BluetoothGattCharacteristic commandGattCharacteristic;
	private BluetoothGattCharacteristic notifyGattCharacteristic;

	private static BluetoothChannelEngine mInstance;

	private static final int MSG_RECONNECT = 1;
	private static final int MSG_CONNECTTIMEOUT = 2;
	private static final int MSG_SENDCOMMAND_TIMEOUT = 3;
	/**
	 * Time a written frame may wait for any reply before timeoutHandler treats it as unanswered.
	 */
	public static final int SENDCOMMAND_TIMEOUT = 5000;

	/**
	 * Total time LoginDeviceThread allows for GATT connection plus service discovery, across all 4
	 * s retries.
	 */
	private static final int CONNECT_TIMEOUT = 15000;


	/**
	 * Handshake stages in order. The threads, GATT callbacks, receiver and timeoutHandler all
	 * write currentState without locking.
	 */
	private static final int STATE_DISCONNECT = 0;
	private static final int STATE_CONNECTING = 1;
	private static final int STATE_CONNECT_TIMEOUT = 2;
	private static final int STATE_GETPASSCODE = 3;
	private static final int STATE_LOGING = 4;
	private static final int STATE_CONNECTED = 5;

	/**
	 * Reply codes parsed in onCharacteristicChanged; four of them are one above their request code
	 * (6→7, 8→9, 19→20, 65→66).
	 */
	private static final int GET_PASSCODE_CALLBACK_CODE = 7;
	private static final int LOGIN_DEVICE_CALLBACK_CODE = 9;
	private static final int GET_HARD_WARE_INFO_CALLBACK_CODE = 20;
	private static final int CHECK_CAN_UPDATE_CALLBACK_CODE = 66;
	private static final int PRE_OTA_CHECK_CALLBACK_CODE = 68;
	private static final int OTA_RESET_OFFSET_CALL_BACK = 70;
	private static final int SEND_OTA_DATA_CALLBACK_CODE = 72;
	private static final int OTA_COMPLETE_CALLBACK_CODE = 80;
	private static final int OTA_CONTINUE_CALLBACK_CODE = 82;

	/**
	 * Decimal forms of 0x91, 0x93 and 0x94; 0x93 is also the request code used by both control
	 * methods.
	 */
	private static final int BUSSINESS_91_CALLBACK_CODE = 145;
	private static final int BUSSINESS_93_CALLBACK_CODE = 147;
	private static final int BUSSINESS_94_CALLBACK_CODE = 148;
	private int currentState;

	/**
	 * These sit on the Bluetooth base UUID; onServicesDiscovered matches them with contains
	 * against the lowercase UUID text.
	 */
	private static final String serviceUUID = "0000abf0-0000-1000-8000-00805f9b34fb";
	private static final String commandUUID = "0000abf1-0000-1000-8000-00805f9b34fb";
	private static final String notifyUUID = "0000abf2-0000-1000-8000-00805f9b34fb";

	/**
	 * Fixed first four bytes of every frame. isCmdHead requires them, and every parser offset
	 * starts after them.
	 */
	private static final byte[] HEAD_CODE = new byte[]{0, 0, 0, 3};
	/**
	 * Flag byte after the length field: 0 for plain frames, 1 for control frames whose content
	 * carries a did after the serial.
	 */
	private static final byte[] FLAG_0_CODE = new byte[]{0};
	private static final byte[] FLAG_1_CODE = new byte[]{1};

	/**
	 * Guards restartBluetoothAdapter so a second call during a restart does nothing; it is cleared
	 * only after enable() has been called.
	 */
	private boolean isRestartingBlueTooth = false;

	public BluetoothChannelEngine() {
	}

	/**
	 * Turns the adapter off after 100 ms and on again 1 s later. The handlers use the calling
	 * thread's Looper, so this must run on a Looper thread.
	 */
	private void restartBluetoothAdapter() {
		if (isRestartingBlueTooth) return;
		isRestartingBlueTooth = true;
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mBluetoothAdapter.disable();
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						mBluetoothAdapter.enable();
						isRestartingBlueTooth = false;
					}
				}, 1000);
			}
		}, 100);
	}

	/**
	 * Runs one handshake: connect, passcode, login. Each step ends in park(), and the outcome is
	 * read from currentState after waking. Whoever unparks must set the state first; leaving the
	 * state unchanged means the step failed.
	 */
	private class LoginDeviceThread extends Thread {

		/**
		 * unpark leaves a permit if the thread is not yet parked, so a wake-up that arrives before
		 * park() is not lost.
		 */
		public void unLock() {
			LockSupport.unpark(this);
		}

		@Override
		public void run() {
			super.run();

			// MSG_RECONNECT wakes the loop every 4 s to retry connectGatt, and MSG_CONNECTTIMEOUT
			// ends all retries after 15 s.
			timeoutHandler.sendEmptyMessageDelayed(MSG_RECONNECT, 4000);
			timeoutHandler.sendEmptyMessageDelayed(MSG_CONNECTTIMEOUT, CONNECT_TIMEOUT);

			// Each wake while still CONNECTING starts a fresh GATT attempt, and startConnect
			// closes the previous one. The loop ends when onServicesDiscovered sets GETPASSCODE,
			// the timeout sets CONNECT_TIMEOUT, or a disconnect sets DISCONNECT.
			while (currentState == STATE_CONNECTING) {
				startConnect();
				LockSupport.park();
			}
			// disconnectDevice or a link drop already set DISCONNECT, so nothing is reported.
			if (currentState == STATE_DISCONNECT) {
				return;
			}
			if (currentState == STATE_CONNECT_TIMEOUT) {
				if (mBluetoothGatt != null) cleanGatt();
				currentState = STATE_DISCONNECT;
				timeoutHandler.removeMessages(MSG_RECONNECT);
				updateDeviceConnectStatus(GizWifiErrorCode.GIZ_SDK_CONNECTION_TIMEOUT);
				return;
			}

			// Connected in time, so both timers are cancelled and cannot wake the later steps.
			timeoutHandler.removeMessages(MSG_RECONNECT);
			
			timeoutHandler.removeMessages(MSG_CONNECTTIMEOUT);

			// Woken either by the passcode reply or by the 5 s send timeout. The reply moves the
			// state to LOGING when it has content. The timeout leaves it at GETPASSCODE, which is
			// reported as refused.
			getPasscode();
			LockSupport.park();
			if (currentState == STATE_DISCONNECT) {
				return;
			}
			if (currentState == STATE_GETPASSCODE) {
				disconnectDevice();
				updateDeviceConnectStatus(GizWifiErrorCode.GIZ_SDK_CONNECTION_REFUSED);
				return;
			}

			// Passcode-only request: stop here and report success; updateDeviceConnectStatus then
			// delivers the passcode through MSG_PASSCODE.
			if (isJustGetPasscode) {
				disconnectDevice();
				updateDeviceConnectStatus(GizWifiErrorCode.GIZ_SDK_SUCCESS);
				return;
			}

			// Woken by the login reply, which sets CONNECTED only when its first content byte is
			// 0, or by the send timeout. A state still at LOGING is reported as refused.
			loginDevice();
			LockSupport.park();
			if (currentState == STATE_DISCONNECT) {
				return;
			}
			if (currentState == STATE_LOGING) {
				disconnectDevice();
				updateDeviceConnectStatus(GizWifiErrorCode.GIZ_SDK_CONNECTION_REFUSED);
				return;
			}
			updateDeviceNetStatus();
			updateDeviceConnectStatus(GizWifiErrorCode.GIZ_SDK_SUCCESS);
		}


	}

	/**
	 * Sole writer of outgoing frames; it sends the head of sendCommandList each time it is
	 * unparked. Wake-ups come from sendCommand when the list goes from empty to one entry, from
	 * every received frame, and from the send timeout.
	 */
	private class SendCommandThread extends Thread {

		public void unLock() {
			LockSupport.unpark(this);
		}

		@Override
		public void run() {
			super.run();

			// isRun is fixed when the thread starts. onServicesDiscovered starts this thread only
			// after setting GETPASSCODE, so the loop runs from then on.
			boolean isRun = false;

			if ((currentState == STATE_LOGING || currentState == STATE_GETPASSCODE || currentState == STATE_CONNECTED))
				isRun = true;

			while (isRun) {

				try {
					LockSupport.park();

					// A wake-up with nothing queued just parks again.
					if (sendCommandList.size() == 0) continue;
					Thread.sleep(100);

					// the list is cleared when the link drops, also while this thread sleeps
					byte[] data;
					synchronized (sendCommandList) {
						if (sendCommandList.isEmpty()) continue;
						data = sendCommandList.get(0);
					}

					// Armed before writing. notifySendcommandThread cancels it when a reply
					// arrives; otherwise timeoutHandler fails the handshake step or reports a
					// request timeout.
					timeoutHandler.sendEmptyMessageDelayed(MSG_SENDCOMMAND_TIMEOUT, SENDCOMMAND_TIMEOUT);
					SDKLog.d("send ble command:" + Utils.bytesToHexString(data, " "));

					// Number of chunks minus one. For 45 bytes: (45-1)/20 = 2, so chunks 0 and 1
					// carry 20 bytes and chunk 2 carries 45 - 40 = 5. For 40 bytes: 39/20 = 1,
					// giving two full chunks.
					int sendCount = (data.length - 1) / mtuSize;

					for (int i = 0; i <= sendCount; i++) {
						int len = mtuSize;
						if (i == sendCount) len = data.length - sendCount * mtuSize;
						// Every chunk array is mtuSize long, so the unused tail of the last chunk
						// stays zero.
						byte[] sendByte = new byte[mtuSize];
						System.arraycopy(data, i * mtuSize, sendByte, 0, len);
						// A write that throws, for example after the characteristics were cleared
						// on disconnect, is only logged, and the loop goes on to the next chunk.
						try {
							commandGattCharacteristic.setValue(sendByte);
							mBluetoothGatt.writeCharacteristic(commandGattCharacteristic);
						} catch (Exception e) {
							SDKLog.d("BLE Send Cmd Error:" + e.toString());
						}
						Thread.sleep(30);
					}
					// The control methods queue serials in call order; the oldest becomes
					// currentSn so a later timeout can name it.
					if (snList.size() != 0) {
						currentSn = snList.get(0);
						snList.remove(0);
					}
					// Removed once written, not when the reply comes. remove(Object) on a byte[]
					// matches this exact array reference.
					sendCommandList.remove(data);

				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}


	/**
	 * Reassembly state kept between notifications: the bytes gathered so far, the expected total
	 * frame length, and whether a frame is in progress.
	 */
	byte[] finalCmd;
	int cmdLength;
	boolean isStartMerge;

	/**
	 * Joins notification fragments into frames. Any fragment passing isCmdHead starts a new frame
	 * and drops a partial one, and other fragments are appended only while a frame is in progress.
	 * The frame is returned when its length matches exactly and abandoned on overshoot; otherwise
	 * the result is null. Example: reply 00 00 00 03 03 00 00 07 in one fragment gives cmdLength 3
	 * + 1 + 4 = 8 and is returned at once.
	 */
	private byte[] mergeCmd(byte[] data) {
		if (data == null) return null;

		byte[] oldData = finalCmd;

		if (isCmdHead(data)) {
			isStartMerge = true;
			// Total frame size is the decoded length (flag, code and content), plus the
			// length-field bytes, plus the 4 head bytes.
			cmdLength = getCmdLength(data) + getCmdLengthCount(data) + 4;
			finalCmd = new byte[0];
			oldData = new byte[0];
		}

		if (isStartMerge) {
			finalCmd = new byte[oldData.length + data.length];
			System.arraycopy(oldData, 0, finalCmd, 0, oldData.length);
			System.arraycopy(data, 0, finalCmd, oldData.length, data.length);
			if (finalCmd.length == cmdLength) {
				isStartMerge = false;
				return finalCmd;
			}
			// Too many bytes, so give up; following fragments are ignored until the next head.
			if (finalCmd.length > cmdLength) {
				isStartMerge = false;
			}
		}


		return null;
	}

	/**
	 * Requires at least 7 bytes, the fixed head, a flag of 0 or 1, and a zero high byte of the
	 * command code, which every code used here has.
	 */
	private boolean isCmdHead(byte[] data) {

		if (data.length < 7) return false;

		// a packet starts with 00 00 00 03
		if (data[0] != 0) return false;
		if (data[1] != 0) return false;
		if (data[2] != 0) return false;
		if (data[3] != 3) return false;

		// the flag follows the length field and is 0 or 1
		int flagPos = 3 + (getCmdLengthCount(data) + 1);
		if (flagPos + 1 >= data.length) return false;
		if ((data[flagPos] & 0xFF) > 1) return false;

		return data[flagPos + 1] == 0;
	}

	/**
	 * Decodes the length field starting at byte 4: 7 bits per byte, lowest group first, with a set
	 * top bit meaning another byte follows. Example: AC 02 gives (0xAC & 0x7F) = 44, plus 2 × 128
	 * = 256, total 300. Decoding stops at the array end even if the top bit is still set.
	 */
	private int getCmdLength(byte[] data) {
		if (data == null) return 0;
		int sum = 0;
		int i = HEAD_CODE.length;
		int num = 1;
		int code;
		do {
			code = data[i] & 0xFF;
			sum += (code & 0x7F) * num;
			num *= 128;
			i++;
		} while ((code & 0x80) > 0 && i < data.length);

		return sum;
	}

	ScanCallback scanCallback;
	BluetoothAdapter.LeScanCallback mLeScanCallback;
	private boolean isSearchDevice;
	/**
	 * An empty filter matches every device; advertisements are screened afterwards in
	 * scanDeviceFilter.
	 */
	private ScanFilter scanFilter = new ScanFilter.Builder().build();
	private ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();


	/**
	 * Sightings of the current scan round only; searchDevice replaces it with a new list at the
	 * start of each round.
	 */
	List<BleDeviceModel> tempDeviceList = new ArrayList<BleDeviceModel>();
	/**
	 * Published device list. Sightings add or replace entries in it, and checkDevice prunes it
	 * after each round.
	 */
	List<BleDeviceModel> scanDeviceList = new ArrayList<BleDeviceModel>();
	/**
	 * MACs of devices reported offline, kept by setFilterMacList.
	 */
	List<String> filterMacList = new ArrayList<String>();
	/**
	 * Product keys handed to BleConfigParse for each advertisement; initEngine sets it to the
	 * caller's list.
	 */
	List<String> filterPkList = new ArrayList<String>();
	/**
	 * Whole frames waiting to be written, in order; the head is the next frame SendCommandThread
	 * sends.
	 */
	List<byte[]> sendCommandList = Collections.synchronizedList(new ArrayList<byte[]>());
	/**
	 * Serials added by the two control methods and consumed by SendCommandThread after each write.
	 */
	List<Integer> snList = new ArrayList<Integer>();

	/**
	 * Each round scans for 8 s and then pauses 1 s.
	 */
	private static final int SCAN_TIME = 8000;
	private static final int SCAN_SLEEP_TIME = 1000;

	LoginDeviceThread loginDeviceThread;
	SearchDeviceThread searchDeviceThread;
	SendCommandThread sendCommandThread;


	public BleDeviceModel getConnectDevice() {

		return connectBleModel;
	}

	public boolean isConnected() {

		return currentState == STATE_CONNECTED;
	}

	/**
	 * Returns a copy, so callers can iterate while the scan thread changes the list.
	 */
	public List<BleDeviceModel> getScanDeviceList() {
		return new ArrayList<BleDeviceModel>(scanDeviceList);
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public List<String> getFilterMacList() {
		return filterMacList;
	}


	/**
	 * Optionally restarts scanning, but does not wait for it; it converts what is already listed.
	 * Each map holds the mac without colons in upper case, the work status ordinal as text, the
	 * product key, and the device's Bluetooth name.
	 */
	public List<ConcurrentHashMap<String, String>> getBindSearchDeviceList(boolean isSearch) {

		if (isSearch) {
			startScanDevice();
		}

		List<ConcurrentHashMap<String, String>> snifferList = new ArrayList<ConcurrentHashMap<String, String>>();
		for (int i = 0; i < scanDeviceList.size(); i++) {
			ConcurrentHashMap<String, String> map = new ConcurrentHashMap<String, String>();
			map.put("mac", scanDeviceList.get(i).getMac().replace(":", "").toUpperCase());
			map.put("bleWorkStatus", scanDeviceList.get(i).getWorkStatus().ordinal() + "");
			map.put("productKey", scanDeviceList.get(i).getPk());
			map.put("bleAlias", scanDeviceList.get(i).getBluetoothDevice().getName());
			snifferList.add(map);
		}

		return snifferList;
	}

	/**
	 * Hex text of the passcode without separators, or null before any passcode reply.
	 */
	public String getPasscodeStr() {
		if (passcode != null)
			return Utils.bytesToHexString(passcode, "");
		else
			return null;
	}

	/**
	 * One advertising device: the system device, the mac and product key parsed from its
	 * advertisement, the raw scan record, its work status, and the number of rounds it has been
	 * missing.
	 */
	class BleDeviceModel {
		BluetoothDevice bluetoothDevice;
		String mac;

		public BluetoothDevice getBluetoothDevice() {
			return bluetoothDevice;
		}

		public byte[] getBroadcast() {
			return broadcast;
		}

		public void setBroadcast(byte[] broadcast) {
			this.broadcast = broadcast;
		}

		byte[] broadcast;
		String pk;
		int dismissCount;
		GizBleWorkStatusType workStatus;

		public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
			this.bluetoothDevice = bluetoothDevice;
		}

		public String getMac() {
			return mac;
		}

		public void setMac(String mac) {
			this.mac = mac;
		}

		public String getPk() {
			return pk;
		}

		public void setPk(String pk) {
			this.pk = pk;
		}

		public int getDismissCount() {
			return dismissCount;
		}

		public void setDismissCount(int dismissCount) {
			this.dismissCount = dismissCount;
		}

		public GizBleWorkStatusType getWorkStatus() {
			return workStatus;
		}

		public void setWorkStatus(GizBleWorkStatusType workStatus) {
			this.workStatus = workStatus;
		}

	}

	/**
	 * Tracks adapter power. Turning on restarts scanning; turning off drops the link state and
	 * both scan lists and announces the change.
	 */
	BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent i) {
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(i.getAction())) {
				// 1000 is the fallback when the extra is absent, and it falls into default.
				switch (i.getIntExtra(BluetoothAdapter.EXTRA_STATE, 1000)) {
					case BluetoothAdapter.STATE_ON:

						startScanDevice();
						break;
					case BluetoothAdapter.STATE_TURNING_ON:
						break;
					case BluetoothAdapter.STATE_OFF:
						currentState = STATE_DISCONNECT;
						connectDevice = null;
						connectBleModel = null;
						cleanGatt();
						scanDeviceList.clear();
						tempDeviceList.clear();
						updateDeviceNetStatus();
						break;
					case BluetoothAdapter.STATE_TURNING_OFF:
						break;
					default:
						Log.e("BlueToothError", "");
						break;
				}
			}
		}
	};

	/**
	 * Runs on the Looper of the thread that created the engine. The switch runs after the base
	 * dispatch because dispatchMessage is overridden.
	 */
	Handler timeoutHandler = new Handler() {

		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			switch (msg.what) {
				// Retry tick: while still connecting, it wakes LoginDeviceThread for a new
				// connectGatt attempt and reschedules itself 4 s later.
				case MSG_RECONNECT:
					if (currentState == STATE_CONNECTING) {
						notifyLoginDeviceThread();
						sendEmptyMessageDelayed(MSG_RECONNECT, 4000);
					}
					break;
				case MSG_CONNECTTIMEOUT:
					removeMessages(MSG_RECONNECT);
					// The state is set before waking the thread so that its connect loop exits and
					// reports the timeout.
					currentState = STATE_CONNECT_TIMEOUT;
					notifyLoginDeviceThread();


					break;
				case MSG_SENDCOMMAND_TIMEOUT:
					SDKLog.e("");
					// During the handshake the state is left unchanged, so the woken login thread
					// reads the step as refused. Otherwise the caller gets REQUEST_TIMEOUT tagged
					// with currentSn. In both cases any queued frame is sent next.
					if (currentState == STATE_GETPASSCODE || currentState == STATE_LOGING) {
						notifyLoginDeviceThread();
					} else {
						Bundle b = new Bundle();
						b.putInt("sn", currentSn);
						b.putString("errorCode", GizWifiErrorCode.GIZ_SDK_REQUEST_TIMEOUT.name());
						updateDeviceReceiveData(b);
					}
					if (sendCommandList.size() != 0) {
						notifySendcommandThread();
					}

					break;
			}
		}

	};

	BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
			System.out.println("Connected Status:" + newState);
			// Service discovery continues the setup in onServicesDiscovered.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				gatt.discoverServices();
				System.out.println("Connected to GATT server.");
				System.out.println("Attempting to start service discovery");
				mBluetoothGatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// Drops while connecting are ignored so the retry loop keeps trying until the 15 s
				// timeout.
				if (currentState == STATE_CONNECTING) {
					return;
				}
				// Any other drop closes GATT and forgets queued frames and both characteristics,
				// then announces the status change.
				currentState = STATE_DISCONNECT;
				cleanGatt();

				sendCommandList.clear();
				commandGattCharacteristic = null;
				notifyGattCharacteristic = null;
				updateDeviceNetStatus();
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {

			// Searches every characteristic of every service for the command and notify UUIDs;
			// notification is enabled on the notify characteristic as soon as it is found.
			List<BluetoothGattService> services = gatt.getServices();
			if (services == null) return;
			for (BluetoothGattService s : services) {
				SDKLog.d("find BluetoothGattService uuid:" + s.getUuid().toString());
				List<BluetoothGattCharacteristic> chars =
					s.getCharacteristics();
				for (BluetoothGattCharacteristic c : chars) {

					if (c.getUuid().toString().contains(commandUUID.toLowerCase())) {
						commandGattCharacteristic = c;
						SDKLog.d("find commandUUID:" + c.getUuid().toString());
					}
					if (c.getUuid().toString().contains(notifyUUID.toLowerCase())) {
						notifyGattCharacteristic = c;
						SDKLog.d("find notifyUUID:" + c.getUuid().toString());
						mBluetoothGatt.setCharacteristicNotification(notifyGattCharacteristic, true);
					}
					if (commandGattCharacteristic == null || notifyGattCharacteristic == null)
						continue;

					// The state check lets this run once per attempt even though it sits inside
					// the loop. It moves the handshake to GETPASSCODE, ensures the send thread is
					// alive, and wakes LoginDeviceThread.
					if (currentState == STATE_CONNECTING) {
						currentState = STATE_GETPASSCODE;
						// one send thread serves every connection
						if (sendCommandThread == null || !sendCommandThread.isAlive()) {
							sendCommandThread = new SendCommandThread();
							sendCommandThread.start();
						}
						notifyLoginDeviceThread();

					}

				}
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			SDKLog.d("" + Utils.bytesToHexString(characteristic.getValue(), " "));
		}


		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			SDKLog.d("ble write:" + Utils.bytesToHexString(characteristic.getValue(), " "));
		}


		@Override
		public void onCharacteristicChanged(
			BluetoothGatt gatt,
			final BluetoothGattCharacteristic characteristic) {
			// Only notify-characteristic frames are handled, and nothing happens until mergeCmd
			// has a complete frame.
			if (!characteristic.getUuid().toString()
				.contains(notifyUUID.toLowerCase())) return;
			byte[] data = mergeCmd(characteristic.getValue());
			if (data == null) return;
			// Masking undoes sign extension: for code bytes 00 93, getCmdCode returns (byte)0x93 =
			// -109, and -109 & 0xFF = 147. A frame too short for a code gives -1, which masks to
			// 255 and hits default.
			int cmdCode = getCmdCode(data) & 0xFF;
			SDKLog.d("cmd:" + cmdCode + " finaldata:" + Utils.bytesToHexString(data, " "));
			byte[] cmdData = getCmdContent(data);
			Bundle b = new Bundle();
			switch (cmdCode) {
				case GET_PASSCODE_CALLBACK_CODE:
					// Non-null content moves the handshake to LOGING; the login thread is woken
					// either way and judges by the state.
					passcode = cmdData;
					if (passcode != null)
						currentState = STATE_LOGING;
					notifyLoginDeviceThread();
					break;
				case LOGIN_DEVICE_CALLBACK_CODE:
					if (cmdData != null && cmdData.length > 0 && cmdData[0] == 0) {
						currentState = STATE_CONNECTED;
					}
					notifyLoginDeviceThread();
					break;
				// Data pushed by the device, reported with serial 0 and the content unchanged.
				case BUSSINESS_91_CALLBACK_CODE:
					b.putInt("sn", 0);
					b.putByteArray("bussiness", cmdData);
					b.putString("errorCode", GizWifiErrorCode.GIZ_SDK_SUCCESS.name());
					updateDeviceReceiveData(b);
					break;
				// Replies to control frames: the first 4 content bytes are the serial. With flag
				// 1, bytes 4 and 5 hold the did length, of which only byte 5 is read. The did
				// follows, so the payload starts at 6 + didLen; for a 6-byte did that is offset
				// 12.
				case BUSSINESS_93_CALLBACK_CODE:
				case BUSSINESS_94_CALLBACK_CODE:

					if (cmdData == null || cmdData.length < 4) break;
					byte[] sn = new byte[4];
					System.arraycopy(cmdData, 0, sn, 0, 4);
					b.putInt("sn", Utils.toInt(sn));
					int offset = 4;
					if (getFlagCode(data) == 1) {
						if (cmdData.length < 6) break;
						// A did length byte of 0x80 or more reads as negative and drops the frame,
						// as does a did running past the content end.
						int didLen = cmdData[5];
						if (didLen < 0 || offset + 2 + didLen > cmdData.length) break;
						offset += 2 + didLen;
					}

					byte[] bussinessData = new byte[cmdData.length - offset];
					System.arraycopy(cmdData, offset, bussinessData, 0, bussinessData.length);
					b.putByteArray("bussiness", bussinessData);
					b.putString("errorCode", GizWifiErrorCode.GIZ_SDK_SUCCESS.name());
					updateDeviceReceiveData(b);
					break;
				// These replies are parsed from the whole frame by the protocol classes; a parse
				// exception is swallowed, so that frame produces no message.
				case GET_HARD_WARE_INFO_CALLBACK_CODE:
					b.putInt("", Utils.getSn());
					try {
						HardWareInfo hardwareInfo = new HardWareInfo(data);
						b.putParcelable("hardwareinfo", hardwareInfo);
						b.putString("errorCode", GizWifiErrorCode.GIZ_SDK_SUCCESS.name());
						updateHardwareInfo(b);
					} catch (Exception e) {

					}
					break;
				case CHECK_CAN_UPDATE_CALLBACK_CODE:
					b.putInt("", Utils.getSn());
					try {
						CanUpdateInfo canUpdateInfo = new CanUpdateInfo(data);
						b.putParcelable("canUpdateInfo", canUpdateInfo);
						b.putString("errorCode", GizWifiErrorCode.GIZ_SDK_SUCCESS.name());
						updateCanUpdateInfo(b);
					} catch (Exception e) {

					}
					break;
				case PRE_OTA_CHECK_CALLBACK_CODE:
					b.putInt("", Utils.getSn());
					try {
						OTAPreCheckParse otaPreCheckInfo = new OTAPreCheckParse(data);
						b.putParcelable("otaPreCheckInfo", otaPreCheckInfo);
						b.putString("errorCode", GizWifiErrorCode.GIZ_SDK_SUCCESS.name());
						updatePreCheckInfo(b);
					} catch (Exception e) {

					}
					break;
				case OTA_RESET_OFFSET_CALL_BACK:
					b.putInt("", Utils.getSn());
					try {
						OTAResetParse resetData = new OTAResetParse(data);
						b.putParcelable("resetData", resetData);
						b.putString("errorCode", GizWifiErrorCode.GIZ_SDK_SUCCESS.name());
						updateResetInfo(b);
					} catch (Exception e) {

					}
					break;
				case SEND_OTA_DATA_CALLBACK_CODE:
					b.putInt("", Utils.getSn());
					try {
						OTASendDataReplyParse sendDataReply = new OTASendDataReplyParse(data);
						b.putParcelable("sendDataReply", sendDataReply);
						b.putString("errorCode", GizWifiErrorCode.GIZ_SDK_SUCCESS.name());
						updateDataReplyInfo(b);
					} catch (Exception e) {

					}
					break;
				case OTA_COMPLETE_CALLBACK_CODE:
					b.putInt("", Utils.getSn());
					try {
						OTACompleteParse otaCompleteData = new OTACompleteParse(data);
						b.putParcelable("completeData", otaCompleteData);
						b.putString("errorCode", GizWifiErrorCode.GIZ_SDK_SUCCESS.name());
						updateCompleteInfo(b);
					} catch (Exception e) {

					}
					break;
				case OTA_CONTINUE_CALLBACK_CODE:
					b.putInt("", Utils.getSn());
					try {
						OTAContinueParse continueData = new OTAContinueParse(data);
						b.putParcelable("continueParse", continueData);
						b.putString("errorCode", GizWifiErrorCode.GIZ_SDK_SUCCESS.name());
						updateContinueInfo(b);
					} catch (Exception e) {

					}
					break;
				default:
					break;
			}
			// Every complete frame, whatever its code, cancels the send timeout and wakes the send
			// thread for the next queued frame.
			notifySendcommandThread();
		}


		@Override
		public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {

		}


	};


	/**
	 * Lazy singleton; the method is synchronized so two callers cannot create two instances.
	 */
	public static synchronized BluetoothChannelEngine getInstance() {
		if (mInstance == null) {
			mInstance = new BluetoothChannelEngine();
		}
		return mInstance;
	}

	/**
	 * Must run before scanning or connecting, since mContext and mBluetoothAdapter are set here.
	 * Both scan callbacks route to scanDeviceFilter, and the receiver is registered on the
	 * application context. pkList is kept by reference, so setFilterPkList appends to the caller's
	 * list.
	 */
	public void initEngine(Context context, List<String> pkList) {


		scanCallback =
			new ScanCallback() {
				@Override
				public void onScanResult(int callbackType, ScanResult result) {
					BluetoothDevice device = result.getDevice();

					scanDeviceFilter(device, result.getScanRecord().getBytes());

					super.onScanResult(callbackType, result);
				}

				@Override
				public void onScanFailed(int errorCode) {
					super.onScanFailed(errorCode);
					Log.e("onScanFailed", errorCode + " restartble");
				}
			};
		mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
			@Override
			public void onLeScan(final BluetoothDevice device, int rssi, final byte[] scanRecord) {
				scanDeviceFilter(device, scanRecord);

			}
		};
		if (mBluetoothAdapter == null) {
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}
		IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		context.getApplicationContext().registerReceiver(bluetoothStateReceiver, filter);
		mContext = context;
		filterPkList = pkList;
		startScanDevice();
	}


	/**
	 * Two sightings count as the same when mac, product key, work status and name all match; null
	 * and empty names compare equal. Product keys are also compared with isMacEqual.
	 */
	private boolean isSameBleDevice(BleDeviceModel device1, BleDeviceModel device2) {
		String name1 = device1.getBluetoothDevice().getName();
		String name2 = device2.getBluetoothDevice().getName();
		if (TextUtils.isEmpty(name1)) name1 = "";
		if (TextUtils.isEmpty(name2)) name2 = "";

		if (Utils.isMacEqual(device1.getMac(), device2.getMac())
			&& Utils.isMacEqual(device1.getPk(), device2.getPk())
			&& device1.getWorkStatus() == device2.getWorkStatus()
			&& name2.equals(name1)) return true;
		return false;
	}

	/**
	 * Index of the first model whose mac matches by isMacEqual, or -1.
	 */
	private int getDevicesIndex(List<BleDeviceModel> devices, String mac) {
		int index = -1;
		for (int i = 0; i < devices.size(); i++) {
			if (Utils.isMacEqual(devices.get(i).getMac(), mac)) {
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * Handles one advertisement. The mac and product key come from the parsed advertisement, not
	 * from device.getAddress(). The sighting is recorded for this round, and scanDeviceList gains
	 * or replaces an entry; the status is announced only when an entry is new or has changed.
	 */
	public void scanDeviceFilter(BluetoothDevice device, byte[] scanRecord) {
		BleConfigParse advertisement = new BleConfigParse(scanRecord, filterPkList);

		// Devices without an address or name are ignored, as are advertisements BleConfigParse
		// rejects.
		if (device == null || (device.getAddress() == null) || device.getName() == null || !advertisement.getSuccess())
			return;

		String mac = advertisement.getMac();
		String pk = advertisement.getProductKey();
		int tempIndex = getDevicesIndex(tempDeviceList, mac);
		int scanIndex = getDevicesIndex(scanDeviceList, mac);

		BleDeviceModel bleModel = new BleDeviceModel();
		bleModel.setBluetoothDevice(device);
		bleModel.setMac(mac);
		bleModel.setPk(pk);
		bleModel.setWorkStatus(advertisement.getWorkStatus());
		bleModel.setBroadcast(scanRecord);


		if (tempIndex == -1)
			tempDeviceList.add(bleModel);
		else
			tempDeviceList.set(tempIndex, bleModel);
		if (scanIndex == -1) {
			scanDeviceList.add(bleModel);
			updateDeviceNetStatus();
		} else {
			BleDeviceModel oldDevice = scanDeviceList.get(scanIndex);
			if (!isSameBleDevice(oldDevice, bleModel)) {
				scanDeviceList.set(scanIndex, bleModel);
				SDKLog.d("updateBleDevice :" + oldDevice.getMac());
				updateDeviceNetStatus();
			}
		}
	}

	/**
	 * Scans in rounds while isSearchDevice holds. A round scans 8 s, stops and prunes, but only
	 * when the app is in the foreground, the adapter is on and the screen is on; otherwise it
	 * idles 1 s at a time. An interrupt ends the thread at its next sleep because the catch sits
	 * outside the loop.
	 */
	private class SearchDeviceThread extends Thread {

		@Override
		public void run() {
			super.run();
			try {
				while (isSearchDevice) {
					if (!Utils.isApkBackground(mContext) &&
						mBluetoothAdapter.isEnabled()
						&& Utils.isScreenOn(mContext)) {
						searchDevice();
						Thread.sleep(SCAN_TIME);
						stopSearch();
						checkDevice();
					}
					Thread.sleep(SCAN_SLEEP_TIME);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Restarts scanning: a running search thread is flagged off and interrupted, then a new one
	 * starts. Does nothing before initEngine sets mContext.
	 */
	public void startScanDevice() {
		if (mContext == null) return;
		if (isSearchDevice) {
			if (searchDeviceThread != null) {
				isSearchDevice = false;
				searchDeviceThread.interrupt();
			}
		}
		if (!isSearchDevice) {
			isSearchDevice = true;
			searchDeviceThread = new SearchDeviceThread();
			searchDeviceThread.start();
		}
	}

	/**
	 * Request code 6 with no content; reply 7 carries the passcode.
	 */
	private void getPasscode() {
		sendCommand(makeFlag0Cmd(new byte[]{0, 6}, null));
	}

	/**
	 * Request code 8 with the passcode as content; reply 9 reports the result.
	 */
	private void loginDevice() {
		sendCommand(makeFlag0Cmd(new byte[]{0, 8}, passcode));
	}

	/**
	 * Builds a flag-1 frame with code 0x93 and content of serial bytes, 00, the did length, the
	 * did, then data. The serial waits in snList until this frame is written. The did length is
	 * one byte, so the did must not exceed 255 bytes.
	 */
	public void controlDeviceWithDid(byte[] data, byte[] didContent, int sn) {
		snList.add(sn);
		byte[] snData = Utils.toHH(sn);
		byte[] didCodeData = new byte[]{0, (byte) didContent.length};

		byte[] content = new byte[snData.length + didCodeData.length + didContent.length + data.length];
		int pos = 0;
		System.arraycopy(snData, 0, content, pos, snData.length);
		pos += snData.length;
		System.arraycopy(didCodeData, 0, content, pos, didCodeData.length);
		pos += didCodeData.length;
		System.arraycopy(didContent, 0, content, pos, didContent.length);
		pos += didContent.length;
		System.arraycopy(data, 0, content, pos, data.length);
		sendCommand(makeFlag1Cmd(new byte[]{0, (byte) 0x93}, content));
	}

	/**
	 * Same code with flag 0 and no did: serial bytes followed by data.
	 */
	public void controlDeviceWithOutDid(byte[] data, int sn) {
		snList.add(sn);
		byte[] snData = Utils.toHH(sn);
		byte[] content = new byte[snData.length + data.length];
		int pos = 0;
		System.arraycopy(snData, 0, content, pos, snData.length);
		pos += snData.length;
		System.arraycopy(data, 0, content, pos, data.length);
		sendCommand(makeFlag0Cmd(new byte[]{0, (byte) 0x93}, content));
	}

	/**
	 * Request code 19 with no content; reply 20 is parsed into HardWareInfo.
	 */
	public void getDeviceHardware() {
		sendCommand(makeFlag0Cmd(new byte[]{0, 19}, null));
	}

	/**
	 * Request code 65 with one content byte: 2 for MCU firmware, and 1 for module firmware or any
	 * other type.
	 */
	public void checkDeviceCanUpdate(GizOTAFirmwareType type) {

		byte[] data = new byte[]{1};
		switch (type) {
			case GizOTAFirmareMcu:
				data = new byte[]{2};
				break;
			case GizOTAFirmareModule:
				data = new byte[]{1};
				break;
		}
		sendCommand(makeFlag0Cmd(new byte[]{0, 65}, data));
	}

	/**
	 * Queues a whole frame. The send thread is woken only when this leaves exactly one frame
	 * queued; frames behind it wait for a reply or the send timeout.
	 */
	public void sendCommand(byte[] data) {
		sendCommandList.add(data);
		if (sendCommandList.size() == 1) {
			notifySendcommandThread();

		}
	}


	/**
	 * Prunes scanDeviceList after each round. An entry seen this round gets dismissCount 0 and
	 * stays; one not seen reaches 1 and is removed, so a single missed round drops a device. While
	 * not disconnected, the connected model counts as seen so the linked device stays listed. Macs
	 * are compared here with exact equals. The status is announced only when something was
	 * removed.
	 */
	public void checkDevice() {
		if (Utils.isApkBackground(mContext)) return;
		if (!mBluetoothAdapter.isEnabled()) return;
		if (!Utils.isScreenOn(mContext)) return;

		if (currentState != STATE_DISCONNECT) {
			if (!tempDeviceList.contains(connectBleModel)) tempDeviceList.add(connectBleModel);
		}

		List<BleDeviceModel> checkList = new ArrayList<BleDeviceModel>();
		checkList.addAll(scanDeviceList);

		for (int i = 0; i < scanDeviceList.size(); i++) {
			BleDeviceModel bleDevice = scanDeviceList.get(i);
			bleDevice.setDismissCount(bleDevice.getDismissCount() + 1);
			for (int j = 0; j < tempDeviceList.size(); j++) {
				SDKLog.d("scanbledevice:" + bleDevice.getMac() + " " + bleDevice.getDismissCount());
				if (bleDevice.getMac().equals(tempDeviceList.get(j).getMac())) {
					bleDevice.setDismissCount(0);
					checkList.remove(bleDevice);
				}
			}
			if (bleDevice.getDismissCount() < 1) checkList.remove(bleDevice);

		}
		scanDeviceList.removeAll(checkList);
		if (checkList.size() == 0) return;
		updateDeviceNetStatus();
	}

	/**
	 * Offline devices go into filterMacList. When a listed device comes back online, a connected
	 * BLE link to the same mac is dropped and the mac leaves the list.
	 */
	public void setFilterMacList(GizWifiDevice device) {
		SDKLog.d("netStatus:" + device.getMacAddress() + " " + device.getNetStatus());
		if (device.getNetStatus() == GizWifiDeviceNetStatus.GizDeviceOffline) {
			if (!filterMacList.contains(device.getMacAddress())) {
				filterMacList.add(device.getMacAddress());
			}
		} else {
			if (filterMacList.contains(device.getMacAddress())) {
				if (connectBleModel != null && Utils.isMacEqual(connectBleModel.getMac(), device.getMacAddress())) {
					if (currentState == STATE_CONNECTED) disconnectDevice();
				}
				filterMacList.remove(device.getMacAddress());
			}
		}
	}

	public void setFilterPkList(String productKey) {
		filterPkList.add(productKey);
	}

	/**
	 * Starts a handshake to a scanned device. Calls for the device already being set up are
	 * ignored, and for a device already connected, success is reported at once. Otherwise the last
	 * scanned entry with a matching mac is chosen; if none matches, DEVICE_NOT_FOUND is reported.
	 */
	public void connectDevice(String mac, boolean isJustGetPasscode) {
		this.isJustGetPasscode = isJustGetPasscode;
		if (connectBleModel != null && Utils.isMacEqual(connectBleModel.getMac(), mac)) {
			if (currentState == STATE_CONNECTING || currentState == STATE_GETPASSCODE || currentState == STATE_LOGING) {
				return;
			} else if (currentState == STATE_CONNECTED) {
				updateDeviceConnectStatus(GizWifiErrorCode.GIZ_SDK_SUCCESS);
				return;
			}
		}

		BluetoothDevice foundDevice = null;
		for (int i = 0; i < scanDeviceList.size(); i++) {
			String deviceMac = scanDeviceList.get(i).getMac();
			if (Utils.isMacEqual(deviceMac, mac)) {
				connectBleModel = scanDeviceList.get(i);
				foundDevice = connectBleModel.getBluetoothDevice();
			}
		}
		if (foundDevice == null) {
			updateDeviceConnectStatus(GizWifiErrorCode.GIZ_OPENAPI_DEVICE_NOT_FOUND);
			return;
		}
		connectDevice = foundDevice;
		// connectDevice was just set non-null, so this branch always runs. Any current link is
		// dropped, and the new thread starts 300 ms later on a Handler of the calling thread's
		// Looper.
		int connectTimeout = 0;
		if (connectDevice != null) {
			disconnectDevice();
			connectTimeout = 300;
		}
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				// Set right before starting the thread, because its connect loop runs only while
				// CONNECTING.
				currentState = STATE_CONNECTING;
				SDKLog.d("start connect bt device");
				loginDeviceThread = new LoginDeviceThread();
				loginDeviceThread.start();
			}
		}, connectTimeout);

	}

	/**
	 * Closes any previous GATT, then connects directly with autoConnect false. LE transport is
	 * requested from API 23, and the 1M PHY from API 26.
	 */
	public void startConnect() {
		cleanGatt();
		if (Build.VERSION.SDK_INT >= 26) {
			mBluetoothGatt = connectDevice.connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_1M_MASK);
		} else if (Build.VERSION.SDK_INT >= 23) {
			mBluetoothGatt = connectDevice.connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
		} else {
			mBluetoothGatt = connectDevice.connectGatt(mContext, false, mGattCallback);
		}
	}

	/**
	 * Cancels the pending send timeout before waking the thread, so a reply and its timeout are
	 * not both acted on.
	 */
	public void notifySendcommandThread() {
		timeoutHandler.removeMessages(MSG_SENDCOMMAND_TIMEOUT);
		if (null != sendCommandThread) sendCommandThread.unLock();
	}

	public void notifyLoginDeviceThread() {
		if (loginDeviceThread != null) loginDeviceThread.unLock();
	}

	/**
	 * Wakes a parked handshake, cancels the connect timers and closes GATT. The state becomes
	 * DISCONNECT only when a GATT object existed; otherwise currentState is left as it was.
	 */
	public synchronized void disconnectDevice() {

		notifyLoginDeviceThread();
		timeoutHandler.removeMessages(MSG_CONNECTTIMEOUT);
		timeoutHandler.removeMessages(MSG_RECONNECT);
		if (mBluetoothGatt != null) {
			cleanGatt();
			currentState = STATE_DISCONNECT;
		}
	}

	/**
	 * Clearing the field after close keeps later calls from reusing a released client.
	 */
	private void cleanGatt() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.disconnect();
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
	}

	/**
	 * Layout is head, length field, flag 0, two-byte code, content; the length counts flag, code
	 * and content. Example: getPasscode gives 1 + 2 + 0 = 3, length field 03, frame 00 00 00 03 03
	 * 00 00 06.
	 */
	private byte[] makeFlag0Cmd(byte[] cmd, byte[] ex) {
		if (ex == null) ex = new byte[0];

		int leng = cmd.length + FLAG_0_CODE.length + ex.length;

		byte[] lengCode = Utils.hexStringToBytes(getLength(leng));

		byte[] data = new byte[HEAD_CODE.length + lengCode.length + FLAG_0_CODE.length + cmd.length + ex.length];
		int pos = 0;
		System.arraycopy(HEAD_CODE, 0, data, pos, HEAD_CODE.length);
		pos += HEAD_CODE.length;

		System.arraycopy(lengCode, 0, data, pos, lengCode.length);
		pos += lengCode.length;

		System.arraycopy(FLAG_0_CODE, 0, data, pos, FLAG_0_CODE.length);
		pos += FLAG_0_CODE.length;
		System.arraycopy(cmd, 0, data, pos, cmd.length);
		pos += cmd.length;
		System.arraycopy(ex, 0, data, pos, ex.length);
		return data;
	}

	/**
	 * Same layout with flag byte 1. The buffer size uses FLAG_0_CODE.length, which equals
	 * FLAG_1_CODE.length.
	 */
	private byte[] makeFlag1Cmd(byte[] cmd, byte[] ex) {
		if (ex == null) ex = new byte[0];
		int leng = cmd.length + FLAG_1_CODE.length + ex.length;
		byte[] lengCode = Utils.hexStringToBytes(getLength(leng));
		byte[] data = new byte[HEAD_CODE.length + lengCode.length + FLAG_0_CODE.length + cmd.length + ex.length];
		int pos = 0;
		System.arraycopy(HEAD_CODE, 0, data, pos, HEAD_CODE.length);
		pos += HEAD_CODE.length;

		System.arraycopy(lengCode, 0, data, pos, lengCode.length);
		pos += lengCode.length;

		System.arraycopy(FLAG_1_CODE, 0, data, pos, FLAG_1_CODE.length);
		pos += FLAG_1_CODE.length;
		System.arraycopy(cmd, 0, data, pos, cmd.length);
		pos += cmd.length;
		System.arraycopy(ex, 0, data, pos, ex.length);
		return data;
	}

	/**
	 * Reads the two bytes after the flag as signed values, the first shifted left 8; callers mask
	 * with 0xFF. Returns -1 if the frame ends first.
	 */
	private int getCmdCode(byte[] data) {
		int pos = HEAD_CODE.length;
		pos += getCmdLengthCount(data);
		if (pos + FLAG_0_CODE.length + 1 >= data.length) return -1;
		int code = data[pos + FLAG_0_CODE.length] << 8;
		code += data[pos + FLAG_0_CODE.length + 1];
		return code;
	}

	/**
	 * The flag sits at index 4 plus the length-field size.
	 */
	private int getFlagCode(byte[] data) {
		int pos = HEAD_CODE.length;
		pos += getCmdLengthCount(data);
		return data[pos];
	}

	/**
	 * Content runs from after the flag and two code bytes to the frame end, at index 4 +
	 * length-field size + 3. Example: a 12-byte frame with length 07 yields bytes 8 to 11. Returns
	 * null for a zero length or when no room is left.
	 */
	private byte[] getCmdContent(byte[] data) {
		if (data == null) return null;
		if (getCmdLength(data) == 0) return null;
		int pos = HEAD_CODE.length;
		pos += getCmdLengthCount(data);
		if (data.length - pos - 2 - 1 < 0) return null;
		byte[] cmd = new byte[data.length - pos - 2 - 1];
		System.arraycopy(data, pos + 2 + 1, cmd, 0, cmd.length);
		return cmd;
	}

	/**
	 * Encodes a length as hex text: 7 bits per byte, lowest group first, top bit set on all but
	 * the last byte. Example: 300 % 128 = 44, and 44 + 128 = 172 gives "ac". Then (300 - 44)/128 =
	 * 2 gives "02", so the result is "AC02", which getCmdLength decodes back to 300.
	 */
	private String getLength(int leng) {
		String str = "";

		if (leng < 128) {
			str = getHexStr(leng).toUpperCase();
			return str;
		} else {
			int remainder = leng % (128);
			str = getHexStr(remainder + 128) + getLength((leng - remainder) / 128);
			return str.toUpperCase();
		}
	}

	/**
	 * Pads a single hex digit to two, e.g. 3 becomes "03"; every input here is below 256.
	 */
	private String getHexStr(int i) {
		String str = Integer.toHexString(i);
		if (str.length() != 2) str = "0" + str;

		return str;
	}

	/**
	 * Starts at 1 and adds one for each byte from index 4 whose top bit is set, up to 4; each step
	 * also requires a following byte. Example: AC 02 gives 2.
	 */
	private int getCmdLengthCount(byte[] data) {
		int pos = HEAD_CODE.length;
		if (pos + 1 < data.length && (data[pos] & 0xFF) >= 128) {
			pos++;
			if (pos + 1 < data.length && (data[pos] & 0xFF) >= 128) {
				pos++;
				if (pos + 1 < data.length && (data[pos] & 0xFF) >= 128) {
					pos++;
				}
			}
		}
		// the length field starts at byte 4 and takes one to four bytes
		return pos - 3;
	}

	/**
	 * On API 31 and later, scanning needs both BLUETOOTH_SCAN and BLUETOOTH_CONNECT granted;
	 * otherwise it logs and returns without scanning. A fresh tempDeviceList starts this round's
	 * sightings.
	 */
	private void searchDevice() {

		if (Build.VERSION.SDK_INT >= 31) {
			if (mContext.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED ||
				mContext.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
				SDKLog.e("need BLUETOOTH_SCAN and PERMISSION_GRANTED permission");
				return;
			}
		}
		tempDeviceList = new ArrayList<BleDeviceModel>();
		SDKLog.d("startSearchMeshDevice");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

			mBluetoothAdapter.getBluetoothLeScanner().startScan(Collections.singletonList(scanFilter), scanSettings, scanCallback);
		} else {
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		}

	}

	/**
	 * Stops the scan with the same callback that started it, and returns quietly when no scanner
	 * is available.
	 */
	private void stopSearch() {
		if (mBluetoothAdapter == null) return;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			BluetoothLeScanner scan = mBluetoothAdapter.getBluetoothLeScanner();
			if (scan == null) return;

			scan.stopScan(scanCallback);
		} else {
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}

	/**
	 * Sends a bare MSG_BLE_STATUS with no data attached.
	 */
	private void updateDeviceNetStatus() {
		Message message = new Message();
		message.what = MessageHandler.MSG_BLE_STATUS;
		MessageHandler.getSingleInstance().getHandler().sendMessage(message);
	}

	/**
	 * Passcode-only runs report MSG_PASSCODE to MessageHandler, with the passcode text only on
	 * success plus the device mac and product key. Normal runs send MSG_LOGIN_ACK to the device's
	 * own handler, if one is found.
	 */
	private void updateDeviceConnectStatus(final GizWifiErrorCode status) {

		if (isJustGetPasscode) {
			Message message = new Message();
			message.obj = status;
			message.what = MessageHandler.MSG_PASSCODE;

			Bundle bundle = new Bundle();
			bundle.putString("passcode", status == GizWifiErrorCode.GIZ_SDK_SUCCESS ? getPasscodeStr() : null);
			if (connectBleModel != null) {
				String mac = connectBleModel.getMac();
				String pk = connectBleModel.getPk();
				bundle.putString("mac", mac);
				bundle.putString("productKey", pk);
			}
			message.setData(bundle);
			MessageHandler.getSingleInstance().getHandler().sendMessage(message);
		} else {
			Message message = new Message();
			message.obj = status;
			message.what = GizWifiBleDevice.MSG_LOGIN_ACK;
			Handler handler = getDeviceHandler();
			if (handler != null) handler.sendMessage(message);
		}
	}

	/**
	 * Each update method wraps the Bundle in a Message with a fixed what and sends it to
	 * getDeviceHandler's handler; without a handler the data is dropped.
	 */
	private void updateDeviceReceiveData(Bundle bundle) {

		Message message = new Message();
		message.setData(bundle);
		message.what = GizWifiBleDevice.MSG_RECEIVE_DATA;
		Handler handler = getDeviceHandler();
		if (handler != null) handler.sendMessage(message);
	}

	private void updateHardwareInfo(Bundle bundle) {

		Message message = new Message();
		message.setData(bundle);
		message.what = GizWifiBleDevice.MSG_HARDWARE_INFO;
		Handler handler = getDeviceHandler();
		if (handler != null) handler.sendMessage(message);
	}

	private void updateCanUpdateInfo(Bundle bundle) {

		Message message = new Message();
		message.setData(bundle);
		message.what = GizWifiBleDevice.MSG_CAN_UPDATE_INFO;
		Handler handler = getDeviceHandler();
		if (handler != null) handler.sendMessage(message);
	}

	private void updateResetInfo(Bundle bundle) {

		Message message = new Message();
		message.setData(bundle);
		message.what = GizWifiBleDevice.MSG_OTA_RESET_REPLY;
		Handler handler = getDeviceHandler();
		if (handler != null) handler.sendMessage(message);
	}

	private void updatePreCheckInfo(Bundle bundle) {

		Message message = new Message();
		message.setData(bundle);
		message.what = GizWifiBleDevice.MSG_PRE_OTA_INFO;
		Handler handler = getDeviceHandler();
		if (handler != null) handler.sendMessage(message);
	}

	private void updateDataReplyInfo(Bundle bundle) {

		Message message = new Message();
		message.setData(bundle);
		message.what = GizWifiBleDevice.MSG_OTA_DATA_REPLY;
		Handler handler = getDeviceHandler();
		if (handler != null) handler.sendMessage(message);
	}

	private void updateCompleteInfo(Bundle bundle) {

		Message message = new Message();
		message.setData(bundle);
		message.what = GizWifiBleDevice.MSG_OTA_COMPLETE;
		Handler handler = getDeviceHandler();
		if (handler != null) handler.sendMessage(message);
	}

	private void updateContinueInfo(Bundle bundle) {

		Message message = new Message();
		message.setData(bundle);
		message.what = GizWifiBleDevice.MSG_OTA_CONTINUE_REPLY;
		Handler handler = getDeviceHandler();
		if (handler != null) handler.sendMessage(message);
	}

	/**
	 * Set by connectDevice. LoginDeviceThread reads it to stop after the passcode, and
	 * updateDeviceConnectStatus reads it to choose the receiver.
	 */
	boolean isJustGetPasscode;

	/**
	 * Returns the BLE handler of the registered device whose mac matches the connected model;
	 * returns null without a connected model or a match.
	 */
	public Handler getDeviceHandler() {
		if (connectBleModel != null) {
			List<GizWifiDevice> deviceList = SDKEventManager.getInstance().getBleDeviceList();
			for (GizWifiDevice device : deviceList) {
				if (Utils.isMacEqual(device.getMacAddress(), connectBleModel.getMac())) {					
					return ((GizWifiBleDevice) device).getBleHandler();
				}
			}
		}
		return null;
	}
}
