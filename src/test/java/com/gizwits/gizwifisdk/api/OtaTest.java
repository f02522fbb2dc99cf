/*
 * Drives the SDK's Bluetooth OTA flow against a simulated cloud and BLE module and checks the
 * callbacks it gives. Each test builds an SdkFixture, registers firmware 04020002 with the cloud,
 * and records every listener callback in heard. The tests then poll that list while AndroidHost
 * runs the main looper. An upgrade is started only after checked() has run a successful
 * checkUpdate. tearDown closes the fixture after each test.
 */
package com.gizwits.gizwifisdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.gizwits.gizwifisdk.enumration.GizOTAEventType;
import com.gizwits.gizwifisdk.enumration.GizOTAFirmwareType;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.gizwits.gizwifisdk.listener.GizDeviceBleOTAListener;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubs.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class OtaTest {
	private static final GizOTAFirmwareType MODULE = GizOTAFirmwareType.GizOTAFirmareModule;
	/**
	 * 600 bytes with packages of 128 bytes gives four full packages and an 88-byte last one,
	 * numbered 0 to 4, as the package assertions expect.
	 */
	private static final byte[] FIRMWARE = new byte[600];

	static {
		// The varying pattern makes the first 256 bytes differ from a zero-filled block
		// (FIRMWARE[0] is 3), so the CRC of a held prefix tells the right firmware from another.
		for (int i = 0; i < FIRMWARE.length; i++) FIRMWARE[i] = (byte) (i * 7 + 3);
	}

	private SdkFixture f;
	/**
	 * Synchronized because callbacks can add entries from SDK threads while the test thread reads
	 * the list. Entries from checks are {result, link, ver}, and entries from upgrades are
	 * {result, type}.
	 */
	private final List<Object[]> heard = Collections.synchronizedList(new ArrayList<Object[]>());

	private final GizDeviceBleOTAListener listener = new GizDeviceBleOTAListener() {
		@Override
		public void didCheckUpdate(GizWifiErrorCode result, GizWifiBleDevice device, String link, String ver) {
			heard.add(new Object[]{result, link, ver});
		}

		@Override
		public void didStartUpgrade(GizWifiErrorCode result, GizWifiBleDevice device, GizOTAEventType type) {
			heard.add(new Object[]{result, type});
		}
	};

	@After
	public void tearDown() {
		if (f != null) f.close();
	}

	/**
	 * Precondition for every upgrade test: a successful check on a connected device. The list is
	 * cleared afterwards, so later waits see only new callbacks.
	 */
	private SdkFixture checked() throws Exception {
		f = new SdkFixture();
		f.cloud.addFirmware(SdkFixture.PK, 1, "04020002", FIRMWARE);
		f.connected();
		f.device.checkUpdate(MODULE, listener);
		assertTrue(AndroidHost.runUntil(() -> !heard.isEmpty(), 10000));
		assertEquals(GizWifiErrorCode.GIZ_SDK_SUCCESS, heard.get(0)[0]);
		heard.clear();
		return f;
	}

	/**
	 * Waits for a terminal entry: either Finish, or an entry whose type is null, which is how the
	 * last refusal test shows an upgrade ending without an event. Returns that entry.
	 */
	private Object[] upgrade() {
		f.device.startUpgrade(MODULE, listener);
		assertTrue(AndroidHost.runUntil(() -> !heard.isEmpty() && (heard.get(heard.size() - 1)[1] == null
				|| heard.get(heard.size() - 1)[1] == GizOTAEventType.GizOTAEventFinish), 40000));
		return heard.get(heard.size() - 1);
	}

	/**
	 * The module's own version and the one the SDK reports must both have moved to the new
	 * firmware after the reboot.
	 */
	private void assertFinished() {
		List<Object> events = new ArrayList<Object>();
		for (Object[] e : heard) events.add(e[1]);
		assertEquals(Arrays.asList(GizOTAEventType.GizOTAEventPretreatment, GizOTAEventType.GizOTAEventDownload,
				GizOTAEventType.GizOTAEventTransmit, GizOTAEventType.GizOTAEventReboot, GizOTAEventType.GizOTAEventFinish), events);
		assertEquals("04020002", f.module.moduleSoftVer);
		assertEquals("04020002", f.device.getDeviceModuleFirmwareVer());
	}

	@Test
	public void checkUpdateGivesTheNewAndTheCurrentVersion() throws Exception {
		f = new SdkFixture();
		f.cloud.addFirmware(SdkFixture.PK, 1, "04020002", FIRMWARE);
		f.startSdk();
		f.module.startAdvertising();
		AndroidHost.runUntil(() -> f.device.isBlueLocal(), 10000);
		f.device.checkUpdate(MODULE, listener);
		assertTrue(AndroidHost.runUntil(() -> !heard.isEmpty(), 15000));
		assertEquals(GizWifiErrorCode.GIZ_SDK_SUCCESS, heard.get(0)[0]);
		assertEquals("04020002", heard.get(0)[1]);
		assertEquals("04020001", heard.get(0)[2]);
		// The OTA request sent to the cloud carries the module's hardware version.
		assertEquals("BLE00001", new JSONObject(f.cloud.lastOtaRequest()).getString("hard_version"));
	}

	@Test
	public void checkUpdateErrors() throws Exception {
		checked();
		GizWifiBleDevice unbound = new GizWifiBleDevice();
		// The device is built only from JSON and never bound, so both calls below are refused. The
		// refusal comes synchronously, since heard is checked without running the looper.
		unbound.syncDeviceInfoFromJson(new JSONObject().put("did", "x").put("mac", "AABBCCDDEE09").put("product_key", SdkFixture.PK));
		unbound.checkUpdate(MODULE, listener);
		assertEquals(GizWifiErrorCode.GIZ_SDK_DEVICE_NOT_BINDED, heard.get(0)[0]);
		heard.clear();
		unbound.startUpgrade(MODULE, listener);
		assertEquals(GizWifiErrorCode.GIZ_SDK_DEVICE_NOT_BINDED, heard.get(0)[0]);

		f.module.busy = true;
		expectCheck(GizWifiErrorCode.GIZ_SDK_OTA_DEVICE_BUSY_IN_UPGRADE);
		// Runs on for 4.5 s to prove the busy answer produces exactly one callback and nothing
		// later.
		AndroidHost.runFor(4500);
		assertEquals(1, heard.size());
		f.module.busy = false;
		f.module.reportedOtaType = 2;
		// The module reports type 2 while the module type was asked for.
		expectCheck(GizWifiErrorCode.GIZ_SDK_OTA_FIRMWARE_TYPE_NOT_MATCH);
		f.module.moduleSoftVer = "04020002";
		// With the module already at the cloud's only version, the check finds no newer firmware.
		expectCheck(GizWifiErrorCode.GIZ_OPENAPI_FIRMWARE_NOT_FOUND);
	}

	private void expectCheck(GizWifiErrorCode code) {
		heard.clear();
		f.device.checkUpdate(MODULE, listener);
		assertTrue(AndroidHost.runUntil(() -> !heard.isEmpty(), 10000));
		assertEquals(code, heard.get(0)[0]);
	}

	@Test
	public void upgradeRunsToTheEndAndASecondStartIsRefused() throws Exception {
		checked();
		final List<Object[]> second = new ArrayList<Object[]>();
		f.device.startUpgrade(MODULE, listener);
		f.device.startUpgrade(MODULE, new GizDeviceBleOTAListener() {
			@Override
			public void didStartUpgrade(GizWifiErrorCode result, GizWifiBleDevice device, GizOTAEventType type) {
				second.add(new Object[]{result, type});
			}
		});
		// The second start is refused at once, while the first is still running.
		assertEquals(GizWifiErrorCode.GIZ_SDK_DEVICE_NO_RESPONSE, second.get(0)[0]);
		assertTrue(AndroidHost.runUntil(() -> !heard.isEmpty() && heard.get(heard.size() - 1)[1] == GizOTAEventType.GizOTAEventFinish, 40000));
		assertFinished();
		assertEquals(Arrays.asList(0, 1, 2, 3, 4), f.module.packagesReceived());
	}

	@Test
	public void resumesAHeldTransferWhoseCrcMatches() throws Exception {
		checked();
		f.module.holdPartialTransfer(Arrays.copyOf(FIRMWARE, 256));
		upgrade();
		assertFinished();
		// The held 256 bytes are two full packages, so the transfer resumes at package 2.
		assertEquals(Arrays.asList(2, 3, 4), f.module.packagesReceived());
	}

	@Test
	public void resetsAHeldTransferOfAnotherFirmwareAndWaitsWhenAsked() throws Exception {
		checked();
		// A zero-filled prefix has a CRC that does not match FIRMWARE, so the module is reset and
		// all packages are sent. waitAfterPackage 1 makes it pause after package 1.
		f.module.holdPartialTransfer(new byte[256]);
		f.module.waitAfterPackage = 1;
		upgrade();
		assertFinished();
		assertEquals(Arrays.asList(0, 1, 2, 3, 4), f.module.packagesReceived());
	}

	@Test
	public void refusalsEndTheUpgradeWithTheirCodes() throws Exception {
		checked();
		f.module.otaProductKey = "another";
		// Each case restores the previous setting. heard is cleared before the next upgrade so
		// that the earlier terminal entry does not end the wait at once.
		assertEquals(GizWifiErrorCode.GIZ_SDK_OTA_PRODUCTKEY_NOT_MATCH, upgrade()[0]);
		f.module.otaProductKey = null;
		f.module.maxFirmwareSize = 100;
		heard.clear();
		// 600 bytes exceeds the 100-byte limit.
		assertEquals(GizWifiErrorCode.GIZ_SDK_OTA_FIRMWARE_TOO_BIG, upgrade()[0]);
		f.module.maxFirmwareSize = 1 << 16;
		f.module.failPackage = 2;
		f.module.failPackageState = 1;
		heard.clear();
		assertEquals(GizWifiErrorCode.GIZ_SDK_OTA_PACKAGE_NUMBER_ERROR, upgrade()[0]);
		f.module.failPackage = -1;
		// 04020003 is above the offered 04020002, so the pre-check refuses the version.
		f.module.moduleSoftVer = "04020003";
		heard.clear();
		Object[] last = upgrade();
		assertEquals(GizWifiErrorCode.GIZ_SDK_OTA_FIRMWARE_VERSION_TOO_LOW, last[0]);
		assertNull(last[1]);
	}
}
