/*
 * Decodes the reply to a data frame from ProtocolBase's content: the first two bytes are the
 * cumulative package count and the third is the state.
 */
package com.gizwits.gizwifisdk.protocol;

public class OTASendDataReplyParse extends ProtocolBase  {

    /*累计已接收包的数量*/
    int packageNum;

    int state;

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getPackageNum() {
        return packageNum;
    }

    public void setPackageNum(int packageNum) {
        this.packageNum = packageNum;
    }

    public OTASendDataReplyParse (byte[] readyData) {
        super(readyData);
        byte[] two = new byte[2];
        byte[] one = new byte[1];

        // The count bytes are copied first but set last. content needs at least three bytes, or
        // arraycopy throws.
        System.arraycopy(content, 0, two, 0, two.length);
        int step = two.length;
        System.arraycopy(content, step, one, 0, one.length);
        setState(bytesToInt(one));
        setPackageNum(bytesToInt(two));
    }
}
