/*
 * Checks the byte-level BLE protocol classes against hand-built hex frames. As
 * protocolBaseLengthsHexAndFormat shows, a frame is a 4-byte header 00000003, a variable-length
 * byte count, a 1-byte flag, a 2-byte command and the content. The count covers flag, command and
 * content. The OTA constructors must produce such frames, and the parse classes must read their
 * fields out of them. ProtocolBase's length encoding, its Parcel round trip and advertisement
 * parsing with its product-key filter are covered too.
 */
package com.gizwits.gizwifisdk.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.gizwits.gizwifisdk.api.Utils;
import com.gizwits.gizwifisdk.enumration.GizBleWorkStatusType;
import com.gizwits.gizwifisdk.enumration.GizOTAFirmwareType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {
	private static final byte[] DIGITS = "123456789".getBytes(StandardCharsets.US_ASCII);
	private static final String PK = "6f3074fe43894547a4f1314bd7e3ae0b";

	private static byte[] hex(String s) {
		return Utils.hexStringToBytes(s);
	}

	@Test
	public void otaConstructorsBuildTheirFrames() {
		// Length 07 counts the flag (1), command (2) and the 4-byte argument.
		assertArrayEquals(hex("00000003 07 00 0045 01020304"), new OTAResetConstructor(0x01020304).getRawData());
		// Length 0x12 = 18: 1 + 2, then package number 0005, data length 0009, the CRC16 29B1 of
		// the nine digits, and the 9 data bytes.
		assertArrayEquals(hex("00000003 12 00 0047 0005 0009 29B1 313233343536373839"),
				new OTAPackageConstructor(DIGITS, 5).getRawData());
		// Length 0x26 = 38: 1 + 2, then "pk" with its length byte (3), the version string as 8
		// ASCII bytes, the 16-byte MD5 of the data, its 4-byte size 9, and its CRC32.
		assertArrayEquals(hex("00000003 26 00 0043 02 706B 3034303230303032 25f9e794323b453885f5181f1b624d0b 00000009 CBF43926"),
				new OTAPreCheckConstructor(DIGITS, "pk", "04020002").getRawData());
	}

	@Test
	public void otaRepliesAreParsed() {
		// After flag and command come a status byte, a 4-byte received length 0x100 = 256, the
		// received CRC, and a 2-byte maximum package length 0x80 = 128.
		OTAPreCheckParse preCheck = new OTAPreCheckParse(hex("00000003 0E 00 0044 00 00000100 CBF43926 0080"));
		assertEquals(0, preCheck.getStatus());
		assertEquals(256, preCheck.getReceivedLen());
		assertArrayEquals(hex("CBF43926"), preCheck.getReceivedCRC());
		assertEquals(128, preCheck.getPackageMaxLen());

		CanUpdateInfo canUpdate = new CanUpdateInfo(hex("00000003 06 00 0042 02 01 31"));
		assertEquals(GizOTAFirmwareType.GizOTAFirmareMcu, canUpdate.getFirmwareType());
		assertEquals(1, canUpdate.getStatus());
		// The version is returned as the hex text of its byte, "31", not as a decoded character.
		assertEquals("31", canUpdate.getOtaVer());
		// A first byte of 02 gives the MCU type and 01 the module type.
		assertEquals(GizOTAFirmwareType.GizOTAFirmareModule, new CanUpdateInfo(hex("00000003 06 00 0042 01 00 31")).getFirmwareType());

		OTASendDataReplyParse reply = new OTASendDataReplyParse(hex("00000003 06 00 0048 0103 04"));
		// Package number 01 03 read big-endian is 1*256 + 3 = 259.
		assertEquals(259, reply.getPackageNum());
		assertEquals(4, reply.getState());
		assertEquals(512, new OTAResetParse(hex("00000003 07 00 0046 00000200")).getOffset());
		assertEquals(2, new OTACompleteParse(hex("00000003 04 00 0050 02")).getState());
		assertEquals(1, new OTAContinueParse(hex("00000003 04 00 0052 01")).getState());
	}

	@Test
	public void hardwareInfoIsParsedAndAShortOneLeftEmpty() {
		// Body layout: 32 ASCII characters holding the three 8-character version fields and one
		// more, then 16 zero bytes, then a field with 2-byte length 3, then a 2-byte length 0x20 =
		// 32 followed by the product key's ASCII, then the module info "xx".
		String content = Utils.bytesToHexString("BLE00001040200010MCU000100000001".getBytes(), "")
				+ "00000000000000000000000000000000" + "0003 626C65" + "0020"
				+ Utils.bytesToHexString(PK.getBytes(), "") + "7878";
		byte[] body = hex(content);
		// The count passed to getLength is body + 3, covering the flag and 2-byte command in front
		// of the body.
		byte[] frame = ProtocolBase.byteMergerAll(hex("00000003"), hex(new ProtocolBase().getLength(body.length + 3)), hex("00 0014"), body);
		HardWareInfo info = new HardWareInfo(frame);
		assertEquals("BLE00001", info.getModuleHardVer());
		assertEquals("04020001", info.getModuleSoftVer());
		assertEquals("0MCU0001", info.getMcuHardVer());
		assertEquals(PK, info.getProductKey());
		assertEquals("xx", info.getModuleInfo());
		// A body too short to hold the fields leaves the product key null instead of throwing.
		assertNull(new HardWareInfo(hex("00000003 05 00 0014 3030")).getProductKey());
	}

	@Test
	public void protocolBaseLengthsHexAndFormat() {
		ProtocolBase base = new ProtocolBase();
		assertEquals("7F", base.getLength(127));
		assertEquals("8001", base.getLength(128));
		// Seven bits per byte, low group first, with the high bit set on every byte but the last.
		// 300 has low seven bits 0x2C, which becomes 0xAC with the high bit; 300 >> 7 = 2 gives
		// the last byte 02.
		assertEquals("AC02", base.getLength(300));
		assertEquals(300, base.bytesToInt(hex("012C")));
		assertEquals("01-0A-FF", ProtocolBase.bytesToHexString(hex("010AFF"), "-"));
		assertEquals("010AFF", ProtocolBase.bytesToHexString(hex("010AFF"), " "));
		assertEquals("", ProtocolBase.bytesToHexString(null, ""));

		ProtocolBase frame = new ProtocolBase(hex("00000003 05 00 0014 AABB"));
		assertArrayEquals(hex("00000003"), frame.getHeader());
		assertEquals(5, frame.getLen());
		assertArrayEquals(hex("00"), frame.getFlag());
		assertArrayEquals(hex("0014"), frame.getCmd());
		assertArrayEquals(hex("AABB"), frame.getContent());
		// A two-byte count 80 01 = 128 is read correctly, and the flag and command are still found
		// after it.
		ProtocolBase twoByteLength = new ProtocolBase(hex("00000003 8001 00 0047 AA"));
		assertArrayEquals(hex("0047"), twoByteLength.getCmd());
		assertArrayEquals(hex("AA"), twoByteLength.getContent());

		// Two bytes cannot hold a header, so the header stays null. A frame ending after the flag
		// has a length but no command.
		ProtocolBase shortFrame = new ProtocolBase(hex("0000"));
		assertNull(shortFrame.getHeader());
		ProtocolBase noCmd = new ProtocolBase(hex("00000003 05 00"));
		assertEquals(5, noCmd.getLen());
		assertNull(noCmd.getCmd());
	}

	@Test
	public void protocolBaseSurvivesAParcel() {
		ProtocolBase frame = new ProtocolBase(hex("00000003 05 00 0014 AABB"));
		frame.setSn(hex("00000007"));
		Parcel parcel = Parcel.obtain();
		frame.writeToParcel(parcel, 0);
		// Writing moves the parcel's position to the end, so it must be rewound before CREATOR
		// reads it back.
		parcel.setDataPosition(0);
		ProtocolBase copy = ProtocolBase.CREATOR.createFromParcel(parcel);
		assertArrayEquals(frame.getHeader(), copy.getHeader());
		assertEquals(frame.getLen(), copy.getLen());
		assertArrayEquals(frame.getCmd(), copy.getCmd());
		assertArrayEquals(frame.getSn(), copy.getSn());
		assertArrayEquals(frame.getContent(), copy.getContent());
	}

	@Test
	public void advertisementsOfBothFormatsAndTheProductKeyFilter() {
		String pkHex = PK;
		byte[] newFormat = hex("020106 1BFF 06AABBCCDDEE01 10" + pkHex + " 0100 00");
		BleConfigParse parsed = new BleConfigParse(newFormat, Collections.singletonList(PK));
		assertTrue(parsed.getSuccess());
		assertEquals("AABBCCDDEE01", parsed.getMac());
		assertEquals(PK, parsed.getProductKey());
		assertEquals(GizBleWorkStatusType.Normal, parsed.getWorkStatus());
		// A product key missing from the filter list makes the parse fail. A null list accepts any
		// key.
		assertFalse(new BleConfigParse(newFormat, Collections.singletonList("other")).getSuccess());
		assertTrue(new BleConfigParse(newFormat, null).getSuccess());

		// The older advertisement layout gives the MAC and key in separate FF blocks and reads the
		// work status from its own block; the 01 status value here maps to OnBording.
		byte[] oldFormat = hex("07FF AABBCCDDEE02 11FF" + pkHex + " 02FF01 00");
		BleConfigParse old = new BleConfigParse(oldFormat, Arrays.asList(PK));
		assertTrue(old.getSuccess());
		assertEquals("AABBCCDDEE02", old.getMac());
		assertEquals(GizBleWorkStatusType.OnBording, old.getWorkStatus());
		assertFalse(new BleConfigParse(oldFormat, Arrays.asList("other")).getSuccess());

		BleConfigParse longMac = new BleConfigParse(hex("19FF 1122334455667788" + pkHex + " 00"), Arrays.asList(PK));
		assertEquals("112233445566778", longMac.getMac());
		assertFalse(new BleConfigParse(hex("19FF 1122334455667788" + pkHex + " 00"), Arrays.asList("other")).getSuccess());
		// A seven-byte MAC block is accepted and returned as 14 hex characters.
		BleConfigParse sevenByteMac = new BleConfigParse(hex("08FF AABBCCDDEE0203 11FF" + pkHex + " 00"), Arrays.asList(PK));
		assertTrue(sevenByteMac.getSuccess());
		assertEquals("AABBCCDDEE0203", sevenByteMac.getMac());
		// An advertisement with no product-key block, or null input, reports no success.
		assertFalse(new BleConfigParse(hex("07FF AABBCCDDEE02"), null).getSuccess());
		assertFalse(new BleConfigParse(null, null).getSuccess());
	}
}
