/*
 * Passes OTA firmware update checks and file downloads through one shared instance to
 * SDKEventManager, writing a log line before and after each hand-off.
 */
package com.gizwits.gizwifisdk.api;

import com.gizwits.gizwifisdk.enumration.GizOTAFirmwareType;
import com.gizwits.gizwifisdk.log.SDKLog;
import com.http.RequestDownloadFileListener;
import com.http.RequestListener;
import com.http.openApiRequest.OTA.bean.OpenApiUpdateAndCheckResult;
import com.http.openApiRequest.bean.OpenApiResult;

class GizOTAFileManager {
	/**
	 * Built eagerly when the class loads, and building it is what assigns mEventHandler.
	 */
	private static final GizOTAFileManager mInstance = new GizOTAFileManager();
	/**
	 * Static but set only by the private constructor, so it is filled once, when mInstance is
	 * created.
	 */
	private static SDKEventManager mEventHandler;

	private GizOTAFileManager() {
		mEventHandler = SDKEventManager.getInstance();
	}

	public synchronized static GizOTAFileManager sharedInstance() {
		return mInstance;
	}

	/**
	 * 功能：检查固件更新
	 * 
	 * @param did
	 * @param firmwareType
	 * @param hardVer
	 * @param softVer
	 * @param listener
	 */
	public void checkAndUpdate(String did, GizOTAFirmwareType firmwareType, String hardVer,
			String softVer, RequestListener<OpenApiResult<OpenApiUpdateAndCheckResult>> listener) {
		SDKLog.a("Start => ");
		// Every argument, including the listener, is handed on unchanged to SDKEventManager.
		mEventHandler.updateAndCheck(did, firmwareType, hardVer, softVer, listener);
		SDKLog.a("End <= ");
	}

	/**
	 * 功能：下载文件
	 */
	public void downloadFile(String url, RequestDownloadFileListener listener) {
		SDKLog.a("Start => ");
		// The URL and listener go straight to SDKEventManager.
		mEventHandler.downloadFile(url, listener);
		SDKLog.a("End <= ");
	}

	private void download() {

	}

}
