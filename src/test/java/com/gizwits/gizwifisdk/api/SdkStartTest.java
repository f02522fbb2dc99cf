/*
 * Checks what starting the SDK against the cloud stub produces. With two bound devices, the
 * discovery event lists both with their product data, and the product definition is cached as a
 * JSON file under a folder for the cloud's host. A second start keeps using that cached file even
 * after the cloud's copy changes. When no cloud is reachable, the start reports an error and an
 * empty list.
 */
package com.gizwits.gizwifisdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {
	private SdkFixture f;

	@After
	public void tearDown() {
		// f stays null if the fixture constructor threw, so there are no stubs to stop.
		if (f != null) f.close();
	}

	@Test
	public void startLoadsTheBoundDevicesAndCachesTheirProductFile() throws Exception {
		f = new SdkFixture();
		// Binds a second device before the SDK starts; the fixture already bound did0001, so the
		// expected list has two entries.
		f.cloud.bindDevice("did0002", "AABBCCDDEE02", SdkFixture.PK);
		f.startSdk();
		assertEquals(GizWifiErrorCode.GIZ_SDK_SUCCESS, f.sdkEvents.get(0)[1]);
		// Element 2 of the first SDK event is the device list; the assertions below depend on
		// did0002 being second, after the fixture's device.
		List<?> list = (List<?>) f.sdkEvents.get(0)[2];
		assertEquals(2, list.size());
		GizWifiBleDevice second = (GizWifiBleDevice) list.get(1);
		assertEquals("did0002", second.getDid());
		assertEquals("AABBCCDDEE02", second.getMacAddress());
		assertEquals(SdkFixture.PK, second.getProductKey());
		assertEquals("Desk lamp", second.getProductName());
		File file = new File(new File(Constant.productFilePath, "127.0.0.1"), SdkFixture.PK + ".json");
		assertEquals(SdkFixture.PRODUCT, Utils.readFileContentStr(file.getPath()));

		// Changes the cloud's product name. sdkEvents is then cleared so that startSdk()'s wait
		// needs a fresh event rather than passing on the old one.
		f.cloud.addProduct(SdkFixture.PK, "{\"name\": \"changed\", \"attrs\": []}");
		f.sdkEvents.clear();
		f.startSdk();
		// The name and file content still match the original, so the second start read the cached
		// file instead of the changed cloud copy.
		assertEquals("Desk lamp", f.device.getProductName());
		assertEquals(SdkFixture.PRODUCT, Utils.readFileContentStr(file.getPath()));
	}

	@Test
	public void startWithoutACloudTellsTheError() throws Exception {
		f = new SdkFixture();
		// Stops the cloud before the SDK starts, so the start's requests to cloud.address() have
		// nothing to reach.
		f.cloud.stop();
		f.startSdk();
		assertEquals(GizWifiErrorCode.GIZ_SDK_OTHERWISE, f.sdkEvents.get(0)[1]);
		assertTrue(((List<?>) f.sdkEvents.get(0)[2]).isEmpty());
	}
}
