package com.gizwits.gizwifisdk.enumration;

import java.io.Serializable;

/**
 * 此枚举类用于定义SDK和云端的错误码，getResult()为其数值
 *
 */
public enum GizWifiErrorCode implements Serializable {
    GIZ_SDK_SUCCESS(0),
    GIZ_SDK_OTHERWISE(1),
    GIZ_SDK_CONNECTION_TIMEOUT(10),
    GIZ_SDK_CONNECTION_REFUSED(11),
    GIZ_SDK_DEVICE_NOT_READY(12),
    GIZ_SDK_DEVICE_NO_RESPONSE(13),
    GIZ_SDK_REQUEST_TIMEOUT(14),
    GIZ_SDK_DEVICE_NOT_BINDED(15),
    GIZ_SDK_BLE_UNFIND_DEVICE_PERIPHERAL(16),
    GIZ_SDK_NOT_SUPPORT_NFC(20),
    GIZ_SDK_ONBOARDING_STOPPED(21),
    GIZ_SDK_OTA_FIRMWARE_CHECK_UPDATE_FAILED(30),
    GIZ_SDK_OTA_FIRMWARE_DOWNLOAD_FAILED(31),
    GIZ_SDK_OTA_DEVICE_BUSY_IN_UPGRADE(32),
    GIZ_SDK_OTA_FIRMWARE_TYPE_NOT_MATCH(33),
    GIZ_SDK_OTA_PRODUCTKEY_NOT_MATCH(34),
    GIZ_SDK_OTA_FIRMWARE_VERSION_TOO_LOW(35),
    GIZ_SDK_OTA_FIRMWARE_TOO_BIG(36),
    GIZ_SDK_OTA_PACKAGE_NUMBER_ERROR(37),
    GIZ_SDK_OTA_PACKAGE_LENGTH_ERROR(38),
    GIZ_SDK_OTA_CRC_CHECK_FAILED(39),
    GIZ_SDK_OTA_CANCEL_OTA_FAILED(40),
    GIZ_SDK_OTA_DEVICE_ENABLE_NEW_FIRMWARE_FAILED(41),
    /** 云端: 设备不存在 */
    GIZ_OPENAPI_DEVICE_NOT_FOUND(9014),
    /** 云端: 没有可用的新固件 */
    GIZ_OPENAPI_FIRMWARE_NOT_FOUND(9015);

    private final int result;

    GizWifiErrorCode(int result) {
        this.result = result;
    }

    public int getResult() {
        return result;
    }

    public static GizWifiErrorCode valueOf(int code) {
        for (GizWifiErrorCode errorCode : values()) {
            if (errorCode.result == code) {
                return errorCode;
            }
        }
        return GizWifiErrorCode.GIZ_SDK_OTHERWISE;
    }
}
