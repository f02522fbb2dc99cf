/*
 * Checks the OTA part of the open API against a local cloud server on a Robolectric host. Each
 * test starts the host and the cloud, binds one device and adds three firmwares, then points the
 * SDK's "openapi" domain at that cloud. Requests answer on the main looper, so every check drives
 * it with AndroidHost.runUntil until a listener has recorded a result. The tests cover a
 * successful check and download, cloud errors, an unreachable host, a failed download, and
 * OpenApiResult parsing bodies directly.
 */
package com.http.openApiRequest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.gizwits.gizwifisdk.api.SDKEventManager;
import com.gizwits.gizwifisdk.enumration.GizOTAFirmwareType;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.http.HttpException;
import com.http.RequestDownloadFileListener;
import com.http.RequestListener;
import com.http.openApiRequest.OTA.OpenApiOtaRequest;
import com.http.openApiRequest.OTA.bean.OpenApiUpdateAndCheckResult;
import com.http.openApiRequest.bean.OpenApiResult;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Type;
import java.net.ServerSocket;

import stubs.AndroidHost;
import stubs.CloudStub;

@RunWith(RobolectricTestRunner.class)
public class OpenApiTest {
	private static final String PK = "6f3074fe43894547a4f1314bd7e3ae0b";
	private CloudStub cloud;
	/**
	 * Holds which callback fired ("exception", "error" or "complete") and what it was given;
	 * runUntil waits for slot 0 to become non-null, so a test sets it back to null before each
	 * further request.
	 */
	private final Object[] heard = new Object[2];

	private final RequestListener<OpenApiResult<OpenApiUpdateAndCheckResult>> listener =
			new RequestListener<OpenApiResult<OpenApiUpdateAndCheckResult>>() {
				@Override
				public void onException(HttpException e) {
					heard[0] = "exception";
					heard[1] = e;
				}

				@Override
				public void onError(OpenApiResult<OpenApiUpdateAndCheckResult> errorResp) {
					heard[0] = "error";
					heard[1] = errorResp;
				}

				@Override
				public void onComplete(OpenApiResult<OpenApiUpdateAndCheckResult> ret) {
					heard[0] = "complete";
					heard[1] = ret;
				}
			};

	@Before
	public void setUp() throws Exception {
		AndroidHost.start();
		cloud = new CloudStub().start();
		// The device "did1" is bound to PK, so a request for any other did, such as "unknown", has
		// no bound device.
		cloud.bindDevice("did1", "AABBCCDDEE01", PK);
		// Two module firmwares (type 1) and one MCU firmware (type 2); the success test expects
		// the newer module one, 04020003, over 04020002.
		cloud.addFirmware(PK, 1, "04020002", new byte[]{1, 2, 3});
		cloud.addFirmware(PK, 1, "04020003", new byte[]{4, 5, 6, 7});
		cloud.addFirmware(PK, 2, "00000009", new byte[]{8});
		// Without this the requests would go to the SDK's own host instead of this cloud.
		SDKEventManager.domainInfo.put("openapi", cloud.address());
	}

	@After
	public void tearDown() {
		cloud.stop();
	}

	@Test
	public void updateAndCheckPostsTheVersionsAndGetsTheNewestFirmware() throws Exception {
		// Module type with soft version 04020001, which is older than both type 1 firmwares, so a
		// newer one exists.
		new OpenApiOtaRequest().updateAndCheck("did1", GizOTAFirmwareType.GizOTAFirmareModule, "BLE00001", "04020001", listener);
		assertTrue(AndroidHost.runUntil(() -> heard[0] != null, 10000));
		assertEquals("complete", heard[0]);
		OpenApiResult<?> result = (OpenApiResult<?>) heard[1];
		assertTrue(result.isSuccess());
		OpenApiUpdateAndCheckResult data = (OpenApiUpdateAndCheckResult) result.getData();
		assertEquals("04020003", data.getSoftVer());
		assertTrue(data.getResultBody().contains("04020003"));
		// The cloud keeps the last OTA request body; the module type is expected to go out as type
		// 1, with https set to 1.
		JSONObject body = new JSONObject(cloud.lastOtaRequest());
		assertEquals("BLE00001", body.getString("hard_version"));
		assertEquals("04020001", body.getString("soft_version"));
		assertEquals(1, body.getInt("https"));
		assertEquals(1, body.getInt("type"));

		// One-slot array so the anonymous listener can hand the bytes back to the test thread.
		final byte[][] file = new byte[1][];
		new OpenApiOtaRequest().downloadFile(data.getDownloadUrl(), new RequestDownloadFileListener() {
			@Override
			public void onException(HttpException e) {
			}

			@Override
			public void onComplete(byte[] bytes) {
				file[0] = bytes;
			}
		});
		assertTrue(AndroidHost.runUntil(() -> file[0] != null, 10000));
		// The download URL from the check is expected to serve the bytes added for 04020003.
		assertArrayEquals(new byte[]{4, 5, 6, 7}, file[0]);
	}

