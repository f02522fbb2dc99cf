package com.gizwits.gizwifisdk.enumration;

import java.io.Serializable;

/**
 * 此枚举类用于定义OTA固件的类型
 *
 */
public enum GizOTAFirmwareType implements Serializable {
    /** 模组固件 1*/
    GizOTAFirmareModule,
    /** MCU固件 2*/
    GizOTAFirmareMcu;
}
