package com.gizwits.gizwifisdk.api;

/**
 * 内部使用，不对外暴露
 */
class OTAFile {
	// 文件路径
	public String filePath;
	// 版本号
	public String ver;
	// crc
	public String crc;
	// md5
	public String md5;

}
