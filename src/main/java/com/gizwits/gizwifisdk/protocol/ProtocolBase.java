/*
 * Holds one framed protocol message (a 4-byte header, a variable-length length field, a 1-byte
 * flag, a 2-byte command and the remaining content) and passes it between Android components as a
 * Parcelable. formatP0 splits a raw frame into these fields and decodes the length through setLen.
 * getLength and byteMergerAll help build frames. sn travels through the Parcel, but formatP0 never
 * fills it.
 */
package com.gizwits.gizwifisdk.protocol;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Formatter;

public class ProtocolBase implements Parcelable {


	/**
	 * Reads the fields in exactly the order writeToParcel writes them, so changing one order
	 * without the other shifts every field.
	 */
	protected ProtocolBase(Parcel in) {
        header = in.createByteArray();
        len = in.readInt();
        flag = in.createByteArray();
        cmd = in.createByteArray();
        sn = in.createByteArray();
        content = in.createByteArray();
    }

    public static final Creator<ProtocolBase> CREATOR = new Creator<ProtocolBase>() {
        @Override
        public ProtocolBase createFromParcel(Parcel in) {
            return new ProtocolBase(in);
        }

        @Override
        public ProtocolBase[] newArray(int size) {
            return new ProtocolBase[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(header);
        dest.writeInt(len);
        dest.writeByteArray(flag);
        dest.writeByteArray(cmd);
        dest.writeByteArray(sn);
        dest.writeByteArray(content);
    }

    /**
     * Sums the lengths first so only one array is allocated, then copies each input in argument
     * order, so {1,2} and {3} give {1,2,3}.
     */
    static public byte[] byteMergerAll(byte[]... values) {
		int length_byte = 0;
		for (int i = 0; i < values.length; i++) {
			length_byte += values[i].length;
		}
		byte[] all_byte = new byte[length_byte];
		int countLength = 0;
		for (int i = 0; i < values.length; i++) {
			byte[] b = values[i];
			System.arraycopy(b, 0, all_byte, countLength, b.length);
			countLength += b.length;
		}
		return all_byte;
	}

	public int bytesToInt(byte[] b) {
		// An empty array yields an empty string, which Integer.valueOf rejects with
		// NumberFormatException.
		String strhex = bytesToHexString(b, "");// byte型转换成16进制String
		return Integer.valueOf(strhex, 16);// 16进制String型转换成10进制Int型
	}

	// 把int数字前插标识转换成标准格式长度字段String
	public String getLength(int len) {
		String length = "";
		// Emits the low 7 bits first, adding 128 as a "more follows" mark, then recurses on the
		// rest. For 300, the rest is 44, giving "ac" for 172, then getLength(2) gives "02", so the
		// result is "AC02", which setLen decodes back to 300.
		if (len < 128) {
			length = getHexStr(len);
		} else {
			int rest = len % 128;
			length = getHexStr((rest + 128)) + getLength((len - rest) / 128);// 自身递归
		}
		return length.toUpperCase();
	}

	// 把int(128进制以内的)数字前转换成HexStr；
	public String getHexStr(int len) {
		// getLength passes at most 255 here, so the hex is one or two digits and only a single
		// digit gets padded.
		String hexStr = Integer.toHexString(len);
		if (hexStr.length() != 2) {// 为保证protocol的内容的标准性，不满16进制2位数，补0
			hexStr = "0" + hexStr;
		}
		return hexStr;
	}

	public ProtocolBase() {
    }

	public ProtocolBase(byte[] protocolp0) {
		formatP0(protocolp0);
	}

	// 固定的四个字节：
	public byte[] header;
	// 长度字段
	public int len;
	// 标识字段
	public byte[] flag;
	// 命令字段
	public byte[] cmd;
	// 序列SN字段
	public byte[] sn;
	// 正文
	public byte[] content;

	// {header} {长度字段变长} {flag} {cmd} {content}
	public byte[] formatP0(byte[] p0) {
		// Too short for a header, so every field keeps its previous value.
		if (p0 == null || p0.length < 4) {
			return p0;
		}
		byte[] headerB = { 0x00, 0x00, 0x00, 0x00 };
		System.arraycopy(p0, 0, headerB, 0, 4);
		this.setHeader(headerB);

		byte[] other = new byte[p0.length - 4];
		System.arraycopy(p0, 4, other, 0, other.length);

		int leni = 0;
		// The length field runs up to and including the first byte whose high bit is clear.
		for (int i = 0; i < other.length; i++) {
			leni++;
			if ((other[i] & 0x80) == 0) {
				break;
			}
		}
		byte[] lenB = new byte[leni];
		System.arraycopy(p0, 4, lenB, 0, lenB.length);
		// With nothing after the header leni is 0 and the length 0.
		this.setLen(lenB);

		// Needs one flag byte and two command bytes after the length field. Otherwise header and
		// len are updated but flag, cmd and content keep whatever they held before.
		if (p0.length < 4 + leni + 1 + 2) {
			return p0;
		}

		byte[] flagB = new byte[1];
		System.arraycopy(p0, 4 + leni, flagB, 0, flagB.length);
		this.setFlag(flagB);

		byte[] cmdB = new byte[2];
		System.arraycopy(p0, 4 + leni + 1, cmdB, 0, cmdB.length);
		this.setCmd(cmdB);
		// Content is everything after the command, and the decoded len is not compared with its
		// size.
		byte[] contentb = new byte[p0.length - (4 + leni + 1 + 2)];
		System.arraycopy(p0, 4 + leni + 1 + 2, contentb, 0, contentb.length);
		this.setContent(contentb);

		return p0;
	}

	public static String bytesToHexString(byte[] src, String separator) {
		String strValue = "";
		if (null == src || src.length <= 0) {
			return strValue;
		}
		StringBuilder strBuilder = new StringBuilder();
		Formatter formatter = new Formatter(strBuilder);
		// Each byte prints as two upper-case hex digits, negatives as unsigned, so
		// {0x0A,(byte)0xFF} with ":" gives "0A:FF". A null or blank separator is omitted.
		formatter.format("%02X", src[0]);
		for (int i = 1; i < src.length; i++) {
			if (null != separator && !separator.trim().isEmpty()) {
				strBuilder.append(separator);
			}
			formatter.format("%02X", src[i]);
		}
		formatter.flush();
		formatter.close();
		strValue = strBuilder.toString();
		return strValue;
	}

	public byte[] getContent() {
		return content;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}

	public byte[] getHeader() {
		return header;
	}

	public void setHeader(byte[] header) {
		this.header = header;
	}

	public int getLen() {
		return len;
	}

	/**
	 * 7 bits a byte, low group first; the high bit marks that another byte follows.
	 */
	public void setLen(byte[] lens) {
		int value = 0;
		// Walks from the last byte so the first byte ends up lowest. For {0xAC,0x02}, value
		// becomes 2, then 2*128+44 = 300.
		for (int i = lens.length - 1; i >= 0; i--) {
			value = value * 128 + (lens[i] & 0x7F);
		}
		this.len = value;
	}

	public byte[] getFlag() {
		return flag;
	}

	public void setFlag(byte[] flag) {
		this.flag = flag;
	}

	public byte[] getCmd() {
		return cmd;
	}

	public void setCmd(byte[] cmd) {
		this.cmd = cmd;
	}

	public byte[] getSn() {
		return sn;
	}

	public void setSn(byte[] sn) {
		this.sn = sn;
	}
}
