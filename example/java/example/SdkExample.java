/*
 * Runs the SDK end to end as one JUnit test under Robolectric. It first seeds a CloudStub with one
 * binding, a product file and firmware. It then starts the SDK and steps through BLE connect,
 * hardware info, write and read, OTA check and upgrade, and NFC configuration. Every SDK callback
 * only appends a text line to events. The test thread advances the host in await until a line with
 * the wanted prefix appears, then prints and removes it, so each step consumes one answer.
 */
package example;

import android.content.Intent;
import android.nfc.NfcAdapter;

import com.gizwits.gizwifisdk.api.GizWifiBleDevice;
import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.api.SDKEventManager;
import com.gizwits.gizwifisdk.api.nfc.NFCConfigActivity;
import com.gizwits.gizwifisdk.enumration.GizConfigureProcess;
import com.gizwits.gizwifisdk.enumration.GizOTAEventType;
import com.gizwits.gizwifisdk.enumration.GizOTAFirmwareType;
import com.gizwits.gizwifisdk.enumration.GizWifiDeviceNetStatus;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.gizwits.gizwifisdk.listener.GizDeviceBleOTAListener;
import com.gizwits.gizwifisdk.listener.GizWifiDeviceListener;
import com.gizwits.gizwifisdk.listener.GizWifiSDKListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import stubs.AndroidHost;
import stubs.BleModuleStub;
import stubs.CloudStub;
import stubs.ShadowNfcTag;

