/*
 * Fixed lookup tables, filled once when the class loads. Command codes are compared with the first
 * four characters of each incoming message, and status values go into job status messages.
 * COLUMN_TYPE turns a parameter's type code into an SQL type name, e.g. "3" into "DATE".
 */
package com.seltaza.moia.control.agent.constants;

import java.util.HashMap;
import java.util.Map;

/**
 * 作业常量
 */
public class JobConstants {

	/**
	 * 作业状态
	 * DEAL_SUCCESS：处理成功，DEAL_ERROR：处理失败
	 */
	public static final Map<String, String> JOB_STAT_TYPE = new HashMap<String, String>();

	/**
	 * 作业类型映射，key：报文中的作业类型
	 */
	public static final Map<String, String> JOB_TYPE_MAPPING = new HashMap<String, String>();

	/**
	 * 参数类型映射，key：报文中的参数类型码
	 */
	public static final Map<String, String> COLUMN_TYPE = new HashMap<String, String>();

	/**
	 * 命令码
	 * 接收：CMD_DBS_JOB_RUN 数据库作业执行，CMD_JOB_STOP 作业停止，CMD_RES_GET 资源获取，CMD_LOG_UPLOAD 日志上送
	 * 发送：CMD_JOB_STAT 作业状态，CMD_PLUG_STAT 插件作业状态
	 */
	public static final Map<String, String> JOB_CMD_TYPE = new HashMap<String, String>();

	/**
	 * 作业日志目录名，位于日志根目录/日期下
	 */
	public static final String JOB_LOG_DIR = "job";

	static {
		JOB_STAT_TYPE.put("DEAL_SUCCESS", "1");
		JOB_STAT_TYPE.put("DEAL_ERROR", "2");

		JOB_TYPE_MAPPING.put("DBS", "dbsjob");

		COLUMN_TYPE.put("1", "INTEGER");
		COLUMN_TYPE.put("2", "VARCHAR");
		COLUMN_TYPE.put("3", "DATE");

		// Codes 1001 to 1004 are dispatched by MClmThread; 2001 heads the status messages the
		// tests receive.
		JOB_CMD_TYPE.put("CMD_DBS_JOB_RUN", "1001");
		JOB_CMD_TYPE.put("CMD_JOB_STOP", "1002");
		JOB_CMD_TYPE.put("CMD_RES_GET", "1003");
		JOB_CMD_TYPE.put("CMD_LOG_UPLOAD", "1004");
		JOB_CMD_TYPE.put("CMD_JOB_STAT", "2001");
		JOB_CMD_TYPE.put("CMD_PLUG_STAT", "2002");
	}
}
