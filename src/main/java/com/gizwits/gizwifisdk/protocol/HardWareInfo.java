/*
 * Decodes a hardware-information reply from ProtocolBase's content. It reads four 8-byte ASCII
 * version fields (module hardware, module software, MCU hardware, MCU software) and then skips 16
 * bytes. Next comes a 2-byte length followed by that many skipped bytes, then a 2-byte length and
 * the product key. Whatever remains becomes moduleInfo. A failed bounds check returns early and
 * leaves the later fields null.
 */
package com.gizwits.gizwifisdk.protocol;

import com.gizwits.gizwifisdk.api.Utils;
import com.gizwits.gizwifisdk.log.SDKLog;

public class HardWareInfo extends ProtocolBase {

    public String moduleInfo;
    public String moduleHardVer;
    public String mcuHardVer;
    public String mcuSoftVer;
    public String moduleSoftVer;
    public String productKey;

    public HardWareInfo(byte[] readyData) {
        super(readyData);
        SDKLog.e("startUpgrade:HardWareInfo:" + Utils.bytesToHexString(readyData, " "));
        int startPos = 0;
        int step = 8;
        // The first length field ends at byte 50 (32 version bytes + 16 skipped + 2), so shorter
        // or null content leaves every field null.
        if (content == null || content.length < step * 6 + 2) {
            return;
        }
        byte[] rawHardware = new byte[step];

        System.arraycopy(content,startPos,rawHardware,0,rawHardware.length);

        setModuleHardVer( bytesASCIIToString(rawHardware));
        startPos += step;
        rawHardware = new byte[step];
        System.arraycopy(content,startPos,rawHardware,0,rawHardware.length);
        setModuleSoftVer(bytesASCIIToString(rawHardware));
        startPos += step;
        rawHardware = new byte[step];
        System.arraycopy(content,startPos,rawHardware,0,rawHardware.length);
        setMcuHardVer(bytesASCIIToString(rawHardware));
        startPos += step;
        rawHardware = new byte[step];
        System.arraycopy(content,startPos,rawHardware,0,rawHardware.length);
        setMcuSoftVer(bytesASCIIToString(rawHardware));
        startPos += step;
        // These 16 bytes are passed over and never decoded.
        startPos += step * 2;
        byte[]  moduleLen = new byte[2];
        System.arraycopy(content,startPos,moduleLen,0,moduleLen.length);
        // The block this length covers is skipped, not stored; moduleInfo comes from the tail
        // instead.
        int moduleInfoLen = bytesToInt(moduleLen);
        startPos += 2;
        // The bound leaves room for the product key's 2-byte length after the skipped block. If it
        // fails, the four versions stay set while productKey and moduleInfo remain null.
        if (moduleInfoLen < 0 || moduleInfoLen > content.length - startPos - 2) {
            return;
        }
        startPos += moduleInfoLen;
        byte[] productLen = new byte[2];
        System.arraycopy(content,startPos,productLen,0,productLen.length);
        int productLenInfo = bytesToInt(productLen);
        startPos += 2;
        // Example: 60 bytes of content with both lengths equal to 2 skip bytes 52–53 and read the
        // key length at 54–55. The key is then bytes 56–57, and moduleInfo is bytes 58–59.
        if (productLenInfo < 0 || productLenInfo > content.length - startPos) {
            return;
        }
        rawHardware = new byte[productLenInfo];
        System.arraycopy(content,startPos,rawHardware,0,rawHardware.length);
        startPos = startPos + productLenInfo;
        setProductKey(bytesASCIIToString(rawHardware));
        byte[] other = new byte[content.length - startPos];
        System.arraycopy(content, startPos, other, 0, other.length);
        setModuleInfo(bytesASCIIToString(other));
    }

    /**
     * Casts each byte straight to a char. Bytes above 0x7f become chars U+FF80 to U+FFFF through
     * sign extension, and zero padding stays in the string as NUL characters.
     */
    private String bytesASCIIToString(byte[] dataArray) {
        String str = "";
        for (int i = 0; i < dataArray.length; i++) {
            str += (char) dataArray[i];
        }
        return str;
    }

    public String getMcuHardVer() {
        return mcuHardVer;
    }

    public void setMcuHardVer(String mcuHardVer) {
        this.mcuHardVer = mcuHardVer;
    }

    public String getModuleHardVer() {
        return moduleHardVer;
    }

    public void setModuleHardVer(String moduleHardVer) {
        this.moduleHardVer = moduleHardVer;
    }

    public String getMcuSoftVer() {
        return mcuSoftVer;
    }

    public void setMcuSoftVer(String mcuSoftVer) {
        this.mcuSoftVer = mcuSoftVer;
    }

    public String getModuleSoftVer() {
        return moduleSoftVer;
    }

    public void setModuleSoftVer(String moduleSoftVer) {
        this.moduleSoftVer = moduleSoftVer;
    }

    public String getProductKey() {
        return productKey;
    }

    public void setProductKey(String productKey) {
        this.productKey = productKey;
    }

    public String getModuleInfo() {
        return moduleInfo;
    }

    public void setModuleInfo(String moduleInfo) {
        this.moduleInfo = moduleInfo;
    }
}
