/*
 * Drives NFCConfigActivity through Robolectric with a shadowed NFC tag. It checks the Wi-Fi frame
 * written to the tag's pages, what happens on a failed write, on cancel, on timeout and with no
 * NFC hardware, and how the screen lays out and draws. setUp starts the SDK with a listener that
 * records NFC results as "code:sn" strings and configure-process events as they arrive. The
 * helpers build the activity intent, deliver a tag-discovered intent, read back the written pages,
 * and build the frame expected for a given SSID and BSSID.
 */
package com.gizwits.gizwifisdk.api.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.nfc.NfcAdapter;

import com.gizwits.gizwifisdk.api.SDKEventManager;
import com.gizwits.gizwifisdk.enumration.GizConfigureProcess;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.gizwits.gizwifisdk.listener.GizWifiSDKListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import stubs.AndroidHost;
import stubs.CloudStub;
import stubs.ShadowNfcTag;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNfcTag.class)
public class NFCConfigActivityTest {
	private CloudStub cloud;
	private final List<Object> heard = Collections.synchronizedList(new ArrayList<Object>());

	@Before
	public void setUp() throws Exception {
		AndroidHost.start();
		ShadowNfcTag.reset();
		cloud = new CloudStub().start();
		// An empty product-key list is enough here; this listener only collects NFC results and
		// configure-process events.
		SDKEventManager.getInstance().startWithOpenApi(AndroidHost.context(), cloud.address(), Collections.<String>emptyList(),
				new GizWifiSDKListener() {
					@Override
					public void didNFCConfigResult(GizWifiErrorCode result, int sn) {
						heard.add(result + ":" + sn);
					}

					@Override
					public void didUpdateConfigureProcess(GizConfigureProcess process) {
						heard.add(process);
					}
				});
		// Gives the SDK start time to settle before any screen is built.
		AndroidHost.runFor(300);
	}

	@After
	public void tearDown() {
		cloud.stop();
	}

	private ActivityController<NFCConfigActivity> screen(String ssid, String bssid, long timeout) {
		Intent intent = new Intent(AndroidHost.context(), NFCConfigActivity.class).putExtra("ssid", ssid).putExtra("pwd", "12345678")
				.putExtra("bssid", bssid).putExtra("sn", 21).putExtra("timeout", timeout);
		return Robolectric.buildActivity(NFCConfigActivity.class, intent);
	}

