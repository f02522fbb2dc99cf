/*
 * Builds the reset-offset frame: header 00 00 00 03, a length from getLength, flag 00, command 00
 * 45, then the offset as the four bytes from intToByteArray.
 */
package com.gizwits.gizwifisdk.protocol;

import com.gizwits.gizwifisdk.api.Utils;

public class OTAResetConstructor extends ProtocolBase{
    byte[] header = new byte[]{(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x03};
    byte[] len = new byte[]{};
    byte[] flag = new byte[]{(byte)0x00};
    byte[] cmd = new byte[]{(byte)0x00,(byte)0x45};
    byte[] offset = new byte[4];
    byte[] rawData;


    public byte[] getRawData() {
        return rawData;
    }

    public void setRawData(byte[] rawData) {
        this.rawData = rawData;
    }

    public OTAResetConstructor(int offsettmp) {
        offset = Utils.intToByteArray(offsettmp);
        // The length covers flag, command and offset: 1 + 2 + 4 = 7.
        int allLength =  flag.length + cmd.length + offset.length;
        len = Utils.hexStringToBytes(getLength(allLength));
        rawData = byteMergerAll(header, len, flag, cmd, offset);
    }
}
