/*
 * Decodes a three-byte reply from ProtocolBase's content: byte 0 selects the firmware type, byte 1
 * is the status, and byte 2 is the OTA version as hex text. content must hold at least three
 * bytes, or arraycopy throws out of the constructor.
 */
package com.gizwits.gizwifisdk.protocol;

import com.gizwits.gizwifisdk.enumration.GizOTAFirmwareType;

public class CanUpdateInfo extends ProtocolBase {

    public int status;
    public String otaVer;
    public GizOTAFirmwareType firmwareType;

    public GizOTAFirmwareType getFirmwareType() {
        return firmwareType;
    }

    public void setFirmwareType(GizOTAFirmwareType firmwareType) {
        this.firmwareType = firmwareType;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getOtaVer() {
        return otaVer;
    }

    public void setOtaVer(String otaVer) {
        this.otaVer = otaVer;
    }

    public CanUpdateInfo(byte[] readyData) {
        super(readyData);
        byte[]  one = new byte[1];
        System.arraycopy(content,0,one,0,one.length);
        int type = bytesToInt(one);
        // Type codes other than 1 and 2 leave firmwareType null.
        if (type == 1) {
            setFirmwareType(GizOTAFirmwareType.GizOTAFirmareModule);
        }  else if (type == 2) {
            setFirmwareType(GizOTAFirmwareType.GizOTAFirmareMcu);
        }

        one = new byte[1];
        System.arraycopy(content,1,one,0,one.length);
        setStatus(bytesToInt(one));


        one = new byte[1];
        System.arraycopy(content,2,one,0,one.length);
        // The version stays as hex text, so byte 0x12 becomes "12" rather than the number 18.
        setOtaVer(bytesToHexString(one, ""));
    }
}
