/*
 * Builds one OTA data frame for a chunk of firmware. The frame is header 00 00 00 03, a length
 * field from getLength, flag 00, command 00 47, a 2-byte package number, a 2-byte chunk length,
 * the CRC16 of the chunk, and the chunk itself. The finished frame is left in rawData.
 */
package com.gizwits.gizwifisdk.protocol;

import com.gizwits.gizwifisdk.api.Utils;
import com.gizwits.gizwifisdk.log.SDKLog;

public class OTAPackageConstructor extends ProtocolBase {
    byte[] header = new byte[]{(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x03};
    byte[] len = new byte[]{};
    byte[] flag = new byte[]{(byte)0x00};
    byte[] cmd = new byte[]{(byte)0x00,(byte)0x47};
    byte[] packageNum = new byte[2];
    byte[] packageLen = new byte[2];
    byte[] packageCRC16 = new byte[2];
    byte[] packageData;
    byte[] rawData;
    public byte[] getRawData() {
        return rawData;
    }

    public void setRawData(byte[] rawData) {
        this.rawData = rawData;
    }

    public OTAPackageConstructor(byte[] readyData, int packageNumber) {
        byte[] tmp = Utils.intToByteArray(packageNumber) ;
        // Only elements 2 and 3 of the four-byte array are kept, so the package number and chunk
        // length must fit in 16 bits.
        packageNum = new byte[]{tmp[2],tmp[3]};
        tmp = Utils.intToByteArray(readyData.length) ;
        packageLen = new byte[]{tmp[2],tmp[3]};
        packageCRC16 = Utils.getByteCrc16(readyData);
        packageData = readyData;

        // The length counts every field after itself. For a 100-byte chunk with a 2-byte CRC it is
        // 1 + 2 + 2 + 2 + 2 + 100 = 109.
        int allLength = flag.length + cmd.length + packageNum.length + packageLen.length + packageCRC16.length + packageData.length;
        byte[] lengthArray = Utils.hexStringToBytes(getLength(allLength));
        SDKLog.e("allLengthallLength" +Integer.toHexString(allLength));
        SDKLog.e("allLengthallLength" + allLength);
        SDKLog.e("allLengthallLength" + bytesToHexString(lengthArray, " "));
        len = lengthArray;
        rawData = byteMergerAll(header, len, flag, cmd, packageNum, packageLen, packageCRC16, packageData);
    }
}
