package com.gizwits.gizwifisdk.api;

/**
 * 内部使用，不对外暴露
 */
class Constant {
	// 产品文件缓存目录，SDK启动时设置
	static String productFilePath = "";
}