/**
 * The SDK as an app uses it, on the Robolectric host with the cloud, BLE module and NFC tag
 * stand-ins: every feature once, each step's input and result printed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNfcTag.class)
public class SdkExample {
	/**
	 * One product key ties everything together: the binding, the product file, the firmware, the
	 * module and the single key the SDK is started with.
	 */
	private static final String PK = "6f3074fe43894547a4f1314bd7e3ae0b";
	private static final String MAC = "AA:BB:CC:DD:EE:01";
	/**
	 * The attrs order fixes the P0 layout in GizWifiDevice: switch and brightness are the two
	 * writable attrs, temperature is the only two-byte value, and overheat goes to the alerts map.
	 */
	private static final String PRODUCT = "{\"name\": \"Desk lamp\", \"attrs\": ["
			+ "{\"name\": \"switch\", \"data_type\": \"bool\", \"type\": \"status_writable\"},"
			+ "{\"name\": \"brightness\", \"data_type\": \"uint8\", \"type\": \"status_writable\"},"
			+ "{\"name\": \"temperature\", \"data_type\": \"uint16\", \"type\": \"status_readonly\"},"
			+ "{\"name\": \"overheat\", \"data_type\": \"bool\", \"type\": \"alert\"}]}";

	/**
	 * Listener callbacks may add lines off the test thread, so the list is synchronized. Iterating
	 * it still needs the explicit lock taken in find.
	 */
	private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	private GizWifiBleDevice device;

	private static void print(String line) {
		System.out.println("[example] " + line);
	}

	/**
	 * Runs the host until an event starting with prefix arrives, and prints it.
	 */
	private void await(String prefix, long timeoutMs) {
		AndroidHost.runUntil(() -> find(prefix) != null, timeoutMs);
		String event = find(prefix);
		print("  -> " + (event == null ? "no answer for " + prefix : event));
		// Removing the consumed line stops a later await with the same prefix, such as the second
		// didUpdateNetStatus wait, from matching it again. When nothing arrived, remove(null) just
		// returns false and the test goes on.
		events.remove(event);
	}

	/**
	 * Returns the oldest matching line. Matching is by prefix only, so "sn 1" would also match "sn
	 * 12".
	 */
	private String find(String prefix) {
		synchronized (events) {
			for (String e : events) {
				if (e.startsWith(prefix)) return e;
			}
		}
		return null;
	}

	@Test
	public void run() throws Exception {
		AndroidHost.start();
		CloudStub cloud = new CloudStub().start();
		// The binding stores the MAC without colons (AABBCCDDEE01). Utils.isMacEqual ignores
		// colons and case, so it still matches AA:BB:CC:DD:EE:01.
		cloud.bindDevice("did0001", MAC.replace(":", ""), PK);
		cloud.addProduct(PK, PRODUCT);
		byte[] firmware = new byte[1000];
		// The byte cast keeps i modulo 256, so the 1000-byte image counts 0 to 255 and then wraps.
		for (int i = 0; i < firmware.length; i++) firmware[i] = (byte) i;
		cloud.addFirmware(PK, 1, "04020002", firmware);
		BleModuleStub module = new BleModuleStub(MAC, PK, PRODUCT);

		print("start the SDK: openapi " + cloud.address() + ", product key " + PK);
		SDKEventManager.getInstance().startWithOpenApi(AndroidHost.context(), cloud.address(), Collections.singletonList(PK),
				new GizWifiSDKListener() {
					@Override
					public void didDiscovered(GizWifiErrorCode result, List<GizWifiDevice> deviceList) {
						events.add("didDiscovered " + result + " " + deviceList.size() + " device(s)");
					}

					@Override
					public void didNFCConfigResult(GizWifiErrorCode result, int sn) {
						events.add("didNFCConfigResult " + result + " sn " + sn);
					}

					@Override
					public void didUpdateConfigureProcess(GizConfigureProcess process) {
						events.add("didUpdateConfigureProcess " + process);
					}
				});
		// On success, didDiscovered comes only after the bindings and any missing product files
		// are loaded and the product names are set.
		await("didDiscovered", 10000);
		// Index 0 is the single binding seeded above. The cast holds because SDKEventManager
		// creates a GizWifiBleDevice for each binding.
		device = (GizWifiBleDevice) SDKEventManager.getInstance().getBleDeviceList().get(0);
		print("device " + device.getDid() + " mac " + device.getMacAddress() + " product " + device.getProductName()
				+ " is " + device.getNetStatus());
		device.setListener(new GizWifiDeviceListener() {
			@Override
			public void didConnectBle(GizWifiErrorCode result, GizWifiBleDevice d) {
				events.add("didConnectBle " + result);
			}

			@Override
			public void didGetHardwareInfo(GizWifiErrorCode result, GizWifiDevice d, ConcurrentHashMap<String, String> info) {
				events.add("didGetHardwareInfo " + result + " " + info);
			}

			@Override
			public void didReceiveData(GizWifiErrorCode result, GizWifiDevice d, ConcurrentHashMap<String, Object> data,
									   ConcurrentHashMap<String, Object> devStatus, ConcurrentHashMap<String, Object> alerts, int sn) {
				events.add("didReceiveData " + result + " sn " + sn + " data " + data + " alerts " + alerts);
			}

			@Override
			public void didUpdateNetStatus(GizWifiDevice d, GizWifiDeviceNetStatus status) {
				events.add("didUpdateNetStatus " + status);
			}
		});

		print("mistake: connectBle() before the module is seen");
		device.connectBle();
		// The module is not advertising yet, so the printed result shows how the SDK answers a
		// connect to an unseen device.
		await("didConnectBle", 1000);

		print("the module advertises " + MAC);
		module.startAdvertising();
		await("didUpdateNetStatus", 15000);
		print("work status " + device.getBleWorkStatus());

		print("connectBle()");
		device.connectBle();
		await("didConnectBle", 20000);
		// Connecting also changes the net status; this wait consumes that event before the next
		// step.
		await("didUpdateNetStatus", 1000);

		print("getHardwareInfo()");
		device.getHardwareInfo();
		await("didGetHardwareInfo", 10000);

		ConcurrentHashMap<String, Object> command = new ConcurrentHashMap<String, Object>();
		command.put("switch", true);
		command.put("brightness", 80);
		print("write(" + command + ", sn 1)");
		device.write(command, 1);
		// The reply carries the sn passed to write, which is how the prefix picks it out. The
		// success with sn 0 is a separate data message, awaited next.
		await("didReceiveData GIZ_SDK_SUCCESS sn 1", 10000);
		await("didReceiveData GIZ_SDK_SUCCESS sn 0", 10000);
		print("getDeviceStatus()");
		device.getDeviceStatus();
		await("didReceiveData", 10000);

		GizDeviceBleOTAListener ota = new GizDeviceBleOTAListener() {
			@Override
			public void didCheckUpdate(GizWifiErrorCode result, GizWifiBleDevice d, String link, String ver) {
				events.add("didCheckUpdate " + result + " new " + link + " current " + ver);
			}

			@Override
			public void didStartUpgrade(GizWifiErrorCode result, GizWifiBleDevice d, GizOTAEventType type) {
				events.add("didStartUpgrade " + result + " " + type);
			}
		};
		print("checkUpdate(module firmware)");
		// checkUpdate and startUpgrade share one listener. Each callback writes its own prefix, so
		// the waits stay apart.
		device.checkUpdate(GizOTAFirmwareType.GizOTAFirmareModule, ota);
		await("didCheckUpdate", 10000);
		print("startUpgrade(module firmware)");
		device.startUpgrade(GizOTAFirmwareType.GizOTAFirmareModule, ota);
		// startUpgrade produces several didStartUpgrade events. The loop consumes five of them and
		// allows 30 s for each.
		for (int i = 0; i < 5; i++) {
			await("didStartUpgrade", 30000);
		}
		print("module firmware now " + device.getDeviceModuleFirmwareVer());

		// The screen is given the network name, password, sn and a 60 s timeout as intent extras.
		Intent intent = new Intent(AndroidHost.context(), NFCConfigActivity.class).putExtra("ssid", "MyWifi")
				.putExtra("pwd", "12345678").putExtra("sn", 7).putExtra("timeout", 60000L);
		print("start NFCConfigActivity: ssid MyWifi, pwd 12345678, sn 7");
		// setup() drives the activity through create, start and resume, so a configure progress
		// event can arrive before any tag is seen.
		ActivityController<NFCConfigActivity> screen = Robolectric.buildActivity(NFCConfigActivity.class, intent).setup();
		await("didUpdateConfigureProcess", 1000);
		print("a tag is tapped");
		// The tag is delivered through onNewIntent, as a tag discovery would be. The pages printed
		// next are what the ShadowNfcTag holds afterwards.
		screen.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, ShadowNfcTag.newTag()));
		await("didUpdateConfigureProcess", 1000);
		for (Map.Entry<Integer, byte[]> page : ShadowNfcTag.pages().entrySet()) {
			print("  tag page " + page.getKey() + ": " + com.gizwits.gizwifisdk.api.Utils.bytesToHexString(page.getValue(), " "));
		}
		// The host runs another 1.2 s before the test checks whether the screen is finishing.
		AndroidHost.runFor(1200);
		print("screen closed: " + screen.get().isFinishing());

		module.stopAdvertising();
		cloud.stop();
	}
}
