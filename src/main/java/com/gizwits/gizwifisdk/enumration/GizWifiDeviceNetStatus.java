package com.gizwits.gizwifisdk.enumration;

import java.io.Serializable;

/**
 * 此枚举类用于定义设备的网络状态
 *
 */
public enum GizWifiDeviceNetStatus implements Serializable {
    /** 离线 0*/
    GizDeviceOffline,
    /** 在线 1*/
    GizDeviceOnline,
    /** 可控 2*/
    GizDeviceControlled;
}