	private static void tap(ActivityController<NFCConfigActivity> controller) {
		controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, ShadowNfcTag.newTag()));
	}

	/**
	 * Joins the tag pages into one byte stream, four bytes per page. It asserts they start at page
	 * 48 with no gaps.
	 */
	private static byte[] written() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int page = 48;
		for (Map.Entry<Integer, byte[]> entry : ShadowNfcTag.pages().entrySet()) {
			assertEquals(page++, (int) entry.getKey());
			out.write(entry.getValue(), 0, 4);
		}
		return out.toByteArray();
	}

	/**
	 * Expected frame: 1, the Chinese flag, 55 AA, then the 's' SSID, 'p' password (always
	 * "12345678" with length 8), 'i' with length 0, and 'b' BSSID fields, each a tag and a length
	 * byte followed by the data. The frame is zero-padded to a multiple of 4 because a page holds
	 * four bytes. For example, "MyWifi" with no BSSID is 23 bytes, padded to 24.
	 */
	private static byte[] frame(int chinese, byte[] ssid, byte[] bssid) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(1);
		out.write(chinese);
		out.write(0x55);
		out.write(0xAA);
		out.write('s');
		out.write(ssid.length);
		out.write(ssid, 0, ssid.length);
		out.write('p');
		out.write(8);
		out.write("12345678".getBytes(), 0, 8);
		out.write('i');
		out.write(0);
		out.write('b');
		out.write(bssid.length);
		out.write(bssid, 0, bssid.length);
		while (out.size() % 4 != 0) out.write(0);
		return out.toByteArray();
	}

	@Test
	public void aTagIsWrittenPageByPageAndTheScreenCloses() throws Exception {
		ActivityController<NFCConfigActivity> controller = screen("MyWifi", "aa:bb:cc:dd:ee:0f", 60000).setup();
		tap(controller);
		// For a plain ASCII SSID the frame carries flag 0 and an empty 'b' field, even though a
		// BSSID was given in the intent.
		assertEquals(new String(frame(0, "MyWifi".getBytes(), new byte[0]), "ISO-8859-1"), new String(written(), "ISO-8859-1"));
		// The screen closes by itself some time after a successful write; 1200 ms is long enough
		// for it here.
		AndroidHost.runFor(1200);
		assertTrue(controller.get().isFinishing());
		controller.pause().stop().destroy();
		AndroidHost.runFor(100);
		assertEquals(java.util.Arrays.asList(GizConfigureProcess.GizConfigureDidBecomeActive,
				GizConfigureProcess.GizConfigureDidSendDataSuccess), heard);
	}

	@Test
	public void aChineseSsidIsSentEscapedWithItsBssid() throws Exception {
		ActivityController<NFCConfigActivity> controller = screen("我的网络", "aa:bb:cc:dd:ee:0f", 60000).setup();
		tap(controller);
		// A Chinese SSID is sent as its GBK URL-encoding, and the BSSID as its six raw bytes, with
		// flag 1.
		byte[] ssid = URLEncoder.encode("我的网络", "GBK").getBytes("UTF-8");
		byte[] bssid = {(byte) 0xAA, (byte) 0xBB, (byte) 0xCC, (byte) 0xDD, (byte) 0xEE, 0x0F};
		assertEquals(new String(frame(1, ssid, bssid), "ISO-8859-1"), new String(written(), "ISO-8859-1"));
	}

	@Test
	public void aFailedPageIsRewrittenFromTheStartOnTheNextTap() throws Exception {
		ActivityController<NFCConfigActivity> controller = screen("MyWifi", null, 60000).setup();
		// Makes the write of page 50 fail, so only pages 48 and 49 are stored before the failure
		// is reported.
		ShadowNfcTag.failNextWriteOf(50);
		tap(controller);
		AndroidHost.runFor(100);
		assertEquals(GizConfigureProcess.GizConfigureDidSendDataFailed, heard.get(heard.size() - 1));
		assertEquals(2, ShadowNfcTag.pages().size());
		// Clears the stored pages; after the next tap the full frame must appear again from page
		// 48, so the write restarts from the start.
		ShadowNfcTag.reset();
		tap(controller);
		AndroidHost.runFor(100);
		assertEquals(GizConfigureProcess.GizConfigureDidSendDataSuccess, heard.get(heard.size() - 1));
		assertEquals(new String(frame(0, "MyWifi".getBytes(), new byte[0]), "ISO-8859-1"), new String(written(), "ISO-8859-1"));
	}

	@Test
	public void cancelAndNoNfcAreStoppedTimeoutIsNot() throws Exception {
		ActivityController<NFCConfigActivity> controller = screen("MyWifi", null, 60000).setup();
		controller.get().btn_cancel.performClick();
		assertTrue(controller.get().isFinishing());
		controller.pause().stop().destroy();
		AndroidHost.runFor(100);
		// subList(1, …) skips the DidBecomeActive event heard first; cancel must then report only
		// GIZ_SDK_ONBOARDING_STOPPED with sn 21.
		assertEquals(Collections.singletonList(GizWifiErrorCode.GIZ_SDK_ONBOARDING_STOPPED + ":21"), heard.subList(1, heard.size()));

		heard.clear();
		ActivityController<NFCConfigActivity> timed = screen("MyWifi", null, 500).setup();
		AndroidHost.runFor(700);
		assertTrue(timed.get().isFinishing());
		timed.pause().stop().destroy();
		AndroidHost.runFor(100);
		// A 500 ms timeout closes the screen, but no NFC result is reported, only the initial
		// DidBecomeActive.
		assertEquals(Collections.singletonList(GizConfigureProcess.GizConfigureDidBecomeActive), heard);

		heard.clear();
		ShadowNfcAdapter.setNfcHardwareExists(false);
		// Only create() is run: without NFC hardware the activity finishes during creation. It
		// reports GIZ_SDK_NOT_SUPPORT_NFC and then GIZ_SDK_ONBOARDING_STOPPED.
		ActivityController<NFCConfigActivity> none = screen("MyWifi", null, 60000).create();
		assertTrue(none.get().isFinishing());
		none.destroy();
		AndroidHost.runFor(100);
		assertEquals(java.util.Arrays.asList(GizWifiErrorCode.GIZ_SDK_NOT_SUPPORT_NFC + ":21",
				GizWifiErrorCode.GIZ_SDK_ONBOARDING_STOPPED + ":21"), heard);
	}

	/**
	 * Records the paint color and a copy of each round rect drawn, so the test can inspect
	 * backgrounds without rendering them. The copy keeps later reuse of the rect by the caller
	 * from changing what was recorded.
	 */
	private static class RecordingCanvas extends Canvas {
		final List<Integer> colors = new ArrayList<Integer>();
		final List<RectF> rects = new ArrayList<RectF>();

		RecordingCanvas() {
			super(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
		}

		@Override
		public void drawRoundRect(RectF rect, float rx, float ry, Paint paint) {
			colors.add(paint.getColor());
			rects.add(new RectF(rect));
		}
	}

	@Test
	@Config(qualifiers = "w411dp-h891dp")
	public void theScreenLaysOutAndDrawsItsViews() throws Exception {
		NFCConfigActivity activity = screen("MyWifi", null, 60000).setup().get();
		assertTrue(activity.linearLayout.getWidth() > 0);
		assertTrue(activity.view.getHeight() > 0);
		assertTrue(activity.btn_cancel.getHeight() > 0);
		assertEquals("取消", activity.btn_cancel.getText().toString());
		assertTrue(activity.tv_tip.getText().length() > 0 && activity.tv_tip2.getText().length() > 0);

		RecordingCanvas panel = new RecordingCanvas();
		activity.linearLayout.draw(panel);
		assertEquals(Color.WHITE, (int) panel.colors.get(0));
		assertEquals(activity.linearLayout.getWidth(), (int) panel.rects.get(0).width());

		RecordingCanvas button = new RecordingCanvas();
		activity.btn_cancel.draw(button);
		// The button is drawn once unpressed and once pressed; the two recorded colors must
		// differ.
		activity.btn_cancel.setPressed(true);
		activity.btn_cancel.draw(button);
		assertNotEquals(Color.TRANSPARENT, (int) button.colors.get(0));
		assertNotEquals(button.colors.get(0), button.colors.get(1));
		assertEquals(activity.btn_cancel.getHeight(), (int) button.rects.get(0).height());
		assertFalse(activity.isFinishing());
	}
}
