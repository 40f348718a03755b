package com.seltaza.moia.control.agent.constants;

import java.text.SimpleDateFormat;

public interface SysConstants {

	/*--------------------------非自动生成-----------------------------*/
	/**
	 * 代理版本号
	 */
	public static final String VERSOIN_NO = "5.10.003";
	
	/**
	 * 版本发布日期
	 */
	public static final String RELEASE_DATE = "2021.8.19";
	
	/**
	 * 系统默认编码
	 */
	public static final String SYS_DEF_ENCODING = "UTF-8";
	
	/**
	 * 退出
	 */
	public static final String SYS_EXIT = "3100";
	
	/**
	 * 数据文件名称
	 */
	public static final String DATA_FILE_NAME = "data";
	/**
	 * 任期标识文件名称
	 */
	public static final String APT_FILE_NAME = "apt_file";
	
	
	/**
	 * 队列,任务文件
	 */
	/**
	 * job_info,任务定义队列
	 */
	public static final String JOB_INFO_FILE_NAME = "job_info";
	/**
	 * job_run,正在执行的任务队列
	 */
	public static final String JOB_RUN_FILE_NAME = "job_run";
	/**
	 * job_resend,需要等待重发的任务
	 */
	public static final String JOB_RESEND_FILE_NAME = "job_resend";
	

	/**
	 * web service 任务认证
	 */
	public static final String WS_JOB_BASIC_AUTH = "-BA";
	
	/*--------------------------非自动生成_end-----------------------------*/
	
	/*--------------------------handler----------------------*/
	/**
	 * 消息体分隔符
	 * 内容|内容|内容
	 * 需要添加\\
	 */
	public static final String MSG_BODY_SPLIT_SEPARATOR = "\\" + '|';
	
	/**
	 * 消息体分隔符
	 * 内容|内容|内容
	 * 正则表达式要用MSG_BODY_SPLIT_SEPARATOR
	 */
	public static final String MSG_BODY_SEPARATOR = String.valueOf('|');
	
	/**
	 * 任务执行消息体分隔符
	 * 这里为头部消息和参数信息之间的分隔
	 */
	public static final String MSG_JOB_EXEC_SPLIT_SEPARATOR = String.valueOf('\001');
	
	/**
	 * 参数分隔符
	 */
	public static final String MSG_PARAM_SEPARATOR = String.valueOf('\u0002');
	
	/**
	 * =
	 */
	public static final String MSG_PARAM_EQUAL = String.valueOf('\u0003');
	
	/*--------------------------handler_end----------------------*/
	
	/**
	 * 日志时间格式
	 */
	public static final String LOG_DATE_FORMAT = "yyyyMMdd";
	
	/**
	 * 日志文件后缀
	 */
	public static final String LOG_FILE_SUFFIX = ".log";
	
	/**
	 * 日志文件跟踪
	 */
	public static final String LOG_TRACE_SUFFIX = ".trc";
	
	/**
	 * 日志文件错误
	 */
	public static final String LOG_ERROR_SUFFIX = ".err";
	
	/**
	 * 文件内容换行符
	 */
	public static final String FILE_LINE_END = "\n";

	/**
	 * 备份文件后缀
	 */
	public static final String LOG_BAKUP_SUFFIX = ".bak";
	
	/**
	 * 根目录
	 */
	public static final String LOG_ROOT_PROP = "log.root";
	
	/**
	 * .
	 */
	public static final String SYS_DOT = ".";
	
	/**
	 * 系统时间格式<br>
	 * 年月日时分秒<br>
	 * yyyyMMddHHmmss
	 */
	public static final String SYS_TIME_FORMAT = "yyyyMMddHHmmss";

	/**
	 * 系统日期格式<br>
	 * 年月日<br>
	 * yyyyMMdd
	 */
	public static final SimpleDateFormat SYS_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd");
	
	/**
	 * 标准时间格式<br>
	 * 年月日时分秒<br>
	 * yyyy/MM/dd HH:mm:ss
	 */
	public static final String STD_TIME_FORMAT = "yyyy/MM/dd HH:mm:ss";
	
	/**
	 * 子任务处理
	 */
	public static final String T_TASKDEAL_NAME = "MTaskDeal";
	
	/**
	 * 线程运行中
	 */
	public static final String THREAD_RUNNING = "running";
	
	/**
	 * 线程停止
	 */
	public static final String THREAD_STOP = "stop";
	
	/**
	 * 任务日志级别-error
	 */
	public static final int JOB_LOG_LEVEL_ERROR = 1;
	
	/**
	 * 任务日志级别-info
	 */
	public static final int JOB_LOG_LEVEL_INFO = 2;
	
	/**
	 * 任务日志级别-debug
	 */
	public static final int JOB_LOG_LEVEL_DEBUG = 3;
	
	
	public static final String MSG_SUCC_FLAG = "1";
	
	public static final String MSG_FAIL_FLAG = "0";
	
	/**
	 * 持续返回中的标识
	 */
	public static final String MSG_CONTINUE_FLAG = "2";
	
	/**
	 * socket客户端连接时间，单位：秒
	 */
	public static final int SOCKET_CONN_TIMEOUT = 30;
}
