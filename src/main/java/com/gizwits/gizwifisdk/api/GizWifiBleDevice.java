/*
 * Represents a Bluetooth-reachable device: while it is local and controlled over Bluetooth,
 * data-point writes and status reads go through the shared Bluetooth channel engine, and otherwise
 * through the parent GizWifiDevice. It also runs a firmware update check and an OTA upgrade as
 * chains of one-shot listener fields, each set just before a command is sent and cleared by the
 * reply or by a timeout runnable. Replies arrive as messages on bleHandler, on the main looper,
 * and are passed to whichever pending listener is non-null. An upgrade goes from cloud lookup to
 * download, device pre-check, a packet loop paced by acknowledgements, a completion reply, and
 * then a reconnect after 10 s to compare the running version with the target. Offset, packet size,
 * image, target version and firmware type are fields shared by every step, and cleanOta ends a
 * run.
 */
package com.gizwits.gizwifisdk.api;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;

import com.gizwits.gizwifisdk.enumration.GizBleWorkStatusType;
import com.gizwits.gizwifisdk.enumration.GizOTAEventType;
import com.gizwits.gizwifisdk.enumration.GizOTAFirmwareType;
import com.gizwits.gizwifisdk.enumration.GizWifiDeviceNetStatus;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.gizwits.gizwifisdk.listener.GizDeviceBleOTAListener;
import com.gizwits.gizwifisdk.listener.GizWifiDeviceListener;
import com.gizwits.gizwifisdk.log.SDKLog;
import com.gizwits.gizwifisdk.protocol.CanUpdateInfo;
import com.gizwits.gizwifisdk.protocol.HardWareInfo;
import com.gizwits.gizwifisdk.protocol.OTACompleteParse;
import com.gizwits.gizwifisdk.protocol.OTAContinueParse;
import com.gizwits.gizwifisdk.protocol.OTAPackageConstructor;
import com.gizwits.gizwifisdk.protocol.OTAPreCheckConstructor;
import com.gizwits.gizwifisdk.protocol.OTAPreCheckParse;
import com.gizwits.gizwifisdk.protocol.OTAResetConstructor;
import com.gizwits.gizwifisdk.protocol.OTAResetParse;
import com.gizwits.gizwifisdk.protocol.OTASendDataReplyParse;
import com.http.HttpException;
import com.http.RequestDownloadFileListener;
import com.http.RequestListener;
import com.http.openApiRequest.OTA.bean.OpenApiUpdateAndCheckResult;
import com.http.openApiRequest.bean.OpenApiResult;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GizWifiBleDevice extends GizWifiDevice implements Parcelable {

	/**
	 * Message codes handled by bleHandler; each one selects a case in dispatchMessage, which reads
	 * its payload from the message obj or from its Bundle.
	 */
	public static final int MSG_LOGIN_ACK = 1;
	public static final int MSG_UPDATE_BLE_STATUS = 2;
	public static final int MSG_RECEIVE_DATA = 3;
	public static final int MSG_HARDWARE_INFO = 4;
	public static final int MSG_CAN_UPDATE_INFO = 5;
	public static final int MSG_PRE_OTA_INFO = 6;
	public static final int MSG_OTA_DATA_REPLY = 7;
	public static final int MSG_OTA_COMPLETE = 8;
	public static final int MSG_OTA_RESET_REPLY = 9;
	public static final int MSG_OTA_CONTINUE_REPLY = 10;

	/**
	 * When false, connectBle refuses to connect, and write and getDeviceStatus always take the
	 * parent's path instead of the Bluetooth channel.
	 */
	boolean isBlueLocal;

	public String bleAlias = "";
	/**
	 * Holds the device's current version while checkOTAFile builds the cloud query; the cloud
	 * replies then overwrite it with the target version, which the pre-check command and the
	 * post-reboot comparison both use.
	 */
	private String currentVer;
	/**
	 * Downloaded firmware image; sendFirmwareUnit cuts it into packets of maxPackageLen bytes
	 * starting at currentSendLen.
	 */
	private byte[] currentFirmware;

	/**
	 * 内部控制代码
	 */

	private GizOTAFirmwareType currentOTAType = GizOTAFirmwareType.GizOTAFirmareModule;
	/**
	 * Byte offset of the next packet to send; the packet number is currentSendLen / maxPackageLen,
	 * so offset 512 with a 128-byte maximum is packet 4.
	 */
	private int currentSendLen = 0;
	/**
	 * Comes from the device's pre-check reply and stays 0 until then; sendFirmwareUnit and the ack
	 * check divide by it, so packets may only be sent after that reply.
	 */
	private int maxPackageLen = 0;

	/**
	 * Retransmit timer for the packet in flight, null when none is armed; sendFirmwareRetryNum
	 * counts how many times it has fired since the last accepted ack.
	 */
	private Runnable sendFirmwareTimeoutRunnable;
	private int sendFirmwareRetryNum = 0;
	/**
	 * Armed when the device asks the sender to pause (reply state 4); a continue reply cancels it,
	 * otherwise it ends the upgrade after waiteFirmwareTime.
	 */
	private Runnable sendFirmwareWaitTimeoutRunnable;
	/**
	 * A Handler made without a Looper argument uses the looper of the thread that constructs this
	 * object.
	 */
	private Handler sendFirmwareTimeoutHandler = new Handler();

	private GizBleWorkStatusType bleWorkStatus = GizBleWorkStatusType.OnBording;

	/**
	 * Timeouts in milliseconds: 8 s for a packet ack, 60 s for a continue after a pause, and 4 s
	 * for most single command replies.
	 */
	private int sendFirmwareTime = 8000;
	private int waiteFirmwareTime = 60000;
	private int baseTimeout = 4000;
	private Handler timeHandler = new Handler();

	/**
	 * Set only by startUpgrade and cleared only by cleanOta; it blocks a second upgrade, and
	 * packet replies are ignored while it is false.
	 */
	private boolean OTAIsRunning = false;

	/**
	 * Pending-reply slots: a non-null slot means a reply is still awaited, and bleHandler delivers
	 * each reply kind only to its non-null slot, so a late reply after a timeout is dropped.
	 */
	GizWifiDeviceListener checkUpdateConnectListener = null;
	GizWifiDeviceListener checkUpdateGetHardwareInfoListener = null;
	GizDeviceBleOTAListener startUpgradeListener = null;
	GizDeviceBleOTAListener checkUpdateListener = null;
	GizDeviceBleOTAListener checkUpdateOTADeviceStateListener = null;
	GizDeviceBleOTAListener checkUpdateResetOffsetListener = null;
	GizDeviceBleOTAListener checkUpdatePreOtaListener = null;
	/**
	 * Fixed handler for packet replies, never cleared: state 0 accepts a packet, 1 and 2 are
	 * packet number and length errors, 3 asks for the same packet again, 4 accepts it but asks for
	 * a pause, and 5 is a device error.
	 */
	GizDeviceBleOTAListener checkUpdateOTADataReplyListener = new GizDeviceBleOTAListener() {
		@Override
		public void didOTADataReply(GizWifiErrorCode errorCode, OTASendDataReplyParse replyParse) {
			if (!OTAIsRunning) {
				return;
			}
			int state = replyParse.getState();
			int packageNum = replyParse.getPackageNum();
			SDKLog.d("startUpgrade:设备回复下发的OTA数据:" + state);
			switch (state) {
			case 0:
				// An ack counts only when its packet number equals the packet last sent; with
				// currentSendLen 256 and maxPackageLen 128 only packet 2 advances, and stale or
				// duplicate acks return unchanged.
				int realnum = currentSendLen / maxPackageLen;
				SDKLog.e("startUpgrade:应答的包号:" + packageNum + " 当前包号:" + realnum);
				if (realnum != packageNum) {
					return;
				}
				resetSendFirmwareTimeout();
				// Once the offset passes the image end nothing more is sent; the retransmit timer
				// was already cleared, so the run now waits for MSG_OTA_COMPLETE.
				currentSendLen = currentSendLen + maxPackageLen;
				if (currentSendLen >= currentFirmware.length) {
					SDKLog.e("startUpgrade:已经发送完最后一包，等待设备回复接收完成");
					return;
				}

				sendFirmwareUnit();
				break;

			case 1:
				quitOTA(GizWifiErrorCode.GIZ_SDK_OTA_PACKAGE_NUMBER_ERROR);
				break;
			case 2:// 长度错误
				quitOTA(GizWifiErrorCode.GIZ_SDK_OTA_PACKAGE_LENGTH_ERROR);
				break;
			// currentSendLen is not advanced here, so sendFirmwareUnit repeats the same packet.
			case 3:
				resetSendFirmwareTimeout();
				sendFirmwareUnit();
				break;
			// The packet counts as received and the offset moves past it, but no retransmit timer
			// is armed; sending resumes only on MSG_OTA_CONTINUE_REPLY within waiteFirmwareTime.
			case 4:
				resetSendFirmwareTimeout();
				currentSendLen = currentSendLen + maxPackageLen;
				sendFirmwareWaitTimeoutRunnable = new Runnable() {
					@Override
					public void run() {
						SDKLog.d("startUpgrade:quitOTA 等待超过30s");
						quitOTA(GizWifiErrorCode.GIZ_SDK_DEVICE_NO_RESPONSE);
						sendFirmwareWaitTimeoutRunnable = null;
					}
				};
				sendFirmwareTimeoutHandler.postDelayed(sendFirmwareWaitTimeoutRunnable, waiteFirmwareTime);
				SDKLog.d("startUpgrade:等待通知再发送");
				break;
			case 5:
				SDKLog.d("startUpgrade:quitOTA 其他原因设备报错");
				quitOTA(GizWifiErrorCode.GIZ_SDK_DEVICE_NO_RESPONSE);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 获取到OTA文件地址
	 */
	RequestListener<OpenApiResult<OpenApiUpdateAndCheckResult>> openApiCheckAndUpdateListener = new RequestListener<OpenApiResult<OpenApiUpdateAndCheckResult>>() {

		// Cloud reply for the checkUpdate path: failures go straight to checkUpdateListener, while
		// a successful reply goes on to ask the device whether it can accept firmware of the
		// requested type.
		@Override
		public void onException(HttpException e) {
			SDKLog.d("startUpgrade:云端报错" + e.toString());
			if (checkUpdateListener == null) {
				return;
			}
			checkUpdateListener.didCheckUpdate(GizWifiErrorCode.GIZ_SDK_OTA_FIRMWARE_CHECK_UPDATE_FAILED,
					GizWifiBleDevice.this, null, null);
		}

		@Override
		public void onError(OpenApiResult<OpenApiUpdateAndCheckResult> errorResp) {
			SDKLog.d("startUpgrade:云端报错");
			if (checkUpdateListener == null) {
				return;
			}
			// currentVer still holds the device's own version here, because checkOTAFile set it
			// and only onComplete replaces it.
			checkUpdateListener.didCheckUpdate(errorResp.getCode(), GizWifiBleDevice.this, null, currentVer);
		}

		@Override
		public void onComplete(OpenApiResult<OpenApiUpdateAndCheckResult> ret) {
			SDKLog.d("startUpgrade:云端回复允许升级");
			if (checkUpdateListener == null) {
				return;
			}
			OpenApiUpdateAndCheckResult result = ret.getData();

			SDKLog.d("startUpgrade:固件地址:" + result.getDownloadUrl());
			// From here currentVer is the cloud's target version, reported below as the new
			// version next to the device's current one.
			currentVer = result.getSoftVer();

			// 允许升级
			checkUpdateOTADeviceStateListener = new GizDeviceBleOTAListener() {
				// Status 1 means the device is already upgrading, and the reported firmware type
				// must equal currentOTAType; only then is success reported with the target and
				// current versions.
				public void didOTADeviceStatus(GizWifiErrorCode errorCode, CanUpdateInfo updateInfo) {
					checkUpdateOTADeviceStateListener = null;
					if (errorCode == GizWifiErrorCode.GIZ_SDK_SUCCESS) {
						if (updateInfo.getStatus() == 1) {
							checkUpdateListener.didCheckUpdate(GizWifiErrorCode.GIZ_SDK_OTA_DEVICE_BUSY_IN_UPGRADE,
									GizWifiBleDevice.this, null, null);
							return;
						}
						if (updateInfo.getFirmwareType() != currentOTAType) {
							checkUpdateListener.didCheckUpdate(GizWifiErrorCode.GIZ_SDK_OTA_FIRMWARE_TYPE_NOT_MATCH,
									GizWifiBleDevice.this, null, null);
							return;
						}

						checkUpdateListener.didCheckUpdate(GizWifiErrorCode.GIZ_SDK_SUCCESS, GizWifiBleDevice.this,
								currentVer, getVerFirmwareFromType(currentOTAType));

					} else {
						checkUpdateListener.didCheckUpdate(errorCode, GizWifiBleDevice.this, currentVer, null);
					}
				}

			};

			// If no device reply has cleared the slot within baseTimeout, the check reports no
			// response; a reply that comes later finds the slot null and is dropped.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					if (checkUpdateOTADeviceStateListener != null) {
						checkUpdateOTADeviceStateListener = null;
						checkUpdateListener.didCheckUpdate(GizWifiErrorCode.GIZ_SDK_DEVICE_NO_RESPONSE,
								GizWifiBleDevice.this, null, null);
					}
				}
			}, baseTimeout);
			SDKLog.d("startUpgrade:发指令检查设备是否可以升级" + currentOTAType);
			bluetoothChannelEngine.checkDeviceCanUpdate(currentOTAType);
		}
	};

	/**
	 * OTA文件下载
	 */

	RequestDownloadFileListener openApiDownloadListener = new RequestDownloadFileListener() {

		// Download listener for the upgrade path; a download failure ends the run through quitOTA.
		@Override
		public void onException(HttpException e) {
			SDKLog.d("startUpgrade:云端报错" + e.toString());
			quitOTA(GizWifiErrorCode.GIZ_SDK_OTA_FIRMWARE_DOWNLOAD_FAILED);
		}

		@Override
		public void onComplete(byte[] data) {
			// Sends the pre-check built from the image, product key and target version, reports
			// the Download event, then arms the pre-check slot and its timeout.
			currentFirmware = data;
			OTAPreCheckConstructor paramModel = new OTAPreCheckConstructor(currentFirmware, getProductKey(), currentVer);
			SDKLog.d("startUpgrade:固件下载完毕，组装指令，发送预升级请求。固件长度:" + currentFirmware.length);
			SDKLog.d("startUpgrade:固件内容:" + Utils.bytesToHexString(currentFirmware, " "));
			SDKLog.d("startUpdgrade:上报预请求事件:");
			bluetoothChannelEngine.sendCommand(paramModel.getRawData());
			startUpgradeEvent(GizOTAEventType.GizOTAEventDownload);

			checkUpdatePreOtaListener = new GizDeviceBleOTAListener() {

				@Override
				public void didPreOtaListener(GizWifiErrorCode errorCode, OTAPreCheckParse result) {
					checkUpdatePreOtaListener = null;
					if (errorCode == GizWifiErrorCode.GIZ_SDK_SUCCESS) {
						// Packet size is taken from the device before any sendFirmwareUnit call in
						// this run.
						maxPackageLen = result.getPackageMaxLen();
						SDKLog.d("startUpgrade:设备回复预请求指令 maxPackageLen:" + maxPackageLen + "status:"
								+ result.getStatus() + "receivedLen: " + result.getReceivedLen());
						// 回复正常
						switch (result.getStatus()) {
						case 0: // 可以升级
							// Offset 0 starts from the first packet; otherwise the device claims a
							// partial transfer, and the resume is checked against the local image
							// before the offset is trusted.
							int offset = result.getReceivedLen();
							if (offset == 0) {// 没有接收到任何OTA包
								currentSendLen = 0;
								SDKLog.d("startUpgrade:发送第一包数据");
								sendFirmwareUnit();
							} else {// 从断点续传
									// 确认接收一遍的内容是否有错误
								byte[] sourceData = result.getReceivedCRC();
								int crcDataOffset = result.getReceivedLen();// 已经收到的数据长度
								boolean crcMatched = false;
								// The CRC32 of the first receivedLen local bytes is compared as
								// hex text with the CRC the device sent; for 1024 bytes received
								// of a 4096-byte image, bytes 0 to 1023 are hashed, and a length
								// outside 1..image length counts as a mismatch.
								if (crcDataOffset > 0 && crcDataOffset <= currentFirmware.length) {
									byte[] crcData = new byte[crcDataOffset];
									System.arraycopy(currentFirmware, 0, crcData, 0, crcDataOffset);
									byte[] crcNow = Utils.getByteCrc32(crcData);

									SDKLog.d("startUpgrade:已接收长度:" + crcDataOffset + " 已接收CRC"
											+ Utils.bytesToHexString(sourceData, "") + " 本地校验CRC:"
											+ Utils.bytesToHexString(crcNow, ""));
									crcMatched = Utils.bytesToHexString(crcNow, "")
											.equals(Utils.bytesToHexString(sourceData, ""));
								} else {
									SDKLog.d("startUpgrade:已接收长度:" + crcDataOffset + " 固件长度:" + currentFirmware.length);
								}
								if (crcMatched) {
									SDKLog.d("startUpgrade:CRC正确");
									currentSendLen = crcDataOffset;
									SDKLog.d("startUpgrade:发送第一包数据");
									sendFirmwareUnit();
								} else {
									SDKLog.d("startUpgrade:CRC不正确，下发重置指令");
									currentSendLen = 0;
									// Asks the device to reset its received offset to 0;
									// currentSendLen is already 0, so the reset reply leads to a
									// send from the first packet.
									OTAResetConstructor resetModel = new OTAResetConstructor(0);
									bluetoothChannelEngine.sendCommand(resetModel.getRawData());
									checkUpdateResetOffsetListener = new GizDeviceBleOTAListener() {

										@Override
										public void didResetOffset(GizWifiErrorCode errorCode, OTAResetParse resetParse) {
											checkUpdateResetOffsetListener = null;
											if (errorCode == GizWifiErrorCode.GIZ_SDK_SUCCESS) {
												SDKLog.d("startUpgrade:设备回复重置成功 offset:" + resetParse.getOffset());
												sendFirmwareUnit();
											} else {
												SDKLog.d("startUpgrade:quitOTA 重置失败");
												quitOTA(GizWifiErrorCode.GIZ_SDK_DEVICE_NO_RESPONSE);
											}
										}
									};

									// Ends the run if the reset reply does not clear its slot
									// within baseTimeout.
									new Handler().postDelayed(new Runnable() {

										@Override
										public void run() {
											if (checkUpdateResetOffsetListener != null) {
												checkUpdateResetOffsetListener = null;
												SDKLog.d("startUpgrade:quitOTA 重置超时");
												quitOTA(GizWifiErrorCode.GIZ_SDK_DEVICE_NO_RESPONSE);
											}
										}
									}, baseTimeout);
								}
							}
							break;
						case 1:
							SDKLog.d("startUpgrade:设备回复预请求指令 pk不一致:");
							quitOTA(GizWifiErrorCode.GIZ_SDK_OTA_PRODUCTKEY_NOT_MATCH);
							break;
						case 2:
							SDKLog.d("startUpgrade:设备回复预请求指令 版本太低:");
							quitOTA(GizWifiErrorCode.GIZ_SDK_OTA_FIRMWARE_VERSION_TOO_LOW);
							break;
						case 3:
							SDKLog.d("startUpgrade:设备回复预请求指令 大小超过范围:");
							quitOTA(GizWifiErrorCode.GIZ_SDK_OTA_FIRMWARE_TOO_BIG);
							break;
						default:
							quitOTA(GizWifiErrorCode.GIZ_SDK_OTHERWISE);
							break;
						}
					} else {
						// 设备失败
						quitOTA(errorCode);
					}

				}
			};

			// Pre-check timeout, posted on timeHandler; a reply within baseTimeout clears the slot
			// first and makes this a no-op.
			timeHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (checkUpdatePreOtaListener != null) {
						SDKLog.e("startUpgrade:OTA预请求超时");
						checkUpdatePreOtaListener = null;
						quitOTA(GizWifiErrorCode.GIZ_SDK_DEVICE_NO_RESPONSE);
					}
				}
			}, baseTimeout);
		}
	};

	/**
	 * OTA过程获取OTA文件地址
	 */
	final RequestListener<OpenApiResult<OpenApiUpdateAndCheckResult>> openApiStartUpgradeListener = new RequestListener<OpenApiResult<OpenApiUpdateAndCheckResult>>() {

		// Cloud reply for the upgrade path: every failure ends the run through quitOTA, using the
		// cloud's own code on onError.
		@Override
		public void onException(HttpException e) {
			SDKLog.d("startUpgrade:获取到固件地址失败 onException");
			quitOTA(GizWifiErrorCode.GIZ_SDK_OTA_FIRMWARE_CHECK_UPDATE_FAILED);
		}

		@Override
		public void onError(OpenApiResult<OpenApiUpdateAndCheckResult> errorResp) {
			SDKLog.d("startUpgrade:获取到固件地址失败 onError" + errorResp.getCode());
			quitOTA(errorResp.getCode());
		}

		@Override
		public void onComplete(OpenApiResult<OpenApiUpdateAndCheckResult> ret) {
			SDKLog.d("startUpgrade:获取到固件地址" + ret.getData().getDownloadUrl());
			// Reports the Pretreatment event and stores the target version before the download
			// starts; the image arrives in openApiDownloadListener.
			startUpgradeEvent(GizOTAEventType.GizOTAEventPretreatment);
			// 准备下载文件
			currentVer = ret.getData().getSoftVer();
			GizOTAFileManager.sharedInstance().downloadFile(ret.getData().getDownloadUrl(), openApiDownloadListener);

		}
	};

	/**
	 * Every OTA and control command in this class is sent through this engine instance.
	 */
	BluetoothChannelEngine bluetoothChannelEngine = BluetoothChannelEngine.getInstance();

	public Handler getBleHandler() {
		return bleHandler;
	}

	/**
	 * Runs on the main looper, so the listener slots and OTA fields are changed on that thread
	 * whenever this handler drives them. Because dispatchMessage itself is overridden, a Runnable
	 * posted to this handler would reach the default case and not run.
	 */
	Handler bleHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void dispatchMessage(Message msg) {

			switch (msg.what) {
			case MSG_LOGIN_ACK:

				// The app-level listener is told first, then the pending connect slot that OTA or
				// checkUpdate uses.
				GizWifiErrorCode e = (GizWifiErrorCode) msg.obj;
				onDidConnectBle(e);
				SDKLog.d("startUpgrade:设备返回连接情况" + e);
				if (checkUpdateConnectListener != null) {
					SDKLog.d("startUpgrade:执行连接成功回调");
					checkUpdateConnectListener.didConnectBle(e, GizWifiBleDevice.this);
				}
				break;
			case MSG_UPDATE_BLE_STATUS:
				onDidUpdateNetStatus(getNetStatus());
				break;
			case MSG_RECEIVE_DATA:
				updateDataRecive(msg);

				break;
			case MSG_HARDWARE_INFO:

				Bundle hardwareBundle = msg.getData();
				String hardwareErrorString = hardwareBundle.getString("errorCode");
				// errorCode is carried as an enum constant name; valueOf throws
				// IllegalArgumentException for any other string.
				GizWifiErrorCode hardwareErrorCode = GizWifiErrorCode.valueOf(hardwareErrorString);
				if (hardwareErrorCode == GizWifiErrorCode.GIZ_SDK_SUCCESS) {
					// The four versions are stored on the device before listeners run, so
					// getVerFirmwareFromType, checkOTAFile and the post-reboot check read the
					// values from this reply.
					HardWareInfo info = hardwareBundle.getParcelable("hardwareinfo");
					SDKLog.d("startUpgrade:收到固件回复版本信息");
					setDeviceModuleFirmwareVer(info.moduleSoftVer);
					setDeviceModuleHardVer(info.moduleHardVer);
					setDeviceMcuFirmwareVer(info.mcuSoftVer);
					setDeviceMcuHardVer(info.mcuHardVer);

					ConcurrentHashMap<String, String> hardWareMap = new ConcurrentHashMap<String, String>();
					hardWareMap.put("wifiHardVersion", info.moduleHardVer);
					hardWareMap.put("wifiSoftVersion", info.moduleSoftVer);
					hardWareMap.put("mcuHardVersion", info.mcuHardVer);
					hardWareMap.put("mcuSoftVersion", info.mcuSoftVer);
					hardWareMap.put("productKey", info.productKey);
					onDidGetHardwareInfo(GizWifiErrorCode.GIZ_SDK_SUCCESS, GizWifiBleDevice.this, null, hardWareMap);
				}

				// The pending slot is called whether or not the reply succeeded, so it can decide
				// between continuing and failing.
				if (checkUpdateGetHardwareInfoListener != null) {
					ConcurrentHashMap<String, String> hardwareMap = new ConcurrentHashMap<String, String>();
					checkUpdateGetHardwareInfoListener.didGetHardwareInfo(hardwareErrorCode, GizWifiBleDevice.this, hardwareMap);
				}
				break;
			case MSG_CAN_UPDATE_INFO:
				// Device state replies are used only while a check is waiting and are dropped
				// otherwise.
				if (checkUpdateOTADeviceStateListener != null) {
					Bundle canUpdateBundle = msg.getData();
					String canUpdateErrorString = canUpdateBundle.getString("errorCode");
					GizWifiErrorCode canUpdateErrorCode = GizWifiErrorCode.valueOf(canUpdateErrorString);
					CanUpdateInfo updateInfo = canUpdateBundle.getParcelable("canUpdateInfo");
					SDKLog.d("startUpgrade:获取到设备状态" + updateInfo.getStatus());
					checkUpdateOTADeviceStateListener.didOTADeviceStatus(canUpdateErrorCode, updateInfo);
				}

				break;
			case MSG_PRE_OTA_INFO:

				if (checkUpdatePreOtaListener != null) {
					Bundle preOtaBundle = msg.getData();
					OTAPreCheckParse result = preOtaBundle.getParcelable("otaPreCheckInfo");
					String preOtaErrorString = preOtaBundle.getString("errorCode");
					GizWifiErrorCode preOtaErrorCode = GizWifiErrorCode.valueOf(preOtaErrorString);
					checkUpdatePreOtaListener.didPreOtaListener(preOtaErrorCode, result);
				}

				break;
			case MSG_OTA_DATA_REPLY:

				// Packet replies always go to the fixed packet listener, which drops them unless
				// an upgrade is running.
				Bundle dataReplyBundle = msg.getData();
				String dataReplyErrorString = dataReplyBundle.getString("errorCode");
				GizWifiErrorCode.valueOf(dataReplyErrorString);
				OTASendDataReplyParse sendDataReplyParse = dataReplyBundle.getParcelable("sendDataReply");
				checkUpdateOTADataReplyListener.didOTADataReply(GizWifiErrorCode.GIZ_SDK_SUCCESS, sendDataReplyParse);
				break;
			case MSG_OTA_COMPLETE:
				Bundle completeBundle = msg.getData();
				String completeErrorString = completeBundle.getString("errorCode");
				GizWifiErrorCode completeErrorCode = GizWifiErrorCode.valueOf(completeErrorString);
				// A completion message whose error code is not success is dropped without changing
				// OTA state.
				if (completeErrorCode != GizWifiErrorCode.GIZ_SDK_SUCCESS) {
					return;
				}
				SDKLog.d("startUpgrade:设备回复接收完成");
				OTACompleteParse completeParse = completeBundle.getParcelable("completeData");
				int state = completeParse.getState();
				SDKLog.d("startUpgrade:设备回复接收完成:" + state);
				switch (state) {
				// State 0 means the device has the whole image and will reboot; after 10 s the
				// Reboot event is reported and the device is reconnected to confirm the new
				// version.
				case 0:
					SDKLog.d("startUpgrade:设备已经回复收到包，准备重启，app等待10s后去连接设备");
					startUpgradeEvent(GizOTAEventType.GizOTAEventTransmit);
					new Handler().postDelayed(new Runnable() {
						public void run() {
							startUpgradeEvent(GizOTAEventType.GizOTAEventReboot);
							connectBleAndCheckVerInfo();
						}
					}, 10000);
					break;
				case 1:
					quitOTA(GizWifiErrorCode.GIZ_SDK_OTA_PACKAGE_LENGTH_ERROR);
					break;
				case 2:
					quitOTA(GizWifiErrorCode.GIZ_SDK_OTA_CRC_CHECK_FAILED);
					break;
				case 3:
					quitOTA(GizWifiErrorCode.GIZ_SDK_OTA_CANCEL_OTA_FAILED);
					break;
				default:
					quitOTA(GizWifiErrorCode.GIZ_SDK_OTHERWISE);
					break;
				}
				break;

			case MSG_OTA_RESET_REPLY:

				if (checkUpdateResetOffsetListener != null) {
					Bundle resetBundle = msg.getData();
					String resetErrorString = resetBundle.getString("errorCode");
					GizWifiErrorCode resetErrorCode = GizWifiErrorCode.valueOf(resetErrorString);
					OTAResetParse resetParse = resetBundle.getParcelable("resetData");
					checkUpdateResetOffsetListener.didResetOffset(resetErrorCode, resetParse);
				}
				break;
			case MSG_OTA_CONTINUE_REPLY:
				// Acts only while a pause wait is pending; it cancels the 60 s timer before
				// reading the reply, and state 0 resumes from the offset already advanced by the
				// pause reply.
				if (sendFirmwareWaitTimeoutRunnable == null) {
					return;
				}
				sendFirmwareTimeoutHandler.removeCallbacks(sendFirmwareWaitTimeoutRunnable);
				sendFirmwareWaitTimeoutRunnable = null;
				Bundle continueBundle = msg.getData();
				String continueErrorString = continueBundle.getString("errorCode");
				GizWifiErrorCode continueErrorCode = GizWifiErrorCode.valueOf(continueErrorString);
				if (continueErrorCode == GizWifiErrorCode.GIZ_SDK_SUCCESS) {
					OTAContinueParse continueParse = continueBundle.getParcelable("continueParse");
					int continueState = continueParse.getState();
					switch (continueState) {
					case 0: // 可以升级
						SDKLog.d("startUpgrade:重新发送数据");
						sendFirmwareUnit();
						break;
					case 1:
						quitOTA(GizWifiErrorCode.GIZ_SDK_OTA_CANCEL_OTA_FAILED);
						break;
					default:
						break;
					}
				}
				break;
			default:
				break;
			}

		}

	};

	/**
	 * Progress events go to the upgrade listener with a success code; Finish also tears down OTA
	 * state, so it is the last event of a run.
	 */
	private void startUpgradeEvent(GizOTAEventType eventType) {
		if (startUpgradeListener != null) {
			startUpgradeListener.didStartUpgrade(GizWifiErrorCode.GIZ_SDK_SUCCESS, GizWifiBleDevice.this, eventType);
		}
		if (GizOTAEventType.GizOTAEventFinish == eventType) {
			cleanOta();
		}
	}

	/**
	 * Failure path: the listener receives the error with a null event, then cleanOta runs; an
	 * exception thrown in this block is logged and not passed to the caller.
	 */
	private void quitOTA(GizWifiErrorCode errorCode) {
		SDKLog.d("startUpgrade:quitOTA " + errorCode.toString());
		try {
			if (startUpgradeListener != null) {
				startUpgradeListener.didStartUpgrade(errorCode, GizWifiBleDevice.this, null);
			}
			cleanOta();
		} catch (Exception e) {
			SDKLog.d("startUpgrade:quitOTA fail" + e.toString());
		}

	}

	/**
	 * Clears the running flag, every pending slot and the retransmit timer; timeout runnables that
	 * test a slot then find it null and do nothing.
	 */
	private void cleanOta() {
		try {
			OTAIsRunning = false;
			checkUpdateConnectListener = null;
			checkUpdateGetHardwareInfoListener = null;
			startUpgradeListener = null;
			checkUpdateListener = null;
			checkUpdateOTADeviceStateListener = null;
			checkUpdateResetOffsetListener = null;
			checkUpdatePreOtaListener = null;
			resetSendFirmwareTimeout();
		} catch (Exception e) {

		}
	}

	/**
	 * Post-reboot check: connect within 6 s, read hardware info within baseTimeout, then compare
	 * the running version of currentOTAType with the target in currentVer; equal means Finish, and
	 * any other result ends the run with an error.
	 */
	private void connectBleAndCheckVerInfo() {
		SDKLog.d("startUpgrade: 尝试连接设备检查固件版本号");
		checkUpdateConnectListener = new GizWifiDeviceListener() {

			public void didConnectBle(GizWifiErrorCode result, GizWifiBleDevice device) {
				checkUpdateConnectListener = null;
				SDKLog.d("startUpgrade:检查更新 设备连接回调 状态码" + result);
				if (result == GizWifiErrorCode.GIZ_SDK_SUCCESS) {
					SDKLog.d("startUpgrade: 尝试获取固件版本号");
					checkUpdateGetHardwareInfoListener = new GizWifiDeviceListener() {
						@Override
						public void didGetHardwareInfo(GizWifiErrorCode result, GizWifiDevice device,
								ConcurrentHashMap<String, String> hardwareInfo) {
							checkUpdateGetHardwareInfoListener = null;
							// Reaching this callback means the MSG_HARDWARE_INFO reply has already
							// stored the new versions, so the getters below read post-reboot
							// values.
							if (result == GizWifiErrorCode.GIZ_SDK_SUCCESS) {
								SDKLog.d("startUpgrade: 获取版本号成功");
								String version = "";
								switch (currentOTAType) {
								case GizOTAFirmareMcu:
									version = getDeviceMcuFirmwareVer();
									break;
								case GizOTAFirmareModule:
									version = getDeviceModuleFirmwareVer();
									break;
								default:
									break;
								}
								SDKLog.d("startUpgrade: 获取版本号成功 当前：" + version + " 目标：" + currentVer);
								if (version.equals(currentVer)) {
									// OTA成功
									startUpgradeEvent(GizOTAEventType.GizOTAEventFinish);
								} else {
									quitOTA(GizWifiErrorCode.GIZ_SDK_OTA_DEVICE_ENABLE_NEW_FIRMWARE_FAILED);
								}
							} else {
								SDKLog.d("startUpgrade:quitOTA 获取固件信息报错");
								quitOTA(GizWifiErrorCode.GIZ_SDK_DEVICE_NO_RESPONSE);
							}
						}
					};

					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							if (checkUpdateGetHardwareInfoListener != null) {
								SDKLog.d("startUpgrade:quitOTA 获取固件信息无响应");
								quitOTA(GizWifiErrorCode.GIZ_SDK_DEVICE_NO_RESPONSE);
							}
						}
					}, baseTimeout);
					getHardwareInfo();
				} else {
					quitOTA(GizWifiErrorCode.GIZ_SDK_BLE_UNFIND_DEVICE_PERIPHERAL);
				}
			}
		};

		// Ends the run if the connect slot is still set after 6 s.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				if (checkUpdateConnectListener != null) {
					SDKLog.d("startUpgrade:检查设备是否启用固件超时");
					checkUpdateConnectListener = null;
					quitOTA(GizWifiErrorCode.GIZ_SDK_BLE_UNFIND_DEVICE_PERIPHERAL);
				}
			}
		}, 6000);

		connectBle();
	}

	public boolean isBlueLocal() {
		return isBlueLocal;
	}

	public void setBlueLocal(boolean isBlueLocal) {
		this.isBlueLocal = isBlueLocal;
	}

	/**
	 * Reads the version stored by the last hardware info reply for the given type, or an empty
	 * string for any other type.
	 */
	private String getVerFirmwareFromType(GizOTAFirmwareType type) {
		String result = "";
		switch (type) {
		case GizOTAFirmareMcu:
			result = getDeviceMcuFirmwareVer();
			break;
		case GizOTAFirmareModule:
			result = getDeviceModuleFirmwareVer();
			break;
		default:
			break;
		}
		return result;
	}

	@Override
	protected void updateDataRecive(Message msg) {
		super.updateDataRecive(msg);
	}

	/**
	 * Notifies only the app-level mListener; the OTA and check connect slot is notified separately
	 * in MSG_LOGIN_ACK.
	 */
	protected void onDidConnectBle(GizWifiErrorCode result) {
		SDKLog.d(result.name());
		if (mListener != null) {
			mListener.didConnectBle(result, this);
		}
	}

	/**
	 * Replaces any armed timer; when it fires it resends the packet at the unchanged offset, so
	 * three expiries resend three times and the fourth ends the run. An accepted ack resets the
	 * count through resetSendFirmwareTimeout.
	 */
	private void setSendFirmwareTimeout(int time) {
		cancelSendFirmwareTimeout();
		sendFirmwareTimeoutRunnable = new Runnable() {
			@Override
			public void run() {
				sendFirmwareTimeoutRunnable = null;
				sendFirmwareRetryNum = sendFirmwareRetryNum + 1;
				System.out.println("startUpgrade:超时执行" + sendFirmwareRetryNum);
				if (sendFirmwareRetryNum > 3) {
					sendFirmwareRetryNum = 0;
					quitOTA(GizWifiErrorCode.GIZ_SDK_DEVICE_NO_RESPONSE);
					return;
				}
				sendFirmwareUnit();
			}

		};

		sendFirmwareTimeoutHandler.postDelayed(sendFirmwareTimeoutRunnable, time);
		SDKLog.d("startUpgrade:设置超时成功");
	}

	/**
	 * Only removes the pending callback; the field and retry count are left as they are.
	 */
	private void cancelSendFirmwareTimeout() {
		SDKLog.d("startUpgrade:CANCEL");
		if (sendFirmwareTimeoutRunnable != null) {
			sendFirmwareTimeoutHandler.removeCallbacks(sendFirmwareTimeoutRunnable);
		}
	}

	/**
	 * Unlike cancelSendFirmwareTimeout, this also zeroes the retry count and drops the runnable,
	 * starting a fresh retry budget for the next packet.
	 */
	private void resetSendFirmwareTimeout() {
		SDKLog.d("startUpgrade:RESET");
		cancelSendFirmwareTimeout();
		sendFirmwareRetryNum = 0;
		sendFirmwareTimeoutRunnable = null;
	}

	/**
	 * Sends one packet of min(maxPackageLen, bytes left); with a 1000-byte image, a 256-byte
	 * maximum and offset 768 it sends 232 bytes as packet 3.
	 */
	private void sendFirmwareUnit() {
		SDKLog.d("startUpgrade:当前index:" + currentSendLen + " 总长度:" + currentFirmware.length);
		int sendLen = maxPackageLen;
		if (currentFirmware.length - currentSendLen < maxPackageLen) {
			sendLen = currentFirmware.length - currentSendLen;
		}
		// An offset at or past the image end leaves nothing to send, so the run ends instead of
		// sending an empty packet.
		if (sendLen <= 0) {
			quitOTA(GizWifiErrorCode.GIZ_SDK_OTA_CANCEL_OTA_FAILED);
			return;
		}
		byte[] dataCustom = new byte[sendLen];
		System.arraycopy(currentFirmware, currentSendLen, dataCustom, 0, sendLen);

		// The packet number is offset / maxPackageLen, the same formula the ack check uses to
		// match replies.
		OTAPackageConstructor comData = new OTAPackageConstructor(dataCustom, currentSendLen / maxPackageLen);
		// 顺序发数
		SDKLog.d("startUpgrade: 原始数据" + Utils.bytesToHexString(comData.getRawData(), " "));
		// The retransmit timer is armed before the write so that a lost reply still leads to a
		// resend.
		setSendFirmwareTimeout(sendFirmwareTime);
		bluetoothChannelEngine.sendCommand(comData.getRawData());
	}

	/**
	 * Fills the product name from the cached product file for this product key, only when the name
	 * is empty and the file's JSON has a "name" key.
	 */
	public void setProductName() {

		String deviceInfo = "";

		if (TextUtils.isEmpty(getProductName())) {
			deviceInfo = Utils.readFileContentStr(SDKEventManager.getProductFile(getProductKey()).toString());
		}

		if (!TextUtils.isEmpty(deviceInfo)) {
			JSONObject deviceJson;
			try {
				deviceJson = new JSONObject(deviceInfo);
				if (deviceJson.has("name")) {
					this.setProductName(deviceJson.getString("name"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 连接当前设备，只有局域网模式可用.
	 */
	public void connectBle() {
		// Connects only when the device is not offline and is local; otherwise the app listener is
		// told at once that the device is not ready.
		if (getNetStatus() != GizWifiDeviceNetStatus.GizDeviceOffline && isBlueLocal) {
			bluetoothChannelEngine.connectDevice(getMacAddress(), false);
		} else {
			onDidConnectBle(GizWifiErrorCode.GIZ_SDK_DEVICE_NOT_READY);
		}
	}

	/**
	 * 检查当前设备是否有云端设备.
	 */
	private boolean checkHasCloudDevice() {

		// A device counts as present only if the SDK's device list holds an entry with this MAC
		// and product key.
		if (SDKEventManager.getInstance().getDeviceInDeviceListByProductKeyAndMac(getMacAddress(), getProductKey()) == null) {
			return false;
		}
		return true;
	}

	/**
	 * OTA过程检查文件是否有更新.
	 */
	private void checkOTAFile(GizOTAFirmwareType otaType,
			RequestListener<OpenApiResult<OpenApiUpdateAndCheckResult>> openApiListener) {

		// Callers first check checkHasCloudDevice, because the did of this entry is sent in the
		// cloud query.
		GizWifiDevice cloudDevice = SDKEventManager.getInstance().getDeviceInDeviceListByProductKeyAndMac(getMacAddress(),
				getProductKey());
		GizOTAFileManager fileManager = GizOTAFileManager.sharedInstance();
		// Versions come from the last stored hardware info reply; checkUpdate refreshes them just
		// before, while startUpgrade uses whatever was stored last.
		String hardVer = "";
		switch (otaType) {
		case GizOTAFirmareMcu:
			hardVer = getDeviceMcuHardVer();
			currentVer = getDeviceMcuFirmwareVer();
			break;
		case GizOTAFirmareModule:
			hardVer = getDeviceModuleHardVer();
			currentVer = getDeviceModuleFirmwareVer();
			break;
		default:
			break;
		}
		SDKLog.d("startUpgrade:准备请求云端，查看设备是否可以升级-" + hardVer + "-" + currentVer);
		fileManager.checkAndUpdate(cloudDevice.getDid(), otaType, hardVer, currentVer, openApiListener);
	}

	/**
	 * Wifi硬件OTA升级.见API文档。
	 */
	public void startUpgrade(GizOTAFirmwareType otaType, GizDeviceBleOTAListener listener) {
		// The caller of this call receives the rejection; the running upgrade goes on.
		if (OTAIsRunning) {
			SDKLog.d("startUpgrade:quitOTA 正在OTA中");
			listener.didStartUpgrade(GizWifiErrorCode.GIZ_SDK_DEVICE_NO_RESPONSE, GizWifiBleDevice.this, null);
			return;
		}
		// 云端没有设备，无法升级
		if (!checkHasCloudDevice()) {
			SDKLog.d("startUpgrade:云端没有找到设备");
			listener.didStartUpgrade(GizWifiErrorCode.GIZ_SDK_DEVICE_NOT_BINDED, GizWifiBleDevice.this, null);
			return;
		}
		// From here the run owns the OTA fields until quitOTA or the Finish event calls cleanOta.
		startUpgradeListener = listener;
		currentOTAType = otaType;
		OTAIsRunning = true;
		sendFirmwareRetryNum = 0;

		SDKLog.d("startUpgrade:开始OTA");

		// When the link is down, the connect slot is armed before connectBle and the cloud lookup
		// waits for a successful connect.
		if (!bluetoothChannelEngine.isConnected()) {
			// 检查蓝牙状态
			checkUpdateConnectListener = new GizWifiDeviceListener() {
				@Override
				public void didConnectBle(GizWifiErrorCode e, GizWifiBleDevice device) {
					checkUpdateConnectListener = null;
					SDKLog.d("startUpgrade:设备连接回调 状态码" + e);
					if (e == GizWifiErrorCode.GIZ_SDK_SUCCESS) {
						checkOTAFile(currentOTAType, openApiStartUpgradeListener);
					} else {
						quitOTA(GizWifiErrorCode.GIZ_SDK_BLE_UNFIND_DEVICE_PERIPHERAL);
					}
				}
			};

			connectBle();
			// Connect limit for the upgrade path is 6 s, against baseTimeout in checkUpdate.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					if (checkUpdateConnectListener != null) {
						checkUpdateConnectListener = null;
						quitOTA(GizWifiErrorCode.GIZ_SDK_CONNECTION_TIMEOUT);
					}
				}
			}, 6000);

		} else {
			checkOTAFile(currentOTAType, openApiStartUpgradeListener);
		}
	}

	/**
	 * Asks the device for hardware info, then arms the slot and a baseTimeout limit; success
	 * refreshes versions and leads to the cloud query with the check listener.
	 */
	private void checkUpdateGetHardwareInfo() {
		getHardwareInfo();
		checkUpdateGetHardwareInfoListener = new GizWifiDeviceListener() {
			@Override
			public void didGetHardwareInfo(GizWifiErrorCode result, GizWifiDevice device,
					ConcurrentHashMap<String, String> hardwareInfo) {
				checkUpdateGetHardwareInfoListener = null;
				if (result == GizWifiErrorCode.GIZ_SDK_SUCCESS) {

					checkOTAFile(currentOTAType, openApiCheckAndUpdateListener);
				} else {
					SDKLog.d("startUpgrade:quitOTA 获取固件信息报错");
					checkUpdateListener.didCheckUpdate(GizWifiErrorCode.GIZ_SDK_DEVICE_NO_RESPONSE,
							GizWifiBleDevice.this, null, null);
				}
			}
		};

		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				if (checkUpdateGetHardwareInfoListener != null) {
					SDKLog.d("startUpgrade:quitOTA 获取固件信息无响应");
					checkUpdateGetHardwareInfoListener = null;
					checkUpdateListener.didCheckUpdate(GizWifiErrorCode.GIZ_SDK_DEVICE_NO_RESPONSE,
							GizWifiBleDevice.this, null, null);
				}
			}
		}, baseTimeout);

	}

	/**
	 * Wifi硬件检测升级适合的固件.见API文档。
	 */
	public void checkUpdate(GizOTAFirmwareType otaType, final GizDeviceBleOTAListener listener) {

		// checkUpdate does not set OTAIsRunning and writes currentOTAType and the connect and
		// hardware slots that startUpgrade also uses.
		currentOTAType = otaType;
		checkUpdateListener = listener;

		// 云端没有设备，无法升级
		if (!checkHasCloudDevice()) {
			SDKLog.d("startUpgrade:云端没有找到设备");
			checkUpdateListener.didCheckUpdate(GizWifiErrorCode.GIZ_SDK_DEVICE_NOT_BINDED, GizWifiBleDevice.this,
					null, null);
			return;
		}

		if (!bluetoothChannelEngine.isConnected()) {
			// 主动连接设备
			SDKLog.d("startUpgrade:主动连接设备");
			checkUpdateConnectListener = new GizWifiDeviceListener() {

				public void didConnectBle(GizWifiErrorCode e, GizWifiBleDevice device) {
					checkUpdateConnectListener = null;
					SDKLog.d("startUpgrade:设备连接回调 状态码" + e);
					if (e == GizWifiErrorCode.GIZ_SDK_SUCCESS) {
						// 获取固件版本号
						checkUpdateGetHardwareInfo();

					} else {
						checkUpdateListener.didCheckUpdate(GizWifiErrorCode.GIZ_SDK_BLE_UNFIND_DEVICE_PERIPHERAL,
								GizWifiBleDevice.this, null, null);
					}
				}
			};

			// Reports the peripheral as not found if the connect slot is still set after
			// baseTimeout.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					if (checkUpdateConnectListener != null) {
						SDKLog.d("startUpgrade:连接设备超时");
						checkUpdateConnectListener = null;
						checkUpdateListener.didCheckUpdate(GizWifiErrorCode.GIZ_SDK_BLE_UNFIND_DEVICE_PERIPHERAL,
								GizWifiBleDevice.this, null, null);
					}
				}
			}, baseTimeout);

			connectBle();
		} else {
			// 获取固件版本号
			checkUpdateGetHardwareInfo();
		}
	}

	/**
	 * 取消连接当前设备，只有局域网模式可用.<br>
	 */
	public void disconnectBle() {
		// Reports success to the app listener as soon as the disconnect is requested, without
		// waiting for a Bluetooth reply.
		bluetoothChannelEngine.disconnectDevice();
		onDidConnectBle(GizWifiErrorCode.GIZ_SDK_SUCCESS);
	}

	/**
	 * 获取硬件信息.
	 */
	@Override
	public void getHardwareInfo() {
		bluetoothChannelEngine.getDeviceHardware();
	}

	@Override
	protected void syncDeviceInfoFromJson(JSONObject deviceModel) throws JSONException {
		super.syncDeviceInfoFromJson(deviceModel);
	}

	/**
	 * Recomputes the status from scratch: offline by default, online if the MAC is in the scan
	 * list, controlled if it is the engine's connected device and the engine reports a connection.
	 * MSG_UPDATE_BLE_STATUS is posted only when the status changed.
	 */
	public void setBleStatus() {
		GizWifiDeviceNetStatus oldStatus = getNetStatus();
		setBlueLocal(true);
		List<BluetoothChannelEngine.BleDeviceModel> tempArr = bluetoothChannelEngine.getScanDeviceList();
		setNetStatus(GizWifiDeviceNetStatus.GizDeviceOffline);

		for (int i = 0; i < tempArr.size(); i++) {
			if (Utils.isMacEqual(tempArr.get(i).getMac(), getMacAddress())) {
				setBlueLocal(true);
				setNetStatus(GizWifiDeviceNetStatus.GizDeviceOnline);
				break;
			}
		}

		// Checked after the scan loop so that controlled overrides online.
		BluetoothChannelEngine.BleDeviceModel connectDevice = bluetoothChannelEngine.getConnectDevice();
		boolean isConnected = bluetoothChannelEngine.isConnected();
		if (connectDevice != null && Utils.isMacEqual(getMacAddress(), connectDevice.getMac()) && isConnected) {
			setBlueLocal(true);
			setNetStatus(GizWifiDeviceNetStatus.GizDeviceControlled);
		}

		if (oldStatus != getNetStatus()) {
			bleHandler.sendEmptyMessage(MSG_UPDATE_BLE_STATUS);
		}
	}

	@Override
	public void getDeviceStatus(List<String> values, Integer sn) {
		// When controlled over Bluetooth, the parent builds the status request through
		// getStatusP0Data instead of its own getDeviceStatus path.
		if (isBlueLocal && getNetStatus() == GizWifiDeviceNetStatus.GizDeviceControlled) {
			super.getStatusP0Data(values);
		} else {
			super.getDeviceStatus(values, sn);
		}
	}

	@Override
	public void getDeviceStatus() {
		if (isBlueLocal && getNetStatus() == GizWifiDeviceNetStatus.GizDeviceControlled) {
			super.getStatusP0Data(null);
		} else {
			super.getDeviceStatus();
		}
	}

	@Override
	protected void receiveStatusP0Data(byte[] data) {

		// Status requests are sent over Bluetooth with sn 0.
		bluetoothChannelEngine.controlDeviceWithOutDid(data, 0);
	}

	@Override
	protected void receiveP0Data(byte[] command, int sn) {
		bluetoothChannelEngine.controlDeviceWithOutDid(command, sn);
	}

	@Override
	protected void receiveJsonData(JSONObject dataJson, int sn) {

		try {
			// Index 0 of the parsed attrStatus list is passed as the data map and index 1 as the
			// device status map, and index 1 of adapterAttrStatus is passed as the alerts map.
			List<ConcurrentHashMap<String, Object>> status = this.parseDeviceStatusForKey(dataJson, "attrStatus");
			ConcurrentHashMap<String, Object> dataMap = status.get(0);
			ConcurrentHashMap<String, Object> devStatusMap = status.get(1);

			List<ConcurrentHashMap<String, Object>> alerts = this.parseDeviceStatusForKey(dataJson, "adapterAttrStatus");
			ConcurrentHashMap<String, Object> alertsMap = alerts.get(1);

			onDidReceiveData(GizWifiErrorCode.GIZ_SDK_SUCCESS, GizWifiBleDevice.this, dataMap, devStatusMap, alertsMap,
					sn);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 设备数据下发接口<br>
	 * 通过局域网模式,您可以对设备进行数据点控制,设备接收到数据点命令后会根据内部逻辑做相应的操作。<br>
	 */
	@Override
	public void write(ConcurrentHashMap<String, Object> command, int sn) {
		// The same routing rule as getDeviceStatus: local and controlled uses getP0Data, anything
		// else uses the parent's write.
		if (isBlueLocal && getNetStatus() == GizWifiDeviceNetStatus.GizDeviceControlled) {
			super.getP0Data(command, sn);
		} else {
			super.write(command, sn);
		}
	}

	/**
	 * The value is only stored and returned here; it defaults to OnBording.
	 */
	public void setBleWorkStatus(GizBleWorkStatusType bleWorkStatus) {
		this.bleWorkStatus = bleWorkStatus;
	}

	public GizBleWorkStatusType getBleWorkStatus() {
		return bleWorkStatus;
	}

}
