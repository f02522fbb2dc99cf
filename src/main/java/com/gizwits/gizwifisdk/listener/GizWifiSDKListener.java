package com.gizwits.gizwifisdk.listener;

import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.enumration.GizConfigureProcess;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;

import java.util.List;

/**
 * SDK回调，app按需重写
 */
public class GizWifiSDKListener {

    public void didDiscovered(GizWifiErrorCode result, List<GizWifiDevice> deviceList) {
    }

    public void didGetPasscode(GizWifiErrorCode result, String passcode, String mac, String productKey) {
    }

    public void didNFCConfigResult(GizWifiErrorCode result, int sn) {
    }

    public void didUpdateConfigureProcess(GizConfigureProcess process) {
    }
}
