package com.gizwits.gizwifisdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.gizwits.gizwifisdk.enumration.GizBleWorkStatusType;
import com.gizwits.gizwifisdk.enumration.GizWifiDeviceNetStatus;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import stubs.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class BleDeviceTest {
	private SdkFixture f;

	@After
	public void tearDown() {
		if (f != null) f.close();
	}

	private Object[] dataWithSn(int sn) {
		synchronized (f.deviceEvents) {
			for (Object[] e : f.deviceEvents) {
				if (e[0].equals("data") && (int) e[4] == sn) return e;
			}
		}
		return null;
	}

	private static int sendThreads() {
		int n = 0;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.isAlive() && t.getClass().getEnclosingClass() == BluetoothChannelEngine.class
					&& t.getClass().getSimpleName().equals("SendCommandThread")) n++;
		}
		return n;
	}

	@Test
	public void discoveryTurnsTheDeviceOnlineWithItsWorkStatusAndOfflineWhenGone() throws Exception {
		f = new SdkFixture().startSdk();
		assertEquals(GizWifiDeviceNetStatus.GizDeviceOffline, f.device.getNetStatus());
		assertEquals(GizBleWorkStatusType.OnBording, f.device.getBleWorkStatus());
		f.module.workStatus = 0;
		f.module.startAdvertising();
		assertTrue(AndroidHost.runUntil(() -> f.last("net") != null, 15000));
		assertEquals(GizWifiDeviceNetStatus.GizDeviceOnline, f.last("net")[1]);
		assertEquals(GizBleWorkStatusType.Normal, f.device.getBleWorkStatus());

		f.module.stopAdvertising();
		assertTrue(AndroidHost.runUntil(() -> f.last("net")[1] == GizWifiDeviceNetStatus.GizDeviceOffline, 25000));
	}

	@Test
	public void connectsReadsHardwareDisconnectsAndReconnects() throws Exception {
		f = new SdkFixture();
		f.module.passcode = "a passcode of two notifications";
		f.connected();
		assertEquals(GizWifiErrorCode.GIZ_SDK_SUCCESS, f.last("connect")[1]);
		assertEquals(GizWifiDeviceNetStatus.GizDeviceControlled, f.device.getNetStatus());

		f.device.getHardwareInfo();
		assertTrue(AndroidHost.runUntil(() -> f.last("hardware") != null, 10000));
		Map<?, ?> info = (Map<?, ?>) f.last("hardware")[2];
		assertEquals("BLE00001", info.get("wifiHardVersion"));
		assertEquals("04020001", info.get("wifiSoftVersion"));
		assertEquals("MCU00001", info.get("mcuHardVersion"));
		assertEquals("00000001", info.get("mcuSoftVersion"));
		assertEquals(SdkFixture.PK, info.get("productKey"));

		int threads = sendThreads();
		f.deviceEvents.clear();
		f.device.getHardwareInfo();
		f.device.disconnectBle();
		assertEquals(GizWifiErrorCode.GIZ_SDK_SUCCESS, f.last("connect")[1]);
		assertTrue(AndroidHost.runUntil(() -> f.device.getNetStatus() == GizWifiDeviceNetStatus.GizDeviceOnline, 5000));
		assertFalse(f.module.isLinked());
		AndroidHost.runFor(300);
		assertEquals("the send thread outlives a link dropped under a command", threads, sendThreads());

		f.deviceEvents.clear();
		f.device.connectBle();
		assertTrue(AndroidHost.runUntil(() -> f.device.getNetStatus() == GizWifiDeviceNetStatus.GizDeviceControlled, 20000));
		assertEquals("one send thread", threads, sendThreads());
	}

	@Test
	public void connectErrors() throws Exception {
		f = new SdkFixture().startSdk();
		f.device.connectBle();
		assertEquals(GizWifiErrorCode.GIZ_SDK_DEVICE_NOT_READY, f.last("connect")[1]);

		f.module.refuseLogin = true;
		f.deviceEvents.clear();
		f.module.startAdvertising();
		assertTrue(AndroidHost.runUntil(() -> f.device.getNetStatus() == GizWifiDeviceNetStatus.GizDeviceOnline, 15000));
		f.device.connectBle();
		assertTrue(AndroidHost.runUntil(() -> f.last("connect") != null, 20000));
		assertEquals(GizWifiErrorCode.GIZ_SDK_CONNECTION_REFUSED, f.last("connect")[1]);
		assertEquals(GizWifiDeviceNetStatus.GizDeviceOnline, f.device.getNetStatus());
	}

	@Test
	public void writesAndReadsDataPointsAndHearsReportsAndAlerts() throws Exception {
		f = new SdkFixture().connected();
		ConcurrentHashMap<String, Object> command = new ConcurrentHashMap<String, Object>();
		command.put("switch", true);
		command.put("brightness", 80);
		f.device.write(command, 5);
		assertTrue(AndroidHost.runUntil(() -> dataWithSn(5) != null && dataWithSn(0) != null, 10000));
		assertEquals(GizWifiErrorCode.GIZ_SDK_SUCCESS, dataWithSn(5)[1]);
		assertEquals(1, f.module.value("switch"));
		assertEquals(80, f.module.value("brightness"));
		Map<?, ?> report = (Map<?, ?>) dataWithSn(0)[2];
		assertEquals(true, report.get("switch"));
		assertEquals(80, report.get("brightness"));

		f.deviceEvents.clear();
		f.module.setValue("temperature", 300);
		f.module.setValue("overheat", 1);
		assertTrue(AndroidHost.runUntil(() -> f.deviceEvents.size() >= 2, 10000));
		assertEquals(true, ((Map<?, ?>) f.last("data")[3]).get("overheat"));

		f.deviceEvents.clear();
		f.device.getDeviceStatus();
		assertTrue(AndroidHost.runUntil(() -> f.last("data") != null, 10000));
		Map<?, ?> status = (Map<?, ?>) f.last("data")[2];
		assertEquals(4 - 1, status.size());
		assertEquals(300, status.get("temperature"));
		assertEquals(true, status.get("switch"));
	}

	@Test
	public void anIgnoredCommandTimesOutWithItsSn() throws Exception {
		f = new SdkFixture().connected();
		f.module.ignoreControl = true;
		ConcurrentHashMap<String, Object> command = new ConcurrentHashMap<String, Object>();
		command.put("brightness", 10);
		f.device.write(command, 9);
		assertTrue(AndroidHost.runUntil(() -> dataWithSn(9) != null, 10000));
		assertEquals(GizWifiErrorCode.GIZ_SDK_REQUEST_TIMEOUT, dataWithSn(9)[1]);
		assertEquals(0, f.module.value("brightness"));
	}

	@Test
	public void commandsWithoutALinkReportNotReady() throws Exception {
		f = new SdkFixture().startSdk();
		f.device.write(new ConcurrentHashMap<String, Object>(), 3);
		f.device.getDeviceStatus(null, 4);
		assertEquals(GizWifiErrorCode.GIZ_SDK_DEVICE_NOT_READY, dataWithSn(3)[1]);
		assertEquals(GizWifiErrorCode.GIZ_SDK_DEVICE_NOT_READY, dataWithSn(4)[1]);
	}

	@Test
	public void engineGetsThePasscodeAlone() throws Exception {
		f = new SdkFixture().startSdk();
		f.module.startAdvertising();
		BluetoothChannelEngine engine = BluetoothChannelEngine.getInstance();
		assertTrue(AndroidHost.runUntil(() -> !engine.getBindSearchDeviceList(false).isEmpty(), 15000));
		Map<String, String> seen = engine.getBindSearchDeviceList(false).get(0);
		assertEquals("AABBCCDDEE01", seen.get("mac"));
		assertEquals(SdkFixture.PK, seen.get("productKey"));
		assertEquals("0", seen.get("bleWorkStatus"));

		engine.connectDevice(SdkFixture.MAC, true);
		assertTrue(AndroidHost.runUntil(() -> f.sdkEvents.size() > 1, 20000));
		Object[] passcode = f.sdkEvents.get(1);
		assertEquals(GizWifiErrorCode.GIZ_SDK_SUCCESS, passcode[1]);
		assertEquals(Utils.bytesToHexString("1234567890".getBytes(), ""), passcode[2]);
		assertEquals(SdkFixture.PK, passcode[4]);
		assertFalse(engine.isConnected());

		engine.connectDevice("AA:BB:CC:DD:EE:09", true);
		assertTrue(AndroidHost.runUntil(() -> f.sdkEvents.size() > 2, 20000));
		assertEquals(GizWifiErrorCode.GIZ_OPENAPI_DEVICE_NOT_FOUND, f.sdkEvents.get(2)[1]);
	}

	@Test
	public void engineControlsWithTheDid() throws Exception {
		f = new SdkFixture().connected();
		f.module.setValue("brightness", 42);
		f.deviceEvents.clear();
		BluetoothChannelEngine.getInstance().controlDeviceWithDid(new byte[]{0x02}, SdkFixture.DID.getBytes(), 77);
		assertTrue(AndroidHost.runUntil(() -> dataWithSn(77) != null, 10000));
		assertEquals(42, ((Map<?, ?>) dataWithSn(77)[2]).get("brightness"));
	}

	@Test
	public void engineFiltersByProductKeyAndMac() throws Exception {
		f = new SdkFixture();
		SDKEventManager.getInstance().startWithOpenApi(AndroidHost.context(), f.cloud.address(),
				Collections.singletonList("00000000000000000000000000000000"), null);
		f.module.startAdvertising();
		BluetoothChannelEngine engine = BluetoothChannelEngine.getInstance();
		AndroidHost.runFor(2000);
		assertTrue(engine.getBindSearchDeviceList(false).isEmpty());
		engine.setFilterPkList(SdkFixture.PK);
		assertTrue(AndroidHost.runUntil(() -> !engine.getBindSearchDeviceList(false).isEmpty(), 5000));

		List<GizWifiDevice> devices = SDKEventManager.getInstance().getBleDeviceList();
		GizWifiDevice device = devices.get(0);
		device.setNetStatus(GizWifiDeviceNetStatus.GizDeviceOffline);
		engine.setFilterMacList(device);
		assertTrue(engine.getFilterMacList().contains(device.getMacAddress()));
		device.setNetStatus(GizWifiDeviceNetStatus.GizDeviceOnline);
		engine.setFilterMacList(device);
		assertFalse(engine.getFilterMacList().contains(device.getMacAddress()));
		assertNull(SDKEventManager.getInstance().getDeviceInDeviceListByProductKeyAndMac(SdkFixture.MAC, "other"));
	}
}
