package com.gizwits.gizwifisdk.protocol;

public class OTAResetParse extends ProtocolBase {

    /*设备重置后的偏移*/
    int offset;

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public OTAResetParse(byte[] readyData) {
        super(readyData);
        byte[] four = new byte[4];
        System.arraycopy(content, 0, four, 0, four.length);
        setOffset(bytesToInt(four));
    }
}
