package com.gizwits.gizwifisdk.api;

import android.app.ActivityManager;
import android.content.Context;
import android.os.PowerManager;

import com.gizwits.gizwifisdk.log.SDKLog;
import com.gizwits.gizwifisdk.protocol.ProtocolBase;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;

/**
 * 内部工具: 字节与十六进制转换、校验和、设备与应用状态
 */
public class Utils {

	private static final AtomicInteger sn = new AtomicInteger(0);

	public static String bytesToHexString(byte[] src, String separator) {
		return ProtocolBase.bytesToHexString(src, separator);
	}

	/**
	 * "0A ff" and "0aff" both give {0x0A, 0xFF}; an odd trailing digit is dropped.
	 */
	public static byte[] hexStringToBytes(String hex) {
		if (hex == null) return null;
		hex = hex.replace(" ", "");
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return data;
	}

	/**
	 * Four bytes, big-endian: 0x01020304 gives {1, 2, 3, 4}.
	 */
	public static byte[] intToByteArray(int value) {
		return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
	}

	public static byte[] toHH(int value) {
		return intToByteArray(value);
	}

	/**
	 * Reads up to four bytes big-endian.
	 */
	public static int toInt(byte[] b) {
		int value = 0;
		for (int i = 0; i < b.length && i < 4; i++) {
			value = (value << 8) | (b[i] & 0xFF);
		}
		return value;
	}

	/**
	 * The UTF-8 bytes of s, cut or padded with zeros to len.
	 */
	public static byte[] stringToBytes(String s, int len) {
		byte[] data = new byte[len];
		byte[] src = s.getBytes(StandardCharsets.UTF_8);
		System.arraycopy(src, 0, data, 0, Math.min(len, src.length));
		return data;
	}

	public static byte[] byteToMD5Byte(byte[] data) {
		try {
			return MessageDigest.getInstance("MD5").digest(data);
		} catch (Exception e) {
			SDKLog.e("md5 error:" + e);
			return new byte[16];
		}
	}

	public static byte[] getByteCrc32(byte[] data) {
		CRC32 crc32 = new CRC32();
		crc32.update(data);
		return intToByteArray((int) crc32.getValue());
	}

	/**
	 * CRC-16/CCITT-FALSE (polynomial 0x1021, initial value 0xFFFF, no reflection), big-endian.
	 */
	public static byte[] getByteCrc16(byte[] data) {
		int crc = 0xFFFF;
		for (byte b : data) {
			crc ^= (b & 0xFF) << 8;
			for (int i = 0; i < 8; i++) {
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			}
		}
		return new byte[]{(byte) (crc >>> 8), (byte) crc};
	}

	/**
	 * A new serial number for each command, counting up from 1.
	 */
	public static int getSn() {
		return sn.incrementAndGet();
	}

	/**
	 * Compares two MACs ignoring case and ':'; null equals nothing.
	 */
	public static boolean isMacEqual(String mac1, String mac2) {
		if (mac1 == null || mac2 == null) return false;
		return mac1.replace(":", "").equalsIgnoreCase(mac2.replace(":", ""));
	}

	public static String readFileContentStr(String path) {
		File file = new File(path);
		if (!file.isFile()) return "";
		byte[] data = new byte[(int) file.length()];
		try (FileInputStream in = new FileInputStream(file)) {
			int pos = 0;
			int read;
			while (pos < data.length && (read = in.read(data, pos, data.length - pos)) != -1) {
				pos += read;
			}
			return new String(data, 0, pos, StandardCharsets.UTF_8);
		} catch (Exception e) {
			SDKLog.e("read file error:" + e);
			return "";
		}
	}

	/**
	 * True unless this app's process is in the foreground.
	 */
	public static boolean isApkBackground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes == null) return true;
		for (ActivityManager.RunningAppProcessInfo process : processes) {
			if (process.processName.equals(context.getPackageName())) {
				return process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
			}
		}
		return true;
	}

	/**
	 * True while the screen is on; both callers scan only then.
	 */
	public static boolean isScreenOn(Context context) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		return pm.isInteractive();
	}
}
