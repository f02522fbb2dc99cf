/*
 * Sets up one bound desk lamp for the SDK tests: a cloud stub that knows the device and its
 * product definition, and a BLE module stub for the same MAC and key. The constructor only
 * prepares the stubs. startSdk() starts the SDK against the cloud, waits for the first SDK event,
 * and attaches a recording listener to the first BLE device. connected() builds on startSdk() by
 * advertising and connecting. Every callback is stored as an Object[] whose element 0 is a kind
 * string, so tests and last() can look events up by kind.
 */
package com.gizwits.gizwifisdk.api;

import static org.junit.Assert.assertTrue;

import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.gizwits.gizwifisdk.listener.GizWifiDeviceListener;
import com.gizwits.gizwifisdk.listener.GizWifiSDKListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import stubs.AndroidHost;
import stubs.BleModuleStub;
import stubs.CloudStub;

/**
 * One bound desk lamp: the cloud and module stand-ins, the SDK started on them, and what the
 * listeners heard.
 */
class SdkFixture {
	/**
	 * The same key is used for the cloud binding, the product definition, the module stub and the
	 * SDK's product filter, so changing it in one place alone would break discovery.
	 */
	static final String PK = "6f3074fe43894547a4f1314bd7e3ae0b";
	static final String MAC = "AA:BB:CC:DD:EE:01";
	static final String DID = "did0001";
	/**
	 * The order and types of the attributes shape the P0 bytes in UtilsAndP0Test. Only the two
	 * status_writable attrs get flag bits in a command: switch is bit 0 and brightness is bit 1.
	 * The readonly temperature and the alert overheat appear only when decoding.
	 */
	static final String PRODUCT = "{\"name\": \"Desk lamp\", \"attrs\": ["
			+ "{\"name\": \"switch\", \"data_type\": \"bool\", \"type\": \"status_writable\"},"
			+ "{\"name\": \"brightness\", \"data_type\": \"uint8\", \"type\": \"status_writable\"},"
			+ "{\"name\": \"temperature\", \"data_type\": \"uint16\", \"type\": \"status_readonly\"},"
			+ "{\"name\": \"overheat\", \"data_type\": \"bool\", \"type\": \"alert\"}]}";

	final CloudStub cloud;
	final BleModuleStub module;
	/**
	 * Both lists are synchronized so callbacks can append while last() iterates under the list's
	 * lock. Each entry holds the kind first, then the callback's arguments.
	 */
	final List<Object[]> sdkEvents = Collections.synchronizedList(new ArrayList<Object[]>());
	final List<Object[]> deviceEvents = Collections.synchronizedList(new ArrayList<Object[]>());
	/**
	 * Stays null when the SDK returns an empty BLE list, so connected() needs the cloud binding
	 * from the constructor.
	 */
	GizWifiBleDevice device;

	/**
	 * The host is started before the stubs, and the cloud is given the device and product before
	 * any startSdk() call, because the SDK loads both when it starts.
	 */
	SdkFixture() throws Exception {
		AndroidHost.start();
		cloud = new CloudStub().start();
		cloud.bindDevice(DID, MAC.replace(":", ""), PK);
		cloud.addProduct(PK, PRODUCT);
		module = new BleModuleStub(MAC, PK, PRODUCT);
	}

	/**
	 * Starts the SDK and waits for the device list; the device listener records every call.
	 */
	SdkFixture startSdk() {
		SDKEventManager.getInstance().startWithOpenApi(AndroidHost.context(), cloud.address(), Collections.singletonList(PK),
				new GizWifiSDKListener() {
					@Override
					public void didDiscovered(GizWifiErrorCode result, List deviceList) {
						// Index 1 holds the error code and index 2 the device list; SdkStartTest
						// reads exactly these positions.
						sdkEvents.add(new Object[]{"discovered", result, deviceList});
					}

					@Override
					public void didGetPasscode(GizWifiErrorCode result, String passcode, String mac, String productKey) {
						sdkEvents.add(new Object[]{"passcode", result, passcode, mac, productKey});
					}
				});
		// Any first SDK event ends the wait, a passcode event included. Callers that call
		// startSdk() again must clear sdkEvents first.
		assertTrue(AndroidHost.runUntil(() -> sdkEvents.size() > 0, 10000));
		List<GizWifiDevice> list = SDKEventManager.getInstance().getBleDeviceList();
		if (!list.isEmpty()) {
			device = (GizWifiBleDevice) list.get(0);
			device.setListener(new GizWifiDeviceListener() {
				@Override
				public void didConnectBle(GizWifiErrorCode result, GizWifiBleDevice device) {
					deviceEvents.add(new Object[]{"connect", result});
				}

				@Override
				public void didGetHardwareInfo(GizWifiErrorCode result, GizWifiDevice device, ConcurrentHashMap<String, String> info) {
					deviceEvents.add(new Object[]{"hardware", result, info});
				}

				@Override
				public void didReceiveData(GizWifiErrorCode result, GizWifiDevice device, ConcurrentHashMap<String, Object> data,
										   ConcurrentHashMap<String, Object> devStatus, ConcurrentHashMap<String, Object> alerts, int sn) {
					// devStatus is not kept, so "data" entries are laid out as [kind, result,
					// data, alerts, sn].
					deviceEvents.add(new Object[]{"data", result, data, alerts, sn});
				}

				@Override
				public void didUpdateNetStatus(GizWifiDevice device, com.gizwits.gizwifisdk.enumration.GizWifiDeviceNetStatus status) {
					deviceEvents.add(new Object[]{"net", status});
				}
			});
		}
		return this;
	}

	/**
	 * Starts the SDK, lets the module advertise, and connects; the device is Controlled after.
	 */
	SdkFixture connected() {
		startSdk();
		module.startAdvertising();
		// The device must leave GizDeviceOffline, which the module's advertising should cause,
		// before connectBle() is called.
		assertTrue(AndroidHost.runUntil(() -> device.getNetStatus() != com.gizwits.gizwifisdk.enumration.GizWifiDeviceNetStatus.GizDeviceOffline, 15000));
		device.connectBle();
		// Only waits for a "connect" entry to arrive; its error code is left for the caller to
		// check.
		assertTrue(AndroidHost.runUntil(() -> last("connect") != null, 20000));
		return this;
	}

	/**
	 * Returns the newest entry of the given kind, scanning from the end, or null if none was
	 * recorded.
	 */
	Object[] last(String kind) {
		// A synchronized list still needs its own lock held during a manual index walk, or a
		// concurrent add could shift the entries mid-scan.
		synchronized (deviceEvents) {
			for (int i = deviceEvents.size() - 1; i >= 0; i--) {
				if (deviceEvents.get(i)[0].equals(kind)) return deviceEvents.get(i);
			}
		}
		return null;
	}

	/**
	 * Stops only the stubs; the SDK singleton is left as it is.
	 */
	void close() {
		module.stopAdvertising();
		cloud.stop();
	}
}
