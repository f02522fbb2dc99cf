package com.gizwits.gizwifisdk.protocol;

public class OTAContinueParse extends ProtocolBase {

    /*继续状态: 0-继续发送; 1-取消*/
    int state;

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public OTAContinueParse(byte[] readyData) {
        super(readyData);
        byte[] one = new byte[1];
        System.arraycopy(content, 0, one, 0, one.length);
        setState(bytesToInt(one));
    }
}
