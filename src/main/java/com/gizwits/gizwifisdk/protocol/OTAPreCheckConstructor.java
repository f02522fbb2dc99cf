/*
 * Builds the pre-check frame: header 00 00 00 03, a length from getLength, flag 00 and command 00
 * 43. After these come one byte of product-key length, the key, the firmware version, the MD5 of
 * the whole image, the image length in four bytes and its CRC32. The initialisers are only
 * defaults; the constructor replaces every field except header, flag and cmd.
 */
package com.gizwits.gizwifisdk.protocol;

import com.gizwits.gizwifisdk.api.Utils;
import com.gizwits.gizwifisdk.log.SDKLog;

import java.util.zip.CRC32;

public class OTAPreCheckConstructor extends ProtocolBase {
    byte[] header = new byte[]{(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x03};
    byte[] len = new byte[]{};
    byte[] flag = new byte[]{(byte)0x00};
    byte[] cmd = new byte[]{(byte)0x00,(byte)0x43};

    byte[] productKeyLen = new byte[1];
    byte[] productKey;
    byte[] firmwareVer = new byte[8];
    byte[] md5 = new byte[16];
    byte[] fileLen = new byte[4];
    byte[] crc = new byte[4];

    public byte[] rawData;
    public byte[] getRawData() {
        return rawData;
    }

    public void setRawData(byte[] rawData) {
        this.rawData = rawData;
    }
    public OTAPreCheckConstructor(byte[] readyData, String productKeytmp, String  firmwareVertmp) {
        // The version field's width is the string's own length, not the 8 bytes of the
        // initialiser.
        firmwareVer  = Utils.stringToBytes(firmwareVertmp, firmwareVertmp.length());
        productKey  = Utils.stringToBytes(productKeytmp, productKeytmp.length());
        byte[] tmp = Utils.intToByteArray(productKey.length);
        // Only element 3 of the four-byte array is kept, so the key length must fit in one byte.
        productKeyLen = new byte[]{tmp[3]};
        fileLen = Utils.intToByteArray(readyData.length);
        SDKLog.e("startUpgrade:文件长度: " + bytesToHexString(fileLen, " "));
        md5 = Utils.byteToMD5Byte(readyData);
        try {
            // The CRC32 is a long of up to 32 bits. The int cast keeps those bits, turning
            // negative when the top bit is set. If conversion throws, crc keeps its four zero
            // bytes.
            crc = Utils.intToByteArray((int) crc32(readyData));
        } catch (Exception exception) {

        }
        // The sum covers every field written after the length bytes, in the same set as the merge
        // below.
        int allLength = cmd.length + flag.length  + productKey.length + productKeyLen.length  +  firmwareVer.length
                + md5.length + fileLen.length + crc.length;
        byte[] lengthArray = Utils.hexStringToBytes(getLength(allLength));
        rawData = byteMergerAll(header, lengthArray,flag, cmd,  productKeyLen, productKey,firmwareVer, md5, fileLen, crc);

    }

    /**
     * Runs java.util.zip.CRC32 over the whole array and returns the unsigned 32-bit result as a
     * long.
     */
    public static long crc32(byte[] data) {
        CRC32 crc32 = new CRC32();
        crc32.update(data);
        return crc32.getValue();
    }
}
