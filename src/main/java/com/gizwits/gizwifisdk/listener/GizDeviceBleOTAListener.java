/*
 * Callback base class for BLE OTA steps. Each method receives an error code together with the
 * parsed reply or device details for one step. Every body is empty, so a subclass overrides only
 * the events it handles.
 */
package com.gizwits.gizwifisdk.listener;

import com.gizwits.gizwifisdk.api.GizWifiBleDevice;
import com.gizwits.gizwifisdk.enumration.GizOTAEventType;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.gizwits.gizwifisdk.protocol.CanUpdateInfo;
import com.gizwits.gizwifisdk.protocol.OTAPreCheckParse;
import com.gizwits.gizwifisdk.protocol.OTAResetParse;
import com.gizwits.gizwifisdk.protocol.OTASendDataReplyParse;

public class GizDeviceBleOTAListener {

    public void didCheckUpdate(GizWifiErrorCode result, GizWifiBleDevice obj, String link, String ver){
    }

    public void didResetOffset(GizWifiErrorCode result, OTAResetParse resetParse){

    }

    /**
     * Receives the decoded CanUpdateInfo with its firmware type, status byte and one-byte version.
     */
    public void didOTADeviceStatus(GizWifiErrorCode result, CanUpdateInfo canUpdateInfo){}

    public  void didStartUpgrade(GizWifiErrorCode result, GizWifiBleDevice device, GizOTAEventType type){ }


    public void didOTADataReply(GizWifiErrorCode result, OTASendDataReplyParse otaSendDataReplyParse){}


    public void didPreOtaListener(GizWifiErrorCode result, OTAPreCheckParse otaPreCheckParse){}

}
