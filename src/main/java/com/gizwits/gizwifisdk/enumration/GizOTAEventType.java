package com.gizwits.gizwifisdk.enumration;

import java.io.Serializable;

/**
 * 此枚举类用于定义OTA升级过程的事件，按发生顺序排列
 *
 */
public enum GizOTAEventType implements Serializable {
    /** 获取到固件地址 */
    GizOTAEventPretreatment,
    /** 固件下载完毕 */
    GizOTAEventDownload,
    /** 固件传输完毕 */
    GizOTAEventTransmit,
    /** 设备重启 */
    GizOTAEventReboot,
    /** 升级完成 */
    GizOTAEventFinish;
}
