package com.gizwits.gizwifisdk.enumration;

import java.io.Serializable;

/**
 * 此枚举类用于定义配网过程的进度
 *
 */
public enum GizConfigureProcess implements Serializable {
    /** 配网界面已启动 */
    GizConfigureDidBecomeActive,
    /** 配网数据已写入 */
    GizConfigureDidSendDataSuccess,
    /** 配网数据写入失败 */
    GizConfigureDidSendDataFailed;
}
