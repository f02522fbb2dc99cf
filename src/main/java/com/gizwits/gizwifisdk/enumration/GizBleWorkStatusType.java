/*
 * Work states that a BLE advertisement can report, with valueOf(int) mapping the raw status byte
 * to a constant.
 */
package com.gizwits.gizwifisdk.enumration;

import java.io.Serializable;

/**
 * 此枚举类用于定义蓝牙广播的工作状态
 *
 */
public enum GizBleWorkStatusType implements Serializable {
    /** 正常状态 0*/
    Normal,
    /** 配对模式 1*/
    OnBording;
    /**
     * Any code other than 0 or 1, negatives included, falls back to Normal instead of throwing.
     */
    public static GizBleWorkStatusType valueOf(int code) {
        switch (code) {
            case 0:
                return GizBleWorkStatusType.Normal;
            case 1:
                return GizBleWorkStatusType.OnBording;
            default:
                return GizBleWorkStatusType.Normal;
        }
    }
}
