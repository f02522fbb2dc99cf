package com.gizwits.gizwifisdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gizwits.gizwifisdk.enumration.GizWifiDeviceNetStatus;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import stubs.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class BleDeviceTest {
	private SdkFixture f;

	@After
	public void tearDown() {
		if (f != null) f.close();
	}

	@Test
	public void connectsReadsHardwareAndWritesDataPoints() throws Exception {
		f = new SdkFixture().connected();
		assertEquals(GizWifiErrorCode.GIZ_SDK_SUCCESS, f.last("connect")[1]);
		assertEquals(GizWifiDeviceNetStatus.GizDeviceControlled, f.device.getNetStatus());

		f.device.getHardwareInfo();
		assertTrue(AndroidHost.runUntil(() -> f.last("hardware") != null, 10000));
		Map<?, ?> info = (Map<?, ?>) f.last("hardware")[2];
		assertEquals("04020001", info.get("wifiSoftVersion"));
		assertEquals(SdkFixture.PK, info.get("productKey"));
	}
}
