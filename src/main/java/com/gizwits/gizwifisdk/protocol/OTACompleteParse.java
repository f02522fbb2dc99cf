package com.gizwits.gizwifisdk.protocol;

public class OTACompleteParse extends ProtocolBase {

    /*接收完成状态: 0-成功; 1-长度错误; 2-校验错误; 3-取消*/
    int state;

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public OTACompleteParse(byte[] readyData) {
        super(readyData);
        byte[] one = new byte[1];
        System.arraycopy(content, 0, one, 0, one.length);
        setState(bytesToInt(one));
    }
}
