/*
 * Decodes the pre-check reply from ProtocolBase's content at fixed offsets. Byte 0 is the status
 * and bytes 1–4 the received length. Bytes 5–8 are the CRC, kept raw, and bytes 9–10 the maximum
 * single-package length. Content shorter than 11 bytes makes arraycopy throw out of the
 * constructor.
 */
package com.gizwits.gizwifisdk.protocol;

import com.gizwits.gizwifisdk.log.SDKLog;

public class OTAPreCheckParse extends ProtocolBase {

    /*状态: 0-升级校验失败（不能升级）; 1-升级校验成功*/
    public int status;
    //当前已接收数据长度
    public int ReceivedLen;
    //预期接收数据 crc
    public byte[] ReceivedCRC;
    //模块接收单包最大长度
    public int packageMaxLen;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getReceivedLen() {
        return ReceivedLen;
    }

    public void setReceivedLen(int receivedLen) {
        ReceivedLen = receivedLen;
    }

    public int getPackageMaxLen() {
        return packageMaxLen;
    }

    public void setPackageMaxLen(int packageMaxLen) {
        this.packageMaxLen = packageMaxLen;
    }

    public byte[] getReceivedCRC() {
        return ReceivedCRC;
    }

    public void setReceivedCRC(byte[] receivedCRC) {
        ReceivedCRC = receivedCRC;
    }

    public OTAPreCheckParse(byte[] readyData) {
        super(readyData);
        SDKLog.e("startUpgrade OTAPreCheckParse原始数据:" + bytesToHexString(readyData, " "));
        byte[] one = new byte[1];
        int index = 0;
        System.arraycopy(content, index, one, 0, one.length);
        setStatus(bytesToInt(one));

        // index grows by each field's width (1, then 4, then 4), so it reaches 9 before the last
        // field.
        index += one.length;
        byte[] four = new byte[4];
        System.arraycopy(content, index, four, 0, four.length);
        setReceivedLen(bytesToInt(four));

        index += four.length;
        four = new byte[4];
        System.arraycopy(content, index, four, 0, four.length);
        // Kept as raw bytes, unlike the other fields, which bytesToInt converts to ints.
        setReceivedCRC(four);

        index += four.length;
        byte[] two = new byte[2];
        System.arraycopy(content, index, two, 0, two.length);
        setPackageMaxLen( bytesToInt(two));

    }
}
