/*
 * Exercises the Utils helpers, error-code lookup, and the P0 encoding and decoding on
 * GizWifiDevice, using the fixture's four-attribute lamp product. Lamp replaces the device's two
 * output hooks with fields, so the bytes the encoder produces can be compared directly. lamp()
 * writes the product file to the path the SDK looks it up by, and then syncs a device with that
 * product key. The device's listener receives the decoded maps, which the decoding test captures
 * into an array.
 */
package com.gizwits.gizwifisdk.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.gizwits.gizwifisdk.listener.GizWifiDeviceListener;
import com.http.FileUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import stubs.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class UtilsAndP0Test {
	private static final byte[] DIGITS = "123456789".getBytes(StandardCharsets.US_ASCII);

	@Test
	public void conversions() {
		// The input contains a space and mixed case; both "0a" and "FF" still parse to the
		// expected bytes.
		assertArrayEquals(new byte[]{0x0A, (byte) 0xFF}, Utils.hexStringToBytes("0a FF"));
		assertEquals("0A:FF", Utils.bytesToHexString(new byte[]{0x0A, (byte) 0xFF}, ":"));
		assertArrayEquals(new byte[]{1, 2, 3, 4}, Utils.intToByteArray(0x01020304));
		// -2 comes out as four big-endian two's-complement bytes, FF FF FF FE.
		assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFE}, Utils.toHH(-2));
		assertEquals(0x01020304, Utils.toInt(new byte[]{1, 2, 3, 4}));
		// Bytes 01 2C read big-endian give 1*256 + 44 = 300, so shorter arrays also work.
		assertEquals(300, Utils.toInt(new byte[]{1, 0x2C}));
		// Pads with zero bytes up to the given length, or truncates to it, as "abcd" to 2 shows.
		assertArrayEquals(new byte[]{'a', 'b', 0, 0}, Utils.stringToBytes("ab", 4));
		assertArrayEquals(new byte[]{'a', 'b'}, Utils.stringToBytes("abcd", 2));
		// The comparison ignores case and colons; a null MAC compares as unequal instead of
		// throwing.
		assertTrue(Utils.isMacEqual("aa:bb:cc:dd:ee:01", "AABBCCDDEE01"));
		assertFalse(Utils.isMacEqual("AABBCCDDEE01", "AABBCCDDEE02"));
		assertFalse(Utils.isMacEqual(null, "AABBCCDDEE02"));
		int sn = Utils.getSn();
		// Each call returns the previous value plus one.
		assertEquals(sn + 1, Utils.getSn());
	}

	@Test
	public void checksums() {
		assertEquals("25F9E794323B453885F5181F1B624D0B", Utils.bytesToHexString(Utils.byteToMD5Byte(DIGITS), ""));
		assertArrayEquals(new byte[]{(byte) 0xCB, (byte) 0xF4, 0x39, 0x26}, Utils.getByteCrc32(DIGITS));
		assertArrayEquals(new byte[]{0x29, (byte) 0xB1}, Utils.getByteCrc16(DIGITS));
		// For empty input the CRC16 keeps its starting value, FF FF.
		assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xFF}, Utils.getByteCrc16(new byte[0]));
	}

	@Test
	public void readsFilesAndTheHostState() throws Exception {
		File file = new File(AndroidHost.start().getFilesDir(), "a.json");
		FileUtils.createFile(file.getPath(), "{\"name\": \"灯\"}");
		assertEquals("{\"name\": \"灯\"}", Utils.readFileContentStr(file.getPath()));
		// A missing file gives an empty string instead of an exception.
		assertEquals("", Utils.readFileContentStr(file.getPath() + ".missing"));
		assertFalse(Utils.isApkBackground(AndroidHost.context()));
		assertTrue(Utils.isScreenOn(AndroidHost.context()));
	}

	/**
	 * Captures the bytes the encoder would send: receiveP0Data gets command bytes with their sn,
	 * and receiveStatusP0Data gets a status query.
	 */
	private static class Lamp extends GizWifiDevice {
		byte[] sent;
		int sentSn = -1;

		@Override
		protected void receiveP0Data(byte[] command, int sn) {
			sent = command;
			sentSn = sn;
		}

		@Override
		protected void receiveStatusP0Data(byte[] data) {
			sent = data;
		}
	}

	private Lamp lamp() throws Exception {
		AndroidHost.start();
		// Sets the host whose name getProductFile uses in the cache path. Together with the next
		// line, this makes the file written below the one the device reads during
		// syncDeviceInfoFromJson.
		SDKEventManager.domainInfo.put("openapi", "127.0.0.1:1");
		Constant.productFilePath = AndroidHost.context().getFilesDir().getPath();
		FileUtils.createFile(SDKEventManager.getProductFile(SdkFixture.PK).getPath(), SdkFixture.PRODUCT);
		Lamp lamp = new Lamp();
		lamp.syncDeviceInfoFromJson(new JSONObject().put("did", "d").put("mac", "AABBCCDDEE01").put("product_key", SdkFixture.PK));
		return lamp;
	}

	@Test
	public void p0IsEncodedWithFlagsOfTheWritableAttrs() throws Exception {
		Lamp lamp = lamp();
		ConcurrentHashMap<String, Object> command = new ConcurrentHashMap<String, Object>();
		command.put("switch", true);
		command.put("brightness", 80);
		lamp.getP0Data(command, 7);
		// Expected bytes are 01, then flag 03 (bits 0 and 1 for switch and brightness), then
		// switch 01 for true, then brightness 0x50 = 80.
		assertArrayEquals(new byte[]{0x01, 0x03, 0x01, 0x50}, lamp.sent);
		assertEquals(7, lamp.sentSn);

		command.remove("switch");
		command.put("temperature", 5);
		lamp.getP0Data(command, 8);
		// With switch removed and the readonly temperature added, the flag is 02 (brightness
		// only). The switch slot is still sent as 00, and temperature contributes nothing.
		assertArrayEquals(new byte[]{0x01, 0x02, 0x00, 0x50}, lamp.sent);

		lamp.getStatusP0Data(null);
		// A status query with null input encodes as the single byte 02.
		assertArrayEquals(new byte[]{0x02}, lamp.sent);
	}

	@Test
	public void p0IsDecodedIntoStatusAndAlerts() throws Exception {
		Lamp lamp = lamp();
		final Object[] heard = new Object[5];
		lamp.setListener(new GizWifiDeviceListener() {
			@Override
			public void didReceiveData(GizWifiErrorCode result, GizWifiDevice device, ConcurrentHashMap<String, Object> dataMap,
									   ConcurrentHashMap<String, Object> devStatus, ConcurrentHashMap<String, Object> alerts, int sn) {
				heard[0] = result;
				heard[1] = dataMap;
				heard[2] = devStatus;
				heard[3] = alerts;
				heard[4] = sn;
			}
		});
		// The bytes are decoded in attribute order: 04 first, then switch 01 = true, brightness 00
		// = 0, temperature 01 2C = 300, and overheat 01. Overheat is reported in the alerts map,
		// not in the data map.
		lamp.getP0CmdJson(new byte[]{0x04, 0x01, 0x00, 0x01, 0x2C, 0x01}, 3);
		assertEquals(GizWifiErrorCode.GIZ_SDK_SUCCESS, heard[0]);
		Map<?, ?> data = (Map<?, ?>) heard[1];
		assertEquals(true, data.get("switch"));
		assertEquals(0, data.get("brightness"));
		assertEquals(300, data.get("temperature"));
		assertNull(data.get("overheat"));
		assertFalse(((Map<?, ?>) heard[2]).containsKey("brightness"));
		assertEquals(true, ((Map<?, ?>) heard[3]).get("overheat"));
		assertEquals(3, heard[4]);

		// A frame starting with 03 and holding one further byte yields only the switch value.
		lamp.getP0CmdJson(new byte[]{0x03, 0x00}, 4);
		assertEquals(false, ((Map<?, ?>) heard[1]).get("switch"));
		assertEquals(1, ((Map<?, ?>) heard[1]).size());
		// A frame starting with 01 — the leading byte the encoder writes for commands — decodes to
		// an empty data map.
		lamp.getP0CmdJson(new byte[]{0x01, 0x01}, 5);
		assertTrue(((Map<?, ?>) heard[1]).isEmpty());

		List<ConcurrentHashMap<String, Object>> parsed = lamp.parseDeviceStatusForKey(new JSONObject(), "attrStatus");
		assertTrue(parsed.get(0).isEmpty());

		lamp.getHardwareInfo();
		// The lamp is not connected, so the write is rejected with GIZ_SDK_DEVICE_NOT_READY
		// through the listener, which still receives the caller's sn, 6.
		lamp.write(new ConcurrentHashMap<String, Object>(), 6);
		assertEquals(GizWifiErrorCode.GIZ_SDK_DEVICE_NOT_READY, heard[0]);
		assertEquals(6, heard[4]);
	}

	@Test
	public void errorCodesMapByNumber() {
		assertEquals(GizWifiErrorCode.GIZ_SDK_SUCCESS, GizWifiErrorCode.valueOf(0));
		assertEquals(GizWifiErrorCode.GIZ_OPENAPI_DEVICE_NOT_FOUND,
				GizWifiErrorCode.valueOf(GizWifiErrorCode.GIZ_OPENAPI_DEVICE_NOT_FOUND.getResult()));
		// A number matching no code falls back to GIZ_SDK_OTHERWISE.
		assertEquals(GizWifiErrorCode.GIZ_SDK_OTHERWISE, GizWifiErrorCode.valueOf(123456));
	}
}
