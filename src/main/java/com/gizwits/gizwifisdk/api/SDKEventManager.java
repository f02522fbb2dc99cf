/*
 * Starts the SDK, keeps the list of bound devices and passes OTA calls to the cloud.
 * startWithOpenApi stores the listener and openapi domain, starts the BLE engine and fetches the
 * bindings. Its callback builds one GizWifiBleDevice per entry and runs loadProductFiles over the
 * distinct product keys. That chain ends by naming the devices, calling didDiscovered and posting
 * a BLE status message. getProductFile, and through it the devices' P0 coding, depend on the
 * domain and path set here, so startWithOpenApi must come first.
 */
package com.gizwits.gizwifisdk.api;

import android.content.Context;

import com.gizwits.gizwifisdk.enumration.GizOTAFirmwareType;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.gizwits.gizwifisdk.listener.GizWifiSDKListener;
import com.gizwits.gizwifisdk.log.SDKLog;
import com.http.FileUtils;
import com.http.HttpException;
import com.http.RequestDownloadFileListener;
import com.http.RequestListener;
import com.http.openApiRequest.OTA.OpenApiOtaRequest;
import com.http.openApiRequest.OTA.bean.OpenApiUpdateAndCheckResult;
import com.http.openApiRequest.OpenApiNetworkBase;
import com.http.openApiRequest.bean.OpenApiResult;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The SDK's entry: starts the BLE engine, loads the bound devices and their product files from
 * the cloud, and hands the OTA requests on to the cloud.
 */
public class SDKEventManager {
	/**
	 * Cloud domains by name; "openapi" is the host:port of the openapi service.
	 */
	public static final ConcurrentHashMap<String, String> domainInfo = new ConcurrentHashMap<String, String>();

	private static SDKEventManager mInstance;

	/**
	 * Copy-on-write, so network and handler callbacks can iterate the list while a restart clears
	 * it. Callers only ever get copies.
	 */
	private final List<GizWifiDevice> bleDeviceList = new CopyOnWriteArrayList<GizWifiDevice>();
	private GizWifiSDKListener mListener;

	public static synchronized SDKEventManager getInstance() {
		if (mInstance == null) {
			mInstance = new SDKEventManager();
		}
		return mInstance;
	}

	/**
	 * Starts the SDK on the main thread: openApiDomain is the cloud's host:port, productKeys the
	 * products whose modules are scanned. The listener hears didDiscovered with the bound devices.
	 */
	public void startWithOpenApi(Context context, String openApiDomain, List<String> productKeys,
								 GizWifiSDKListener listener) {
		SDKLog.a("Start => " + openApiDomain + " " + productKeys);
		mListener = listener;
		// A restart drops the old devices before the new bindings arrive.
		bleDeviceList.clear();
		domainInfo.put("openapi", openApiDomain);
		// Product files are cached under the app's files dir, in one folder per openapi host.
		Constant.productFilePath = new File(context.getFilesDir(), "products").getAbsolutePath();
		BluetoothChannelEngine.getInstance().initEngine(context, new ArrayList<String>(productKeys));
		new OpenApiNetworkBase().downloadRequest("app/bindings", null, "GET", new RequestDownloadFileListener() {
			@Override
			public void onException(HttpException e) {
				SDKLog.e("bindings error:" + e);
				notifyDiscovered(GizWifiErrorCode.GIZ_SDK_OTHERWISE);
			}

			@Override
			public void onComplete(byte[] data) {
				List<String> productKeyList = new ArrayList<String>();
				try {
					JSONArray devices = new JSONObject(new String(data, StandardCharsets.UTF_8)).getJSONArray("devices");
					for (int i = 0; i < devices.length(); i++) {
						GizWifiBleDevice device = new GizWifiBleDevice();
						device.syncDeviceInfoFromJson(devices.getJSONObject(i));
						bleDeviceList.add(device);
						// Each product key is queued once, even when several devices share it.
						if (!productKeyList.contains(device.getProductKey())) productKeyList.add(device.getProductKey());
					}
				} catch (Exception e) {
					SDKLog.e("bindings error:" + e);
					notifyDiscovered(GizWifiErrorCode.GIZ_SDK_OTHERWISE);
					return;
				}
				loadProductFiles(productKeyList, 0);
			}
		});
		SDKLog.a("End <= ");
	}

	/**
	 * Downloads the product files that are not cached yet, one after the other, then fills the
	 * product names and tells the app the list.
	 */
	private void loadProductFiles(final List<String> productKeys, final int index) {
		// The recursion ends past the last key. Each download callback starts the next index, so
		// files load one at a time, in order.
		if (index >= productKeys.size()) {
			for (GizWifiDevice device : bleDeviceList) {
				((GizWifiBleDevice) device).setProductName();
			}
			notifyDiscovered(GizWifiErrorCode.GIZ_SDK_SUCCESS);
			MessageHandler.getSingleInstance().getHandler().sendEmptyMessage(MessageHandler.MSG_BLE_STATUS);
			return;
		}
		final File file = getProductFile(productKeys.get(index));
		// A file that already exists is reused without being downloaded again.
		if (FileUtils.pathIsExist(file.getPath())) {
			loadProductFiles(productKeys, index + 1);
			return;
		}
		new OpenApiNetworkBase().downloadRequest("app/datapoint?product_key=" + productKeys.get(index), null, "GET",
				new RequestDownloadFileListener() {
					@Override
					public void onException(HttpException e) {
						// A failed download is skipped, not retried. Devices of that product then
						// have no product file for P0 coding.
						SDKLog.e("product file error:" + e);
						loadProductFiles(productKeys, index + 1);
					}

					@Override
					public void onComplete(byte[] data) {
						FileUtils.createFile(file.getPath(), new String(data, StandardCharsets.UTF_8));
						loadProductFiles(productKeys, index + 1);
					}
				});
	}

	private void notifyDiscovered(GizWifiErrorCode result) {
		if (mListener != null) {
			mListener.didDiscovered(result, getBleDeviceList());
		}
	}

	GizWifiSDKListener getListener() {
		return mListener;
	}

	/**
	 * The cached product file: Constant.productFilePath/&lt;openapi host&gt;/&lt;productKey&gt;.json,
	 * where the host is the openapi domain without its port ("host:8080" gives "host").
	 */
	static File getProductFile(String productKey) {
		String host = domainInfo.get("openapi");
		if (host.contains(":")) host = host.split(":")[0];
		return new File(new File(Constant.productFilePath, host), productKey + ".json");
	}

	public List<GizWifiDevice> getBleDeviceList() {
		// Returns a copy, so callers cannot change the SDK's own list.
		return new ArrayList<GizWifiDevice>(bleDeviceList);
	}

	public GizWifiDevice getDeviceInDeviceListByProductKeyAndMac(String mac, String productKey) {
		for (GizWifiDevice device : bleDeviceList) {
			// A null productKey matches nothing; MACs are compared ignoring case and colons.
			if (Utils.isMacEqual(device.getMacAddress(), mac) && productKey != null
					&& productKey.equals(device.getProductKey())) {
				return device;
			}
		}
		return null;
	}

	public void updateAndCheck(String did, GizOTAFirmwareType firmwareType, String hardVer, String softVer,
							   RequestListener<OpenApiResult<OpenApiUpdateAndCheckResult>> listener) {
		// A new request object is made for each call, and the result arrives only through the
		// listener.
		new OpenApiOtaRequest().updateAndCheck(did, firmwareType, hardVer, softVer, listener);
	}

	public void downloadFile(String url, RequestDownloadFileListener listener) {
		new OpenApiOtaRequest().downloadFile(url, listener);
	}
}