	@Test
	public void cloudErrorsAndNoAnswer() throws Exception {
		new OpenApiOtaRequest().updateAndCheck("unknown", GizOTAFirmwareType.GizOTAFirmareMcu, "MCU00001", "00000001", listener);
		assertTrue(AndroidHost.runUntil(() -> heard[0] != null, 10000));
		assertEquals("error", heard[0]);
		// The cloud's device-not-found answer reaches onError with its code mapped to an SDK error
		// code.
		assertEquals(GizWifiErrorCode.GIZ_OPENAPI_DEVICE_NOT_FOUND, ((OpenApiResult<?>) heard[1]).getCode());

		heard[0] = null;
		// The only type 2 firmware is 00000009, the same as the version sent, so nothing newer is
		// found.
		new OpenApiOtaRequest().updateAndCheck("did1", GizOTAFirmwareType.GizOTAFirmareMcu, "MCU00001", "00000009", listener);
		assertTrue(AndroidHost.runUntil(() -> heard[0] != null, 10000));
		assertEquals(GizWifiErrorCode.GIZ_OPENAPI_FIRMWARE_NOT_FOUND, ((OpenApiResult<?>) heard[1]).getCode());

		// Opens a server socket on a port the system picks and closes it at once, so that port
		// very likely has nothing listening and the connection fails.
		int freePort;
		try (ServerSocket socket = new ServerSocket(0)) {
			freePort = socket.getLocalPort();
		}
		SDKEventManager.domainInfo.put("openapi", "127.0.0.1:" + freePort);
		heard[0] = null;
		new OpenApiOtaRequest().updateAndCheck("did1", GizOTAFirmwareType.GizOTAFirmareModule, "BLE00001", "04020001", listener);
		assertTrue(AndroidHost.runUntil(() -> heard[0] != null, 10000));
		// A connection failure reaches onException, not onError.
		assertEquals("exception", heard[0]);

		final Object[] failed = new Object[1];
		// The cloud holds no firmware under this path, and the failed download is expected to
		// reach onException.
		new OpenApiOtaRequest().downloadFile("http://" + cloud.address() + "/firmware/99", new RequestDownloadFileListener() {
			@Override
			public void onException(HttpException e) {
				failed[0] = e;
			}

			@Override
			public void onComplete(byte[] data) {
			}
		});
		assertTrue(AndroidHost.runUntil(() -> failed[0] != null, 10000));
	}

	@Test
	public void openApiResultReadsSuccessAndErrorBodies() throws Exception {
		// The listener's one generic interface is
		// RequestListener<OpenApiResult<OpenApiUpdateAndCheckResult>>; its type argument is the
		// type setResponse parses a body into.
		Type type = listener.getClass().getGenericInterfaces()[0];
		Type resultType = ((java.lang.reflect.ParameterizedType) type).getActualTypeArguments()[0];

		OpenApiResult<OpenApiUpdateAndCheckResult> ok = new OpenApiResult<OpenApiUpdateAndCheckResult>();
		// A body with no error_code is read as success, and its keys fill the data object.
		ok.setResponse("{\"downloadUrl\": \"http://h/f\", \"softVer\": \"04020002\"}", resultType);
		assertTrue(ok.isSuccess());
		assertEquals("http://h/f", ok.getData().getDownloadUrl());
		// makeResultBody stores the given raw text as the data's resultBody.
		ok.makeResultBody("raw");
		assertEquals("raw", ok.getData().getResultBody());

		OpenApiResult<OpenApiUpdateAndCheckResult> error = new OpenApiResult<OpenApiUpdateAndCheckResult>();
		// error_code 9014 is the code the test expects to map to GIZ_OPENAPI_DEVICE_NOT_FOUND; the
		// data then stays null.
		error.setResponse("{\"error_code\": 9014, \"error_message\": \"device not found\"}", resultType);
		assertFalse(error.isSuccess());
		assertEquals(GizWifiErrorCode.GIZ_OPENAPI_DEVICE_NOT_FOUND, error.getCode());
		assertEquals("device not found", error.getMessage());
		assertNull(error.getData());

		OpenApiResult<OpenApiUpdateAndCheckResult> noMessage = new OpenApiResult<OpenApiUpdateAndCheckResult>();
		// An error code the SDK does not know maps to GIZ_SDK_OTHERWISE, and a missing
		// error_message gives an empty message, not null.
		noMessage.setResponse("{\"error_code\": 777}", resultType);
		assertEquals(GizWifiErrorCode.GIZ_SDK_OTHERWISE, noMessage.getCode());
		assertEquals("", noMessage.getMessage());

		OpenApiResult<OpenApiUpdateAndCheckResult> page = new OpenApiResult<OpenApiUpdateAndCheckResult>();
		// A body that is not JSON counts as a failure with GIZ_SDK_OTHERWISE.
		page.setResponse("<html><body>502 Bad Gateway</body></html>", resultType);
		assertFalse(page.isSuccess());
		assertEquals(GizWifiErrorCode.GIZ_SDK_OTHERWISE, page.getCode());

		OpenApiResult<OpenApiUpdateAndCheckResult> empty = new OpenApiResult<OpenApiUpdateAndCheckResult>();
		// An empty body is also a failure, but it leaves the code null, unlike the HTML page.
		empty.setResponse("", resultType);
		assertFalse(empty.isSuccess());
		assertNull(empty.getCode());
	}
}
